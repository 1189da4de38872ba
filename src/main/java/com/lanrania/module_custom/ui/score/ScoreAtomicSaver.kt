/*
 * Saves a ScoreProject as a journal increment against a checkpoint base, and as a full primary
 * file on the first save or when input.checkpoint asks for it. Encoding happens outside
 * ScoreStorage.lock. Inside the lock, the stored revision is compared with the one this saver last
 * recorded and is re-read after each write, so a change made elsewhere aborts the save.
 * writePrimary and writeJournal replace the repository and recovery writers when they are given.
 */
package com.lanrania.module_custom.ui.score

import android.content.Context

/**
 * 每次保存都把增量写入 journal；只有在首次保存或 checkpoint 时才写入完整 .score。
 * 完整文件写入失败时顺延，增量仍然保留。
 */
class ScoreAtomicSaver(
    private val context: Context,
    private val id: String,
    initial: ScoreProject?,
    initialRevision: List<String?> = ScoreStorage.revision(context, id),
    private val writePrimary: ((String, ByteArray) -> Unit)? = null,
    private val writeJournal: ((String, ByteArray) -> Unit)? = null
) {
    private val repository = ScoreRepository(context)
    private val recovery = ScoreRecovery(context)
    /**
     * Null until the first full write; this snapshot is the base that journal increments are
     * encoded against.
     */
    private var checkpoint = initial?.snapshot()
    /** 读取基准时的版本。保存前比较，防止覆盖其他页面的修改。 */
    private var revision = initialRevision.toList()

    private fun writePrimaryBytes(id: String, bytes: ByteArray) {
        writePrimary?.invoke(id, bytes) ?: repository.writePrepared(id, bytes)
    }

    private fun writeJournalBytes(id: String, bytes: ByteArray) {
        writeJournal?.invoke(id, bytes) ?: recovery.writePrepared(id, bytes)
    }

    internal fun save(input: ScoreSaveInput): ScoreSaveResult {
        require(input.project.id == id)
        val project = input.project
        val history = ScoreHistory().also { it.restoreState(input.history) }
        // This is captured before the lock because the first-save branch sets checkpoint, and the
        // later full write must not repeat that write.
        val initializeBase = checkpoint == null
        val primaryBytes = if (input.checkpoint || checkpoint == null) repository.encode(project) else null
        val base = checkpoint ?: project
        // On a first save, the base is the project itself.
        val recoveryBytes = recovery.encode(project, base, history)
        return synchronized(ScoreStorage.lock) {
            if (ScoreStorage.revision(context, id) != revision) {
                error("作品已被其他页面修改；未覆盖外部版本，请保留当前内容并重新打开作品")
            }
            if (checkpoint == null) {
                writePrimaryBytes(id, checkNotNull(primaryBytes))
                checkpoint = project.snapshot()
                revision = ScoreStorage.revision(context, id)
            }
            writeJournalBytes(id, recoveryBytes)
            revision = ScoreStorage.revision(context, id)
            var checkpointAdvanced = input.checkpoint && !initializeBase
            if (checkpointAdvanced) {
                try {
                    writePrimaryBytes(id, checkNotNull(primaryBytes))
                    checkpoint = project.snapshot()
                    checkpointAdvanced = false
                } catch (e: Exception) {
                    // 旧 .score 暂不可写时不中断保存；新增量已经写成功，完整文件顺延写入。
                }
                revision = ScoreStorage.revision(context, id)
            }
            // True only when a requested full write failed and is still owed.
            ScoreSaveResult(checkpointAdvanced)
        }
    }
}
