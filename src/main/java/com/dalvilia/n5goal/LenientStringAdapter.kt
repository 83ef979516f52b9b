/*
 * Converts any JSON value to an optional string for Gson, peeking at the token type first and
 * consuming exactly one value in every branch.
 */
package com.dalvilia.n5goal

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

// Reads strings, numbers and booleans as text; any other value becomes null.
class LenientStringAdapter : TypeAdapter<String?>() {

    override fun write(out: JsonWriter, value: String?) {
        out.value(value)
    }

    override fun read(reader: JsonReader): String? {
        return when (reader.peek()) {
            // Numbers keep their literal text, so 3.50 reads as "3.50".
            JsonToken.STRING, JsonToken.NUMBER -> {
                reader.nextString()
            }
            JsonToken.BOOLEAN -> {
                reader.nextBoolean().toString()
            }
            JsonToken.NULL -> {
                reader.nextNull()
                null
            }
            else -> {
                // Consuming objects and arrays whole keeps the reader aligned with the next value.
                reader.skipValue()
                null
            }
        }
    }
}
