/*
 * Checks that the diagnostics panel shows and clears logged taps, and that crashes are logged and
 * still reach the handler installed earlier.
 */
package com.seltemex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DiagTest : AppTest() {
    @Test
    fun panelShowsEarlierTapsAndClears() {
        card("04A1B2C3D4E5F6", "ndef", CardData(5, "", -1))
        phone.tap("04A1B2C3D4E5F6", "ndef")
        phone.click("诊断")
        // A tap writes a READ entry with the full card id into the log the panel shows.
        assertTrue(phone.screen().any { "=== READ 卡ID=04A1B2C3D4E5F6" in it })
        phone.click("清空")
        phone.click("刷新")
        assertEquals("", vm.diagLogText)
        phone.click("关闭")
        assertFalse(vm.showDiagPanel)
    }

    @Test
    fun crashLandsInTheLogAndReachesTheEarlierHandler() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var reached: Throwable? = null
        // A handler set before initCrashHandler must still receive the exception after it is
        // logged.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> reached = e }
        DiagLog.init(phone.app)
        DiagLog.initCrashHandler()
        // join waits until the uncaught exception has passed through both handlers before the
        // checks run.
        Thread { throw IllegalStateException("坏了") }.apply { start() }.join()
        Thread.setDefaultUncaughtExceptionHandler(original)
        assertTrue(DiagLog.read().contains("java.lang.IllegalStateException: 坏了\n\tat "))
        assertEquals("坏了", reached?.message)
    }
}
