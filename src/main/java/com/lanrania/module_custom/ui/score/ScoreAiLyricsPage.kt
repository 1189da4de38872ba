/*
 * The AI_LYRICS page of ScoreFlowActivity, opened from LYRICS with activity.lyrics holding the
 * verse and its text. The settings of the user's own chat/completions service (endpoint, model,
 * key) are kept by ScoreAiClient: 保存 shows its refusals, 清除 forgets them, and the page says
 * whether the service is ready. 生成 sends the theme and the verse text to ScoreAiClient.lyrics on a
 * worker thread and shows the answer; 使用 hands it back to LYRICS for that verse through
 * activity.lyrics. leave() interrupts the worker.
 */
package com.lanrania.module_custom.ui.score

import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.Executors

class ScoreAiLyricsPage(private val activity: ScoreFlowActivity) : ScoreFlowActivity.Page {
    private val client = ScoreAiClient(activity)
    private val handed = activity.lyrics ?: (1 to "")
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private lateinit var state: TextView
    private var left = false

    override fun view(): View = with(ScoreUi) {
        with(activity) {
            val content = vertical()
            val config = client.config()
            fun field(label: String, value: String, secret: Boolean = false) = EditText(this).apply {
                styleScoreInput(); hint = label; setText(value); isSingleLine = true
                if (secret) { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; typeface = Typeface.DEFAULT }
                content.addFull(this, top = 8)
            }
            content.addFull(sectionHeader("AI 服务设置", 0, 0))
            content.addFull(text("使用你有权使用的 chat/completions 服务；API Key 加密保存在本机。", 13f, MUTED), top = 6)
            val endpoint = field("接口地址（HTTPS 完整 chat/completions 地址）", config.endpoint)
            val model = field("模型名", config.model)
            val key = field("API Key", config.key, secret = true)
            state = text("", 13f, MUTED)
            content.addFull(state, top = 8)
            content.addFull(row(button("保存设置", true) {
                runCatching { client.save(ScoreAiClient.Config(endpoint.text.toString().trim(), model.text.toString().trim(), key.text.toString().trim())) }
                    .onSuccess { toast("已保存 AI 设置") }.onFailure { toast("未保存：${it.message ?: it.javaClass.simpleName}") }
                showState()
            }, button("清除设置") {
                client.clear(); listOf(endpoint, model, key).forEach { it.setText("") }; showState()
            }), top = 8)
            content.addFull(sectionHeader("第 ${handed.first} 段歌词", 20, 0))
            val theme = field("主题（如：夏天 海边 旅行）", "")
            content.addFull(text("原稿：${handed.second.ifBlank { "（本段还没有歌词）" }}", 13f, MUTED), top = 8)
            val answer = text("", 15f, 0xFF252019.toInt())
            val use = button("使用这段歌词", true) {
                activity.lyrics = handed.first to answer.text.toString()
                activity.back()
            }.apply { visibility = View.GONE }
            content.addFull(button("生成") {
                answer.text = "正在生成…"; use.visibility = View.GONE
                val subject = theme.text.toString().trim()
                worker.submit {
                    val outcome = runCatching { client.lyrics(subject, handed.second) }
                    main.post {
                        if (left) return@post
                        outcome.onSuccess { answer.text = it; use.visibility = View.VISIBLE }
                            .onFailure { answer.text = ""; toast("生成失败：${it.message ?: it.javaClass.simpleName}") }
                    }
                }
            }, top = 8)
            content.addFull(answer, top = 12)
            content.addFull(use, top = 12)
            showState()
            scroll(content)
        }
    }

    private fun showState() {
        state.text = if (client.ready()) "已配置：${client.config().model}" else "未配置：请填写接口地址、模型名和 API Key 后保存"
    }

    private fun toast(text: String) = Toast.makeText(activity, text, Toast.LENGTH_LONG).show()

    override fun leave() {
        left = true
        worker.shutdownNow()
    }

    private companion object { const val MUTED = 0xFF786F63.toInt() }
}
