/*
 * Writes and reads zip backups of score works together with their attachments and template data.
 * Export snapshots projects and undo/redo journals under ScoreStorage.lock, copies attachment
 * files into a temporary staging directory, and zips a manifest.json with one entry per
 * attachment. Each attachment is stored under a random key and recorded with its SHA-256 hash.
 * Restore extracts into staging under size and path limits, checks the manifest against the
 * entries and hashes, and rebuilds every project and history under fresh ids before touching app
 * storage. It then writes attachments, projects, journals and templates, and deletes what it wrote
 * if any step throws.
 */
package com.lanrania.module_custom.ui.score

import android.content.Context
import android.util.AtomicFile
import com.google.gson.Gson
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object ScoreBackup {
    private val gson = Gson()
    /**
     * 104,857,600 bytes; applied to the running total of all copied attachment bytes on export
     * (plus the manifest) and of all decompressed entry bytes on restore, not per file.
     */
    private const val LIMIT = 100 * 1024 * 1024L
    data class Work(val project: ScoreProject, val journal: ScoreRecovery.Journal?)
    /**
     * sources maps an attachment's absolute path on the exporting device to its archive key, and
     * hashes maps that key to its hex SHA-256; restore treats the nullable lists as empty.
     */
    data class Manifest(
        val version: Int = 2,
        val works: List<Work>,
        val sources: Map<String, String>,
        val hashes: Map<String, String>,
        val archivedSources: List<String>? = null,
        val templates: List<ScoreCustomTemplate>? = null,
        val templateFavorites: List<String>? = null,
        val templateRecents: List<String>? = null
    )

    /**
     * Streams the file in 32 KB chunks and returns 64 lowercase hex characters, two per digest
     * byte (0x0a becomes "0a").
     */
    private fun hash(file: File): String = MessageDigest.getInstance("SHA-256").let { digest ->
        file.inputStream().use { input ->
            val buffer = ByteArray(32 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * The directory is removed in finally even when action throws, so any File that must outlive
     * the call has to be written elsewhere; export writes its zip under filesDir for this reason.
     */
    private fun <T> staged(context: Context, action: (File) -> T): T {
        val dir = File(context.cacheDir, "score-backup-${UUID.randomUUID()}")
        check(dir.mkdirs()) { "无法创建备份临时目录" }
        return try { action(dir) } finally { dir.deleteRecursively() }
    }

    /**
     * consume runs before each write, so a limit check inside it throws before the offending chunk
     * reaches out.
     */
    private fun copy(input: InputStream, out: OutputStream, consume: (Int) -> Unit) {
        val buffer = ByteArray(32 * 1024)
        while (!Thread.currentThread().isInterrupted) {
            val read = input.read(buffer)
            if (read < 0) return
            consume(read)
            out.write(buffer, 0, read)
        }
        // Reached only when the thread was interrupted between reads, turning cancellation into an
        // exception that the callers' cleanup handles.
        error("备份已取消")
    }

    /**
     * With current and history, backs up that one work using the in-memory history; with neither,
     * backs up every stored work plus template data.
     */
    internal fun export(context: Context, current: ScoreProject? = null, history: ScoreHistory? = null): File {
        return exportInternal(context, current, history, null)
    }

    internal fun export(context: Context, projects: List<ScoreProject>): File =
        exportInternal(context, null, null, projects)

    private fun exportInternal(
        context: Context,
        current: ScoreProject?,
        history: ScoreHistory?,
        selected: List<ScoreProject>?
    ): File = staged(context) { staging ->
        val repository = ScoreRepository(context)
        val recovery = ScoreRecovery(context)
        val sources = mutableMapOf<String, String>()
        val files = mutableMapOf<String, File>()
        var bytes = 0L
        // Projects and their journals are read while holding the lock so each pair is taken
        // together; attachment copying happens after the lock is released.
        val works = synchronized(ScoreStorage.lock) {
            val projectsToBackup = when {
                selected != null -> selected.map(ScoreProject::snapshot)
                current != null -> listOf(current.snapshot())
                else -> repository.list()
            }
            require(projectsToBackup.isNotEmpty()) { "没有可备份的作品" }
            require(projectsToBackup.size <= 200) { "单个备份最多 200 个作品" }
            projectsToBackup.map { project ->
                val effective = if (current?.id == project.id && history != null) {
                    history
                } else {
                    // Any failure or null result falls back to an empty history instead of
                    // aborting the export.
                    runCatching { recovery.recover(repository.checkpoint(project.id))?.second }.getOrNull() ?: ScoreHistory()
                }
                // The encoded journal is parsed back into a Journal so the manifest embeds it as
                // structured JSON.
                val journalBytes = recovery.encode(project, project, effective)
                Work(project, gson.fromJson(journalBytes.decodeToString(), ScoreRecovery.Journal::class.java))
            }
        }
        // Copies every file in both directories, not only those referenced by the backed-up works,
        // skipping names ending in .new or .bak.
        listOf("score_sources", "score_recordings").forEach { directoryName ->
            context.filesDir.resolve(directoryName).listFiles().orEmpty()
                .filter { it.isFile && !it.name.endsWith(".new") && !it.name.endsWith(".bak") }
                .forEach { file ->
                    require(file.canonicalFile.parentFile == context.filesDir.resolve(directoryName).canonicalFile) {
                        "参考文件路径无效"
                    }
                    // Checked before adding, so at most 2,000 attachments are staged.
                    require(files.size < 2_000) { "备份超过 2000 个附件" }
                    // A UUID is 36 hex digits and hyphens, which fits restore's key pattern of up
                    // to 64 such characters after the prefix.
                    val key = "${if (directoryName == "score_recordings") "recordings" else "sources"}/${UUID.randomUUID()}"
                    val staged = File(staging, "attachment-${files.size}")
                    file.inputStream().use { input ->
                        staged.outputStream().use { output ->
                            copy(input, output) { n ->
                                bytes += n
                                // The sum spans all attachments: a 60 MB file followed by a 50 MB
                                // file fails while the second is copied.
                                require(bytes <= LIMIT) { "备份附件超过 100 MB" }
                            }
                        }
                    }
                    // Keyed by absolute path because restore maps project fields holding those
                    // paths to the new locations.
                    sources[file.absolutePath] = key
                    files[key] = staged
                }
        }
        val archivedSources = ScoreImportHistory(context).list(true)
            .filter { it.archived }
            .map { it.source.absolutePath }
        val templateStore = ScoreTemplateStore(context)
        // Template data is only included in a full backup.
        val customTemplates = templateStore.listCustom().takeIf { current == null && selected == null }
        val templateFavorites = templateStore.favoriteIds().sorted().takeIf { current == null && selected == null }
        val templateRecents = templateStore.recentIds().takeIf { current == null && selected == null }
        val encoded = gson.toJson(Manifest(
            works = works,
            sources = sources,
            hashes = files.mapValues { (_, file) -> hash(file) },
            archivedSources = archivedSources,
            templates = customTemplates,
            templateFavorites = templateFavorites,
            templateRecents = templateRecents
        )).encodeToByteArray()
        // Repeats the limits with the manifest size included, since the manifest is only known
        // after encoding.
        require(bytes + encoded.size <= LIMIT && files.size <= 2_000) { "备份超过 100 MB 或 2000 个附件" }
        val directory = File(context.filesDir, "score_exports").apply { mkdirs() }
        val backup = directory.resolve("曲谱备份_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(6)}.ssmbak")
        try {
            ZipOutputStream(backup.outputStream()).use { zip ->
                zip.putNextEntry(ZipEntry("manifest.json")); zip.write(encoded); zip.closeEntry()
                files.forEach { (key, source) ->
                    zip.putNextEntry(ZipEntry(key)); source.inputStream().use { copy(it, zip) {} }; zip.closeEntry()
                }
            }
        } catch (error: Exception) {
            backup.delete()
            throw error
        }
        backup
    }

    /**
     * Returns the restored projects, each under a new id and with a title suffix.
     */
    fun restore(context: Context, input: InputStream): List<ScoreProject> = staged(context) { staging ->
        val extracted = mutableMapOf<String, File>()
        var bytes = 0L
        ZipInputStream(input).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                // The pattern allows only a flat name after the prefix, so names such as
                // "sources/../x" or nested paths are rejected before anything is extracted.
                require(!entry.isDirectory && (entry.name == "manifest.json" || entry.name.matches(Regex("(sources|recordings)/[a-zA-Z0-9-]{1,64}")))) {
                    "备份中包含无效路径"
                }
                // 2,001 allows 2,000 attachments plus the manifest.
                require(entry.name !in extracted && extracted.size < 2_001) { "重复或过多的备份条目" }
                val output = File(staging, "entry-${extracted.size}")
                // Counts bytes actually decompressed, so entry headers cannot understate the size.
                output.outputStream().use { copy(zip, it) { n -> bytes += n; require(bytes <= LIMIT) { "解压数据超过 100 MB" } } }
                extracted[entry.name] = output
                zip.closeEntry()
            }
        }
        val manifestFile = extracted["manifest.json"] ?: error("不是有效的曲谱备份")
        val manifest = manifestFile.bufferedReader().use { gson.fromJson(it, Manifest::class.java) }
        // Forces a one-to-one match: every hashed key is referenced by some source, and every
        // extracted entry except the manifest has a hash.
        require(manifest.version in 1..2 && manifest.works.size in 1..200 && manifest.sources.values.toSet() == manifest.hashes.keys && extracted.keys == manifest.hashes.keys + "manifest.json") {
            "备份清单无效"
        }
        // All hashes are verified before anything is written outside staging.
        manifest.hashes.forEach { (key, value) -> require(hash(extracted.getValue(key)) == value) { "附件校验失败，未恢复作品" } }
        // The new file name comes from the old path's last segment with other characters replaced
        // by "_": "/x/score_sources/my song.png" becomes "<uuid>_backup_my_song.png" in
        // score_sources.
        val sourceRemap = manifest.sources.mapValues { (key, value) ->
            val name = key.substringAfterLast('/')
                .replace(Regex("[^\\p{L}\\p{N}._-]"), "_")
                .takeLast(100)
                .ifBlank { "attachment" }
            val directory = if (value.startsWith("recordings/")) "score_recordings" else "score_sources"
            File(context.filesDir.resolve(directory), "${UUID.randomUUID()}_backup_$name").absolutePath
        }
        // Paths not found in the backup clear referenceImage; sourceName survives only as a plain
        // name without '/'.
        fun remap(source: ScoreProject, restoredId: String): ScoreProject = source.snapshot().apply {
            id = restoredId; title = title.take(72) + "（恢复）"
            referenceImage = sourceRemap[referenceImage] ?: ""
            sourceName = sourceRemap[sourceName]
                ?: sourceName.takeUnless { it.contains('/') }
                ?: ""
        }
        // Every project and history is validated and encoded into staging first, so a bad work
        // fails the restore before app storage changes.
        val prepared = manifest.works.map { work ->
            work.project.validate()
            val restoredId = UUID.randomUUID().toString()
            val project = remap(work.project, restoredId)
            val history = ScoreHistory()
            work.journal?.let { journal ->
                require(journal.version == 1 && journal.undo.size <= MAX_HISTORY && journal.redo.size <= MAX_HISTORY)
                val head = gson.fromJson(journal.head, ScoreProject::class.java).also(ScoreProject::validate)
                require(head.id == work.project.id)
                // The journal head must describe the same work as the stored project, compared in
                // canonical form.
                require(ScoreRecovery.canonical(head) == ScoreRecovery.canonical(work.project)) { "备份作品与历史不一致" }
                val canonicalHead = ScoreRecovery.canonical(head)
                // Undo and redo share one character budget for the replayed deltas.
                var budget = MAX_HISTORY_BYTES
                // Each list is replayed as a chain from the head, every delta applied to the
                // previous result; each intermediate state must validate, keep the original id and
                // is then remapped.
                fun decode(deltas: List<ScoreRecovery.Delta>): List<ScoreProject> {
                    var state = canonicalHead
                    return deltas.map { delta ->
                        budget -= delta.added.length + delta.removed.length
                        require(budget >= 0)
                        state = delta.apply(state)
                        val snapshot = gson.fromJson(state, ScoreProject::class.java).also {
                            it.validate()
                            require(it.id == work.project.id)
                        }
                        remap(snapshot, restoredId)
                    }
                }
                history.restore(decode(journal.undo), decode(journal.redo))
            }
            project.validate()
            val preparedProject = File(staging, "prepared-$restoredId.json").apply {
                writeBytes(ScoreRepository(context).encode(project))
            }
            val preparedRecovery = File(staging, "journal-$restoredId.json").apply {
                writeBytes(ScoreRecovery(context).encode(project, project, history))
            }
            Triple(project, preparedProject, preparedRecovery)
        }
        // Templates are checked before any write so an invalid one cannot leave a partial restore.
        val templates = manifest.templates.orEmpty()
        require(templates.size <= 100) { "备份中的自定义模板过多" }
        templates.forEach { template ->
            require(template.id.startsWith("custom:") && template.name.isNotBlank() && template.name.length <= 60)
            template.project.validate()
        }
        val written = mutableListOf<File>()
        val templateStore = ScoreTemplateStore(context)
        // Snapshots taken for rollback, and as the base that the backup's ids are merged into.
        val favoriteSnapshot = templateStore.favoriteIds()
        val recentSnapshot = templateStore.recentIds()
        val createdTemplates = mutableListOf<String>()
        try {
            // Attachments go first via AtomicFile; a target joins written only after finishWrite
            // succeeds.
            manifest.sources.forEach { (key, archive) ->
                val target = sourceRemap.getValue(key).let(::File)
                target.parentFile!!.mkdirs()
                val atomic = AtomicFile(target)
                val output = atomic.startWrite()
                try {
                    extracted.getValue(archive).inputStream().use { input -> copy(input, output) {} }
                    atomic.finishWrite(output); written += target
                } catch (error: Exception) { atomic.failWrite(output); throw error }
            }
            synchronized(ScoreStorage.lock) {
                prepared.forEach { (project, projectFile, recoveryFile) ->
                    check(ScoreStorage.revision(context, project.id) == listOf(null, null))
                    val projectTarget = context.filesDir.resolve("score_projects/${project.id}.json")
                    val recoveryTarget = context.filesDir.resolve("score_recovery/${project.id}.json")
                    // Targets are recorded before each write so a throw partway through still
                    // removes that file during rollback.
                    written += projectTarget
                    ScoreRepository(context).writePrepared(project.id, projectFile.readBytes())
                    written += recoveryTarget
                    ScoreRecovery(context).writePrepared(project.id, recoveryFile.readBytes())
                }
                // Only archived sources remapped into score_sources are recorded; recordings are
                // excluded.
                val archivedTargets = manifest.archivedSources.orEmpty()
                    .mapNotNull { sourceRemap[it]?.let(::File) }
                    .filter { it.parentFile?.name == "score_sources" }
                if (archivedTargets.isNotEmpty()) ScoreImportHistory(context).addArchived(archivedTargets)
            }
            val idMap = mutableMapOf<String, String>()
            // Saving assigns new ids, so idMap translates favorite and recent references; ids not
            // in the map pass through unchanged.
            templates.forEach { source ->
                val imported = templateStore.save(source.project, source.name)
                createdTemplates += imported.id
                idMap[source.id] = imported.id
            }
            fun remapTemplate(id: String) = idMap[id] ?: id
            templateStore.replaceFavorites(favoriteSnapshot + manifest.templateFavorites.orEmpty().map(::remapTemplate))
            // Restored recents come before existing ones, and distinct keeps the first occurrence.
            templateStore.replaceRecents((manifest.templateRecents.orEmpty().map(::remapTemplate) + recentSnapshot).distinct())
        } catch (error: Exception) {
            // Rollback removes created templates best effort, puts back the preference snapshots
            // and deletes written files newest first under the storage lock.
            createdTemplates.asReversed().forEach { runCatching { templateStore.deleteCustom(it) } }
            templateStore.replaceFavorites(favoriteSnapshot)
            templateStore.replaceRecents(recentSnapshot)
            synchronized(ScoreStorage.lock) {
                // Archived sources leave the import history before their files go.
                written.filter { it.parentFile?.name == "score_sources" }.forEach { runCatching { ScoreImportHistory(context).setArchived(it, false) } }
                written.asReversed().forEach { AtomicFile(it).delete() }
            }
            throw error
        }
        prepared.map { it.first }
    }
}
