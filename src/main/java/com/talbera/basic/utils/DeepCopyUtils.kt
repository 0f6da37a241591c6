package com.talbera.basic.utils

import com.google.gson.Gson
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * Copies that share nothing with the original, so a screen handed them can't change the caller's.
 */
object DeepCopyUtils {
    /** The list and each of its items copied, through Java serialisation. */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T : Serializable> deepCopyList(list: List<T>): MutableList<T> {
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(ArrayList(list)) } }
        return ObjectInputStream(ByteArrayInputStream(bytes.toByteArray())).use { it.readObject() as MutableList<T> }
    }

    @JvmStatic
    fun toJson(value: Any): String = Gson().toJson(value)

    @JvmStatic
    fun <T> fromJson(json: String, type: Class<T>): T? = Gson().fromJson(json, type)
}
