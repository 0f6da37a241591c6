/*
 * Gson deserializer for List fields that turns a JSON null into an empty list and otherwise
 * deserializes each array element through the context.
 */
package com.talbera.basic.data.network.gson.adapter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class NullToListAdapter<T> : JsonDeserializer<List<T>> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): List<T>? {
        return if (json == null || json.isJsonNull) {
            emptyList()
        } else {
            // The element type is the first type argument, so typeOfT must be a ParameterizedType;
            // a non-array JSON value makes asJsonArray throw, and a null context yields null.
            val type = (typeOfT as ParameterizedType).actualTypeArguments[0]
            context?.let { ctx -> json.asJsonArray.map { ctx.deserialize<T>(it, type) } }
        }
    }

}
