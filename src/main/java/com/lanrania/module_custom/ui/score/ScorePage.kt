/*
 * Lists each page the score feature can navigate to.
 */
package com.lanrania.module_custom.ui.score

enum class ScorePage { CREATE, TEMPLATE_SELECT, SONG_INFO, EDITOR, LYRICS, PLAYBACK, IMPORT, IMPORT_PREVIEW, EXPORT,
    EXPORT_RESULT, RECOGNITION,
    AI_LYRICS,
    HUMMING }
