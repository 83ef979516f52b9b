package com.dalvilia.n5goal.ui.screens

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.speech.tts.TextToSpeech

/**
 * The Goal screen's sounds: a horn-like tone on each registered goal and a spoken team announcement.
 * Text asked for before the speech engine is ready is spoken once it is.
 */
class SoundEngine(context: Context) {
    private val tone: ToneGenerator? = runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 90) }.getOrNull()
    private var ttsReady = false
    private var pending: String? = null
    private val tts: TextToSpeech = TextToSpeech(context) { status ->
        ttsReady = status == TextToSpeech.SUCCESS
        if (ttsReady) pending?.let { speak(it) }
        pending = null
    }

    fun playGoal() {
        tone?.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 700)
    }

    fun announce(text: String) {
        if (ttsReady) speak(text) else pending = text
    }

    private fun speak(text: String) {
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "n5goal-announce")
    }

    fun release() {
        tone?.release()
        tts.stop()
        tts.shutdown()
    }
}
