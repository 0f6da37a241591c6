package com.talbera.basic.data.network.gson

import com.google.gson.Gson
import retrofit2.Converter
import retrofit2.converter.gson.GsonConverterFactory

object CustomGsonConverterFactory {
    /** Retrofit's Gson converter, over a plain Gson (no NullToListAdapter registered). */
    fun create(): Converter.Factory = GsonConverterFactory.create(Gson())
}
