/*
 * Stores score projects as JSON files in an app-private directory, each written through
 * AtomicFile. A save goes encode then writePrepared, which holds ScoreStorage.lock, checks free
 * space and replaces the file. A load reads under the same lock, then passes the project through
 * ScoreRecovery and uses its result when it returns one. scan loads every id and records failures
 * as corrupt entries instead of stopping. Deletion removes both the project file and its record
 * under score_recovery.
 */
package com.lanrania.module_custom.ui.score

import android.content.Context
import android.util.AtomicFile
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.util.UUID

class ScoreRepository(private val context: Context) {
    private val filesRoot = context.filesDir
    private val directory = File(context.filesDir, "score_projects").apply { mkdirs() }
    private val gson = Gson()
    private val recovery = ScoreRecovery(context)

    private fun file(id: String): AtomicFile {
        // Ids may hold only letters, digits and hyphens, 1 to 64 characters, so they can never
        // contain path separators or dots.
        require(id.matches(Regex("[a-zA-Z0-9-]{1,64}")))
        return AtomicFile(File(directory, "$id.json"))
    }

    /**
     * 在当前线程完成校验和 JSON 序列化，写入前刷新 updatedAt。
     */
    internal fun encode(project: ScoreProject): ByteArray {
        project.validate()
        // The timestamp is set on the caller's object before serializing, so it changes even if
        // the write later throws.
        project.updatedAt = System.currentTimeMillis()
        return gson.toJson(project).toByteArray(Charsets.UTF_8)
    }

    /** 序列化后通过统一写入口保存。 */
    fun save(project: ScoreProject) {
        val bytes = encode(project)
        writePrepared(project.id, bytes)
    }

    /** 唯一写入口负责空间守卫 + AtomicFile 完成后原子替换旧版本。 */
    internal fun writePrepared(id: String, bytes: ByteArray) = synchronized(ScoreStorage.lock) {
        // The space check runs before startWrite, so the existing file is untouched until it
        // returns.
        ScoreStorage.requireWritable(context, bytes.size.toLong())
        val atomic = file(id)
        val stream = atomic.startWrite()
        try {
            stream.write(bytes)
            atomic.finishWrite(stream)
        } catch (e: Exception) {
            // failWrite drops the partial new file and keeps the previous version, then the error
            // reaches save's caller.
            atomic.failWrite(stream)
            throw e
        }
    }

    @Throws(IOException::class)
    fun checkpoint(id: String): ScoreProject {
        // The lock is reentrant, so load can call this while it already holds the lock.
        val json = synchronized(ScoreStorage.lock) { file(id).openRead().bufferedReader().use { it.readText() } }
        return gson.fromJson(json, ScoreProject::class.java).also(ScoreProject::validate)
    }

    @Throws(IOException::class)
    fun load(id: String): ScoreProject = synchronized(ScoreStorage.lock) {
        // A null from recover means the checked-in file is used as is.
        checkpoint(id).let { recovery.recover(it, false)?.first ?: it }
    }

    /**
     * Cutting at ".json" maps both "a-1.json" and "a-1.json.bak" to "a-1", and distinct then loads
     * that project once.
     */
    private fun ids(): List<String> = directory.listFiles().orEmpty()
        .filter { it.name.endsWith(".json") || it.name.endsWith(".json.bak") }
        .map { it.name.substringBefore(".json") }
        .filter { it.matches(Regex("[a-zA-Z0-9-]{1,64}")) }
        .distinct()

    /** 单个坏文件只进入坏记录集合，不影响其他作品。 */
    fun scan(): ScoreLibraryScan {
        val projects = mutableListOf<ScoreProject>()
        val corrupted = mutableListOf<ScoreCorruptProject>()
        ids().forEach { id ->
            runCatching { load(id) }.onSuccess(projects::add).onFailure { error ->
                listOf(File(directory, "$id.json"), File(directory, "$id.json.bak")).firstOrNull(File::isFile)
                    ?.let { source ->
                        ScoreCorruptProject(id, source, (error.message ?: error.javaClass.simpleName).take(240))
                            .also(corrupted::add)
                    }
            }
        }
        return ScoreLibraryScan(projects.sortedByDescending { it.updatedAt }, corrupted.sortedBy { it.id })
    }

    fun list(): List<ScoreProject> = scan().projects

    /** 从可验证的自动保存记录恢复为新 id 的副本，不覆盖原损坏文件。 */
    fun recoverCorruptAsCopy(id: String): ScoreProject {
        // This only checks that a file exists for the id; it may also load fine.
        require(id in ids()) { "损坏作品不存在" }
        val source = recovery.recoverHead(id)
            ?: throw IllegalStateException("没有可验证的自动保存记录；请先导出原始文件")
        // The copy gets a new UUID and a title cut to 70 characters plus the suffix. It leaves the
        // trash, and save then validates it and re-stamps it.
        val copy = source.snapshot().apply {
            this.id = UUID.randomUUID().toString()
            title = "${title.take(70)}（恢复副本）"
            trashed = false
            trashedAt = 0
            updatedAt = System.currentTimeMillis()
        }
        save(copy)
        return copy
    }

    /** 永久删除与保存、恢复共享同一把存储锁。 */
    fun deletePermanently(id: String) = synchronized(ScoreStorage.lock) {
        require(id.matches(Regex("[a-zA-Z0-9-]{1,64}")))
        // AtomicFile.delete removes the base file and its backup together.
        AtomicFile(File(directory, "$id.json")).delete()
        AtomicFile(File(File(filesRoot, "score_recovery"), "$id.json")).delete()
    }

    fun purgeExpiredTrash(now: Long = System.currentTimeMillis()): Int {
        // 回收站保留 30 天
        val cutoff = now - 2_592_000_000L
        // The lower bound 1 skips projects with trashedAt 0. The bound is inclusive, so a project
        // trashed exactly 30 days ago is purged. Corrupt projects never appear in list() and so
        // are never purged.
        val expired = list().filter { it.trashed && it.trashedAt in 1..cutoff }
        expired.forEach { deletePermanently(it.id) }
        return expired.size
    }
}
