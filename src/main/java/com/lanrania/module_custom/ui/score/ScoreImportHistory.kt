/*
 * Keeps the imported score source files found in the app's files directory and lets them be
 * listed, archived or decoded again. list() reads the archive set and the saved works from
 * ScoreRepository, then builds an Entry for each source file, newest first. The archive is a
 * sorted JSON array of file names in an AtomicFile, and every read and write holds
 * ScoreStorage.lock. reimport() decodes a stored file back into an ImportedScore, and compare()
 * runs it through ScoreLegacy.combine before ScoreComparison.describe.
 */
package com.lanrania.module_custom.ui.score

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import org.json.JSONArray

class ScoreImportHistory(private val context: Context) {
    private val directory = File(context.filesDir, "score_sources")
    private val archiveFile = AtomicFile(File(context.filesDir, "score_source_archive.json"))
    /**
     * Any read or parse failure, including a missing archive file, gives an empty set, so every
     * source counts as not archived.
     */
    private fun archived(): Set<String> = synchronized(ScoreStorage.lock) { runCatching { archiveFile.openRead().bufferedReader(Charsets.UTF_8).use { reader -> JSONArray(reader.readText()).let { array -> (0 until array.length()).map(array::getString).toSet() } } }.getOrDefault(emptySet()) }
    fun list(includeArchived: Boolean = false): List<Entry> {
        val works = ScoreRepository(context).list()
        val archive = archived()
        // Display names drop the leading 36-character UUID prefix of stored files
        return directory.listFiles()
            .orEmpty()
            .filter { it.isFile && !it.name.startsWith("reference_") && !it.name.endsWith(".new") && (includeArchived || it.name !in archive) }
            .map { Entry(it, it.name.replaceFirst(Regex("^[a-fA-F0-9-]{36}_"), ""), it.lastModified(), works.filter { work -> work.sourceName == it.absolutePath }, it.name in archive) }
            .sortedByDescending { it.importedAt }
    }
    @Throws(IOException::class)
    fun setArchived(source: File, value: Boolean) = synchronized(ScoreStorage.lock) {
        // Only a regular file that sits directly in the sources directory is accepted; anything
        // else throws IllegalArgumentException.
        require(source.isFile && source.canonicalFile.parentFile == directory.canonicalFile)
        val next = archived().toMutableSet()
        // The names form a set, so archiving a name twice or unarchiving one that is absent
        // changes nothing.
        if (value) next += source.name else next -= source.name
        val out = archiveFile.startWrite()
        // finishWrite commits the new archive atomically; on failure failWrite drops the partial
        // write and the old archive stays.
        try { out.write(JSONArray(next.sorted()).toString().toByteArray(Charsets.UTF_8)); archiveFile.finishWrite(out) } catch (cause: Exception) { archiveFile.failWrite(out); throw cause }
    }
    @Throws(IOException::class)
    fun addArchived(sources: List<File>) = synchronized(ScoreStorage.lock) {
        require(sources.all { it.isFile && it.canonicalFile.parentFile == directory.canonicalFile })
        // Unlike setArchived, this only adds names, and it reads and writes under one lock so no
        // concurrent update is lost.
        val next = archived() + sources.map { it.name }
        val out = archiveFile.startWrite()
        try { out.write(JSONArray(next.sorted()).toString().toByteArray(Charsets.UTF_8)); archiveFile.finishWrite(out) } catch (cause: Exception) { archiveFile.failWrite(out); throw cause }
    }
    fun compare(source: File, work: ScoreProject): String = ScoreComparison.describe(ScoreLegacy.combine(reimport(source)), work)
    fun reimport(source: File): ImportedScore {
        require(source.canonicalFile.parentFile == directory.canonicalFile && source.isFile) { "\u539f\u59cb\u6587\u4ef6\u4e0d\u5728\u5bfc\u5165\u76ee\u5f55\u6216\u5df2\u4e22\u5931" }
        // The 8_388_608-byte cap limits how much readBytes loads into memory.
        require(source.length() <= 8_388_608) { "\u539f\u6587\u4ef6\u8d85\u8fc7 8 MB" }
        return ScoreFiles.decode(source.readBytes(), source.name.replaceFirst(Regex("^[a-fA-F0-9-]{36}_"), "")).copy(sourcePath = source.absolutePath)
    }
    data class Entry(val source: File, val name: String, val importedAt: Long, val works: List<ScoreProject>, val archived: Boolean = false)
}
