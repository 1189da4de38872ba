/*
 * Saves user-made score templates as one JSON file each under the app's files directory, and keeps
 * favorite and recent template ids in shared preferences. save snapshots a project, clears its
 * source, reference and trash fields, and writes it atomically under ScoreStorage.lock. scanCustom
 * reads every file back and sorts it into valid or corrupt templates; listCustom and instantiate
 * build on that scan. Template ids take the form "custom:<uuid>", and the uuid part names the
 * file.
 */
package com.lanrania.module_custom.ui.score

import android.content.Context
import android.util.AtomicFile
import com.google.gson.Gson
import java.io.File
import java.util.UUID

class ScoreTemplateStore(private val context: Context) {
    private val directory = File(context.filesDir, "score_custom_templates").also { it.mkdirs() }
    private val prefs = context.getSharedPreferences("score_template_library", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Throws unless the id has the "custom:" prefix and the rest is 1 to 64 letters, digits or
     * hyphens, so no path separator reaches the file name; "custom:ab-12" yields "ab-12".
     */
    private fun uuid(id: String): String { require(id.startsWith("custom:")) { "不是自定义模板" }; val u = id.removePrefix("custom:"); require(u.matches(Regex("[a-zA-Z0-9-]{1,64}"))); return u }
    private fun file(id: String) = AtomicFile(File(directory, "${uuid(id)}.json"))
    fun save(project: ScoreProject, name: String = project.title): ScoreCustomTemplate {
        // Trims the name and replaces a blank one with the default, then caps it at 60 characters,
        // which matches the length check in scanCustom.
        val cleanName = name.trim().ifBlank { "自定义模板" }.take(60)
        val template = ScoreCustomTemplate("custom:${UUID.randomUUID()}", cleanName, project.snapshot().apply { sourceName = ""; referenceImage = ""; trashed = false; trashedAt = 0L })
        val bytes = gson.toJson(template).toByteArray(Charsets.UTF_8)
        // Checks free space before taking the lock, so a failure throws before anything is
        // written.
        ScoreStorage.requireWritable(context, bytes.size.toLong())
        synchronized(ScoreStorage.lock) {
            val target = file(template.id); val stream = target.startWrite()
            // failWrite discards the partial write and leaves any earlier file in place, and the
            // error is still rethrown.
            try { stream.write(bytes); target.finishWrite(stream) } catch (error: Exception) { target.failWrite(stream); throw error }
        }
        return template
    }

    // Files that fail to load are reported as corrupt when either the file or its backup still exists.
    fun scanCustom(): ScoreTemplateScan = synchronized(ScoreStorage.lock) {
        val templates = mutableListOf<ScoreCustomTemplate>(); val corrupt = mutableListOf<ScoreCorruptTemplate>()
        // Backup files count too, so a template whose main file is gone still gets scanned;
        // "x.json.bak" becomes "x".
        directory.listFiles().orEmpty().filter { it.name.endsWith(".json") || it.name.endsWith(".json.bak") }
            .map { it.name.substringBefore(".json") }.filter { it.matches(Regex("[a-zA-Z0-9-]{1,64}")) }.distinct().forEach { uuid ->
                runCatching {
                    val source = File(directory, "$uuid.json")
                    // AtomicFile.openRead restores a leftover backup over the main file before
                    // reading.
                    val text = AtomicFile(source).openRead().bufferedReader(Charsets.UTF_8).use { it.readText() }
                    val item = gson.fromJson(text, ScoreCustomTemplate::class.java)
                    // The stored id must match its file name, and the name must pass the same rule
                    // save enforces.
                    require(item.id == "custom:$uuid" && item.name.isNotBlank() && item.name.length <= 60)
                    item.project.validate(); item
                }.onSuccess(templates::add).onFailure { error ->
                    val source = listOf(File(directory, "$uuid.json"), File(directory, "$uuid.json.bak")).firstOrNull { it.isFile }
                    // Truncates the message to 240 characters; a failure with neither file present
                    // is dropped silently.
                    if (source != null) corrupt += ScoreCorruptTemplate("custom:$uuid", source, (error.message ?: error.javaClass.simpleName).take(240))
                }
            }
        // Valid templates come newest first by updatedAt, and corrupt ones are sorted by id.
        ScoreTemplateScan(templates.sortedByDescending { it.updatedAt }, corrupt.sortedBy { it.id })
    }
    fun listCustom(): List<ScoreCustomTemplate> = scanCustom().templates
    fun instantiate(id: String): ScoreProject {
        // Rescans the whole directory on every call and throws if the id is absent or corrupt.
        val template = listCustom().firstOrNull { it.id == id } ?: error("自定义模板不存在")
        // Returns a fresh project with a new id and default title, recording the template name it
        // came from.
        return template.project.snapshot().apply { this.id = UUID.randomUUID().toString(); title = "未命名作品"; this.template = template.name; folder = ""; sourceName = ""; referenceImage = ""; trashed = false; trashedAt = 0L; updatedAt = System.currentTimeMillis() }
    }

    fun deleteCustom(id: String) {
        // file(id) throws for ids without the custom prefix before prefs are touched; otherwise
        // the id is also removed from favorites and recents.
        synchronized(ScoreStorage.lock) { file(id).delete() }; setFavorite(id,false); writeRecent(recentIds().filterNot{it==id})
    }
    fun favoriteIds(): Set<String> = prefs.getStringSet("favorites", emptySet()).orEmpty().toSet()
    /**
     * apply writes asynchronously, and the set is capped at 100 entries.
     */
    fun setFavorite(id: String, favorite: Boolean) { val next=favoriteIds().toMutableSet(); if(favorite)next+=id else next-=id; prefs.edit().putStringSet("favorites",next.take(100).toSet()).apply() }
    /**
     * Stored as newline-joined ids; reading drops blanks and duplicates and keeps at most 12.
     */
    fun recentIds(): List<String> = prefs.getString("recent","")?.split('\n')?.filter(String::isNotBlank)?.distinct()?.take(12).orEmpty()
    /**
     * Moves the id to the front, so marking "b" in [a, b, c] gives [b, a, c].
     */
    fun markRecent(id: String) = writeRecent((listOf(id)+recentIds().filterNot{it==id}).take(12))
    fun replaceFavorites(ids: Collection<String>) { prefs.edit().putStringSet("favorites", ids.filter(String::isNotBlank).distinct().take(100).toSet()).commit() }
    fun replaceRecents(ids: Collection<String>) = writeRecent(ids.toList())
    /**
     * commit writes synchronously, keeping the first 12 distinct non-blank ids.
     */
    private fun writeRecent(ids: List<String>) { prefs.edit().putString("recent", ids.distinct().filter(String::isNotBlank).take(12).joinToString("\n")).commit() }
}
