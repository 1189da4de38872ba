/*
 * Turns a ScoreProject into JSON text. encode hands off to ScoreCanonicalWriter, while
 * legacyEncode serializes with Gson and streams the result through copy. As copy descends it
 * tracks a Scope, so only bar and note fields lose their default values and everything else passes
 * through in order.
 */
package com.lanrania.module_custom.ui.score

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.StringReader
import java.io.StringWriter

object ScoreCanonical {
    fun encode(project: ScoreProject): String =
        ScoreCanonicalWriter.encode(project)

    /**
     * Zeroing updatedAt first means projects that differ only in that field encode identically.
     */
    internal fun legacyEncode(project: ScoreProject): String {
        val json = gson.toJson(project.copy(updatedAt = 0L))
        val writer = StringWriter(json.length)
        JsonReader(StringReader(json)).use { reader ->
            JsonWriter(writer).use { jsonWriter -> copy(reader, jsonWriter, Scope.ROOT) }
        }
        return writer.toString()
    }

    /**
     * Copies exactly one JSON value, recursing through objects and arrays; context names the kind
     * of object that holds the current value.
     */
    private fun copy(reader: JsonReader, writer: JsonWriter, context: Scope) {
        when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> {
                reader.beginObject(); writer.beginObject()
                while (reader.hasNext()) {
                    val name = reader.nextName()
                    when {
                        // Omitted when it parses to zero, so both 0 and 0.0 vanish, and nonzero
                        // text is written back verbatim. A non-numeric string throws
                        // NumberFormatException.
                        context == Scope.BAR && name == "endingOffset" -> {
                            val text = reader.nextString()
                            if (text.toDouble() != 0.0) writer.name(name).jsonValue(text)
                        }
                        context == Scope.NOTE && (name == "ornament" || name == "ornamentInterval") -> {
                            val value = reader.nextInt()
                            // The defaults are 0 and 2, so ornament 0 with ornamentInterval 3
                            // keeps only ornamentInterval: 3.
                            val default = if (name == "ornament") 0 else 2
                            if (value != default) writer.name(name).value(value)
                        }
                        context == Scope.NOTE && name == "explicitNatural" -> {
                            if (reader.nextBoolean()) writer.name(name).value(true)
                        }
                        // An empty array is consumed without being written; the name is emitted
                        // only when an element exists.
                        context == Scope.NOTE && name == "graces" -> {
                            reader.beginArray()
                            if (reader.hasNext()) {
                                writer.name(name).beginArray()
                                while (reader.hasNext()) copy(reader, writer, Scope.OTHER)
                                writer.endArray()
                            }
                            reader.endArray()
                        }
                        else -> {
                            writer.name(name)
                            // Scope deepens only along ROOT or PART to bars to notes, and ROOT to
                            // otherParts. Any other field resets to OTHER, so a notes field
                            // elsewhere is copied untouched.
                            copy(reader, writer, when {
                                name == "bars" && (context == Scope.ROOT || context == Scope.PART) -> Scope.BAR
                                name == "otherParts" && context == Scope.ROOT -> Scope.PART
                                name == "notes" && context == Scope.BAR -> Scope.NOTE
                                else -> Scope.OTHER
                            })
                        }
                    }
                }
                reader.endObject(); writer.endObject()
            }
            JsonToken.BEGIN_ARRAY -> {
                reader.beginArray(); writer.beginArray()
                // Context passes through arrays, so each element of bars is handled as a BAR
                // object.
                while (reader.hasNext()) copy(reader, writer, context)
                reader.endArray(); writer.endArray()
            }
            JsonToken.STRING -> writer.value(reader.nextString())
            // Writing the raw number text keeps Gson's exact digits instead of reformatting them.
            JsonToken.NUMBER -> writer.jsonValue(reader.nextString())
            JsonToken.BOOLEAN -> writer.value(reader.nextBoolean())
            JsonToken.NULL -> { reader.nextNull(); writer.nullValue() }
            else -> throw IllegalStateException("Invalid score JSON token")
        }
    }

    private enum class Scope { ROOT, PART, BAR, NOTE, OTHER }

    private val gson = Gson()
}
