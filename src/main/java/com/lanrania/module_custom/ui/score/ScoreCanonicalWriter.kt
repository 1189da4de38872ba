/*
 * Encodes a ScoreProject to JSON through a Gson instance with two custom layers: a ScoreNote
 * adapter that writes note fields by hand in reflected field order, and a ScoreBar factory that
 * replays JSON it has already produced. Both layers keep per-thread LRU caches, notes keyed by id
 * and bars by their first note's id. A cached string is reused only when its stored snapshot
 * equals the current value, so a changed model produces fresh output. Nested values go through a
 * plain fallback Gson, and the updatedAt value is cleared before encoding so it never affects the
 * output.
 */
package com.lanrania.module_custom.ui.score

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.io.StringWriter
import java.lang.reflect.Modifier

/**
 * Canonical JSON writer for [ScoreProject].
 * Its note field list is generated from [ScoreNote], so adding a model field
 * without updating this writer fails encoding rather than silently dropping the field.
 */
internal object ScoreCanonicalWriter {
    /**
     * Pairs a snapshot of a note with the JSON written from it; the snapshot is compared with ==
     * on lookup.
     */
    private data class Cached(val note: ScoreNote, val json: String)
    internal data class CachedBar(val bar: ScoreBar, val json: String)

    /**
     * Has none of the custom adapters, so nested values written through it keep Gson's default
     * shape and never re-enter the note adapter.
     */
    private val fallback = GsonBuilder().disableHtmlEscaping().create()



    /**
     * Synthetic, static and transient fields are dropped, so only stored properties have to be
     * matched by the when in the note adapter.
     */
    private val names = ScoreNote::class.java.declaredFields
        .filter { !it.isSynthetic && !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) }
        .map { it.name }

    /**
     * The third constructor argument true makes the map access-ordered, so each hit moves an entry
     * to the end and removeEldestEntry evicts the least recently used note once there are more
     * than 20000 entries. One map per thread means no locking is needed.
     */
    private val cache = object : ThreadLocal<LinkedHashMap<String, Cached>>() {
        override fun initialValue() = object : LinkedHashMap<String, Cached>(256, .75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Cached>?) = size > 20000
        }
    }

    /**
     * Same least-recently-used scheme as the note cache, holding at most 2400 bars per thread.
     */
    internal val bars = object : ThreadLocal<LinkedHashMap<String, CachedBar>>() {
        override fun initialValue() = object : LinkedHashMap<String, CachedBar>(256, .75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CachedBar>?) = size > 2400
        }
    }

    private val barFactory = object : TypeAdapterFactory {
        override fun <T : Any?> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
            // Returning null hands every other type back to Gson's normal adapter lookup.
            if (type.rawType != ScoreBar::class.java) return null
            // Skips this factory so writing a bar cannot recurse into itself, while nested notes
            // still use the note adapter.
            val delegate = gson.getDelegateAdapter(this, type)
            // Built from a derived Gson whose exclusion strategy leaves out endingOffset, so a bar
            // with endingOffset 0f is written without that key.
            val serializationDelegate = gson.newBuilder()
                .addSerializationExclusionStrategy(object : ExclusionStrategy {
                    override fun shouldSkipField(field: FieldAttributes): Boolean =
                        field.declaringClass == ScoreBar::class.java && field.name == ScoreBar::endingOffset.name
                    override fun shouldSkipClass(clazz: Class<*>): Boolean = false
                })
                .create()
                .getDelegateAdapter(this, type)
            return object : TypeAdapter<T>() {
                override fun read(reader: JsonReader): T? = delegate.read(reader)
                override fun write(out: JsonWriter, value: T?) {
                    val bar = value as? ScoreBar
                    if (bar == null) { out.nullValue(); return }
                    // Bars with no notes all share the "empty" key and replace one another in the
                    // cache.
                    val key = bar.notes.firstOrNull()?.id ?: "empty"
                    val cached = bars.get()!![key]
                    // The equality check keeps a bar that shares a key but differs, or a bar
                    // changed since it was cached, from getting stale JSON.
                    if (cached != null && cached.bar == bar) { out.jsonValue(cached.json); return }
                    val json = (if (bar.endingOffset == 0f) serializationDelegate else delegate).toJson(value)
                    // Stores the result of deepCopy rather than the live bar as the snapshot that
                    // later writes compare against.
                    bars.get()!![key] = CachedBar(listOf(bar).deepCopy().first(), json)
                    out.jsonValue(json)
                }
            }
        }
    }

    private val gson = GsonBuilder()
        .disableHtmlEscaping()
        .registerTypeAdapterFactory(barFactory)
        .registerTypeAdapter(ScoreNote::class.java, object : TypeAdapter<ScoreNote>() {
        // Decoding goes through the fallback Gson, so it reads Gson's default field shape.
        override fun read(reader: JsonReader): ScoreNote = fallback.fromJson(reader, ScoreNote::class.java)
        override fun write(out: JsonWriter, note: ScoreNote?) {
            if (note == null) { out.nullValue(); return }
            cache.get()!![note.id]?.takeIf { it.note == note }?.let { out.jsonValue(it.json); return }
            val buffer = StringWriter()
            // The note is written into its own buffer so the finished text can be cached and later
            // replayed with jsonValue.
            val writer = JsonWriter(buffer)
            writer.beginObject()
            names.forEach {
                when (it) {
                    ScoreNote::id.name -> writer.name(it).value(note.id)
                    ScoreNote::mark.name -> writer.name(it).value(note.mark)
                    ScoreNote::degree.name -> writer.name(it).value(note.degree)
                    // alter, octave, pitchAlter and similar values go through toInt(), so they
                    // appear as JSON integers.
                    ScoreNote::alter.name -> writer.name(it).value(note.alter.toInt())
                    // Written only when true, so a false value adds no key.
                    ScoreNote::explicitNatural.name -> if (note.explicitNatural) writer.name(it).value(true)
                    ScoreNote::octave.name -> writer.name(it).value(note.octave.toInt())
                    ScoreNote::pitchStep.name -> writer.name(it).value(note.pitchStep)
                    ScoreNote::pitchAlter.name -> writer.name(it).value(note.pitchAlter.toInt())
                    ScoreNote::ticks.name -> writer.name(it).value(note.ticks)
                    ScoreNote::rhythm.name -> note.rhythm?.let { rhythm -> writer.name(it); fallback.toJson(rhythm, ScoreRhythmSpec::class.java, writer) }
                    ScoreNote::technique.name -> writer.name(it).value(note.technique)
                    ScoreNote::techniqueInterval.name -> writer.name(it).value(note.techniqueInterval.toInt())
                    // Default values are omitted: ornament 0 and ornamentInterval 2 produce no
                    // keys.
                    ScoreNote::ornament.name -> if (note.ornament != 0) writer.name(it).value(note.ornament.toInt())
                    ScoreNote::ornamentInterval.name -> if (note.ornamentInterval != 2) writer.name(it).value(note.ornamentInterval.toInt())
                    ScoreNote::graces.name -> if (note.graces.isNotEmpty()) {
                        // Stream graces in Gson's default shape.
                        writer.name(it).beginArray(); note.graces.forEach { grace -> fallback.toJson(grace, ScoreGrace::class.java, writer) }; writer.endArray()
                    }
                    ScoreNote::chord.name -> writer.name(it).value(note.chord)
                    ScoreNote::chordSymbol.name -> note.chordSymbol?.let { chordSymbol -> writer.name(it); fallback.toJson(chordSymbol, ScoreChord::class.java, writer) }
                    ScoreNote::lyric.name -> writer.name(it).value(note.lyric)
                    // drums and extraPitches are always written, as [] when empty.
                    ScoreNote::drums.name -> writer.name(it).beginArray().apply { note.drums.forEach { drum -> value(drum.toInt()) } }.endArray()
                    ScoreNote::extraPitches.name -> writer.name(it).beginArray().apply { note.extraPitches.forEach { pitch -> value(pitch.toInt()) } }.endArray()
                    ScoreNote::velocity.name -> writer.name(it).value(note.velocity.toInt())
                    ScoreNote::paragraphBefore.name -> writer.name(it).value(note.paragraphBefore)
                    ScoreNote::tuplet.name -> note.tuplet?.let { tuplet -> writer.name(it); fallback.toJson(tuplet, ScoreTuplet::class.java, writer) }
                    ScoreNote::fingering.name -> writer.name(it).value(note.fingering)
                    ScoreNote::fingeringAuto.name -> writer.name(it).value(note.fingeringAuto)
                    // Verse indexes become string keys, so index 1 is written as "1".
                    ScoreNote::verses.name -> writer.name(it).beginObject().apply { note.verses.forEach { (index, lyric) -> name(index.toString()).value(lyric) } }.endObject()
                    else -> error("Missing canonical field: $it")
                }
            }
            writer.endObject()
            writer.close()
            val json = buffer.toString()
            // Cached only after the object is complete, so a note whose encoding throws is never
            // stored.
            cache.get()!![note.id] = Cached(note.deepCopy(), json)
            out.jsonValue(json)
        }
    }).create()

    /** Encodes a copy of [project] with its updatedAt value cleared. */
    fun encode(project: ScoreProject): String = gson.toJson(project.copy(updatedAt = 0L))
}
