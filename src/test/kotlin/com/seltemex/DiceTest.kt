/*
 * Rolls the dice through the UI, then checks for two faces, their sum, and that both sound
 * resources were played.
 */
package com.seltemex

import android.media.SoundPool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool

@Config(shadows = [DiceTest.LastSoundPool::class])
class DiceTest : AppTest() {
    @Implements(SoundPool::class)
    class LastSoundPool : ShadowSoundPool() {
        /**
         * Each SoundPool built under this shadow records itself, so the test can inspect the one
         * DiceSounds created.
         */
        init { last = this }
        companion object { var last: LastSoundPool? = null }
    }

    @Test
    fun rollShowsTwoFacesAndTheirSumWithBothSounds() {
        phone.click("骰子")
        phone.click("摇骰子")
        // Waits out the roll animation so the final faces and total are on screen.
        phone.waitIdle()
        val texts = phone.screen()
        // Counts any one-character text from 1 to 6 as a face.
        val faces = texts.filter { it.length == 1 && it[0] in '1'..'6' }.map { it.toInt() }
        assertEquals(2, faces.size)
        assertTrue("合计 ${faces.sum()}" in texts)
        assertTrue(LastSoundPool.last!!.wasResourcePlayed(R.raw.dice_roll))
        assertTrue(LastSoundPool.last!!.wasResourcePlayed(R.raw.dice_stop))
    }
}
