package com.seltemex

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool

/**
 * Dice-roll sound FX. Uses SoundPool so the roll loop and the one-shot
 * settle clip can be played/stopped at precise moments via the returned streamId.
 */
class DiceSounds(context: Context) {
    private val pool: SoundPool = SoundPool.Builder()
        .setMaxStreams(3)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()

    /**
     * A non-positive sound id counts as not loaded and playback is skipped.
     */
    private val rollId = pool.load(context, R.raw.dice_roll, 1)
    private val stopId = pool.load(context, R.raw.dice_stop, 1)

    /**
     * 0 means no roll loop is playing; stopRoll resets it to 0.
     */
    private var rollStreamId = 0

    /** Start the looping roll sound (call when a roll begins). */
    fun startRoll() {
        if (rollId <= 0) return
        // left/right volume, priority, loop (-1 = infinite), rate
        rollStreamId = pool.play(rollId, 0.7f, 0.7f, 1, -1, 1.0f)
    }

    /** Stop the roll loop (call when the numbers settle). */
    fun stopRoll() {
        if (rollStreamId != 0) {
            pool.stop(rollStreamId)
            rollStreamId = 0
        }
    }

    /** One-shot "settle" clip. */
    fun playStop() {
        if (stopId <= 0) return
        // Loop 0 plays the clip once.
        pool.play(stopId, 1.0f, 1.0f, 1, 0, 1.0f)
    }

    fun release() {
        pool.release()
    }
}
