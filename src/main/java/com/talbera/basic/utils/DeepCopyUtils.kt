package com.talbera.basic.utils

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

object DeepCopyUtils {
    /** A copy of the list and of every element in it, through serialisation. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Serializable> deepCopyList(list: List<T>): MutableList<T> {
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(ArrayList(list)) } }
        return ObjectInputStream(ByteArrayInputStream(bytes.toByteArray())).use { it.readObject() as MutableList<T> }
    }
}
