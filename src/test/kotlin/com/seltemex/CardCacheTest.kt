/*
 * Checks CardCache as a store keyed by card id in the card_cache preferences file. Saved data
 * reads back until it is removed, and unknown ids read as null. A blank id or the 未知 id is never
 * written.
 */
package com.seltemex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CardCacheTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun savedCardReadsBackUntilRemoved() {
        CardCache.save(ctx, "04A1", CardData(250, "小明", 3))
        assertEquals(CardData(250, "小明", 3), CardCache.get(ctx, "04A1"))
        assertNull(CardCache.get(ctx, "04B2"))
        CardCache.remove(ctx, "04A1")
        assertNull(CardCache.get(ctx, "04A1"))
    }

    @Test
    fun blankAndUnknownIdsAreNeverStored() {
        CardCache.save(ctx, " ", CardData(1, "", -1))
        CardCache.save(ctx, "未知", CardData(2, "", -1))
        assertNull(CardCache.get(ctx, " "))
        assertNull(CardCache.get(ctx, "未知"))
        // An empty preferences file shows both saves were skipped, not merely hidden from get.
        assertEquals(0, ctx.getSharedPreferences("card_cache", 0).all.size)
    }
}
