package com.talbera.basic.data.network.gson

import com.google.gson.Gson
import retrofit2.Converter
import retrofit2.converter.gson.GsonConverterFactory

object CustomGsonConverterFactory {
    /**
     * Retrofit's Gson converter. NullToListAdapter is not registered: for a List field it would
     * deserialize a List of that List, and so on without end.
     */
    fun create(): Converter.Factory = GsonConverterFactory.create(Gson())
}
