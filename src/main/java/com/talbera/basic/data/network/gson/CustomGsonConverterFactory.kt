package com.talbera.basic.data.network.gson

import com.google.gson.GsonBuilder
import com.talbera.basic.data.network.gson.adapter.NullToListAdapter
import retrofit2.Converter
import retrofit2.converter.gson.GsonConverterFactory

object CustomGsonConverterFactory {
    /** Retrofit's Gson converter, over a Gson that has [NullToListAdapter] for List. */
    fun create(): Converter.Factory = GsonConverterFactory.create(
        GsonBuilder().registerTypeAdapter(List::class.java, NullToListAdapter<Any>()).create()
    )
}
