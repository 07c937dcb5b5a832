/*
 * Wraps the Android TextToSpeech engine so the app can speak short texts in Chinese and log each
 * step through DiagLog. The constructor logs the installed speech engines and then creates the
 * engine, whose init callback later sets the China locale and speech audio attributes. Once the
 * callback marks the speaker ready, it speaks any queued texts. Calls to speak that arrive earlier
 * are held in a queue capped at five. release stops and shuts down the engine.
 */
package com.seltemex

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import java.util.ArrayDeque
import java.util.Locale

/**
 * Lightweight Chinese TTS wrapper.
 * Call [speak] for any short text; texts spoken before the engine is ready are queued.
 */
class VoiceSpeaker(context: Context) {
    private var tts: TextToSpeech? = null
    private var ready = false
    /**
     * Texts waiting for a successful init, in arrival order; if init fails they are never spoken.
     */
    private val pending = ArrayDeque<String>()

    init {
        // 诊断: 列出设备上所有 TTS 引擎
        try {
            val pm = context.packageManager
            val engines = pm.queryIntentActivities(Intent("android.speech.tts.engine.CHECK_TTS_DATA"), 0)
                .map { it.loadLabel(pm).toString() }
            DiagLog.log("TTS: 已安装引擎=${engines}")
            if (engines.isEmpty()) {
                DiagLog.log("TTS: ⚠️ 未安装任何 TTS 引擎！请在 设置→文字转语音 中安装中文引擎")
            }
        } catch (e: Exception) {
            DiagLog.log("TTS: 引擎列表查询异常 ${e.message}")
        }

        // Failures from setLanguage or setAudioAttributes are only logged; ready is still set, so
        // later speak calls go to the engine anyway.
        tts = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                DiagLog.log("TTS: 初始化成功")
                val langResult = try {
                    // A null engine or a thrown exception is reported as LANG_MISSING_DATA, which
                    // is -1 in the log line below.
                    tts?.setLanguage(Locale.CHINA) ?: TextToSpeech.LANG_MISSING_DATA
                } catch (e: Exception) {
                    DiagLog.log("TTS: 设置语言异常 ${e.message}")
                    TextToSpeech.LANG_MISSING_DATA
                }
                DiagLog.log("TTS: setLanguage(CHINA)=${langResult} (0=正常, -1=缺数据, -2=不支持)")
                // 设置语音属性
                try {
                    tts?.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                } catch (e: Exception) {
                    DiagLog.log("TTS: setAudioAttributes 异常 ${e.message}")
                }
                ready = true
                // Each drained text uses QUEUE_FLUSH, so a later text can cut off an earlier one
                // that the engine has not finished.
                while (pending.isNotEmpty()) speakNow(pending.removeFirst())
            } else {
                DiagLog.log("TTS: 初始化失败 status=$status（可能没有中文语音引擎）")
            }
        }
    }

    fun speak(text: String) {
        DiagLog.log("TTS: speak「$text」ready=${ready}")
        // Before ready, a sixth and any later text is dropped silently rather than queued.
        if (ready) speakNow(text) else if (pending.size < 5) pending += text
    }

    private fun speakNow(text: String) {
        try {
            // All utterances share one id, and QUEUE_FLUSH replaces whatever is playing; a null
            // engine logs ERROR.
            val r = tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "seltemex") ?: TextToSpeech.ERROR
            DiagLog.log("TTS: speak 返回 $r")
        } catch (e: Exception) {
            DiagLog.log("TTS: speak 异常 ${e.message}")
        }
    }

    fun release() {
        // Exceptions are swallowed; neither tts nor ready is reset, so a later speak still reaches
        // the shut-down engine.
        try { tts?.stop(); tts?.shutdown() } catch (_: Exception) {}
    }
}
