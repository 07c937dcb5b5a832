/*
 * Serves update data from a local HTTP server and points the app's update check at it through a
 * system property. The path /version.json gets the JSON in version, and any other path gets the
 * apk bytes. Each test changes those answers and then drives the screen. It checks for the
 * changelog dialog, the installer intent, or a download error.
 */
package com.seltemex

import android.content.Intent
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.net.InetSocketAddress

class UpdateTest : AppTest() {
    /**
     * Port 0 lets the system pick a free port, which base reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base get() = "http://127.0.0.1:${server.address.port}"
    private var version = ""
    /**
     * Null makes the handler answer 404, so the download fails.
     */
    private var apk: ByteArray? = ByteArray(20000) { 1 }

    @Before
    fun serve() {
        server.createContext("/") { exchange ->
            val body = if (exchange.requestURI.path == "/version.json") version.toByteArray() else apk
            if (body == null) exchange.sendResponseHeaders(404, -1)
            else exchange.sendResponseHeaders(200, body.size.toLong()).also { exchange.responseBody.write(body) }
            exchange.close()
        }
        server.start()
        // The tests expect versionCode 33 to count as newer and 32 not.
        version = """{"versionCode":33,"versionName":"1.15.0","changelog":"读卡更快","downloadUrl":"$base/app.apk"}"""
        System.setProperty("nfcbank.update.url", "$base/version.json")
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun newerVersionIsDownloadedAndHandedToTheInstaller() {
        // No click comes first, so the changelog appears from a check the app starts itself.
        phone.waitIdle()
        assertTrue(shows("读卡更快"))
        phone.click("下载")
        phone.waitIdle()
        assertTrue(shows("下载进度 100%"))
        // single() fails unless exactly one activity start was asked for.
        val install = phone.startedActivities().single()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertTrue(install.data.toString().startsWith("content://com.seltemex.fileprovider/"))
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun noDialogForBadOrOldVersionsOrNoServer() {
        // First a body that is not JSON, then the same JSON with an older versionCode.
        for (answer in listOf("不是 JSON", version.replace("33", "32"))) {
            version = answer
            phone.click("检查更新")
            phone.waitIdle()
            assertFalse(vm.updateDialogVisible)
        }
        // With the server stopped the request cannot connect.
        server.stop(0)
        phone.click("检查更新")
        phone.waitIdle()
        assertFalse(vm.updateDialogVisible)
    }

    @Test
    fun failedDownloadShowsItsError() {
        apk = null
        phone.waitIdle()
        phone.click("下载")
        phone.waitIdle()
        assertTrue(phone.screen().any { it.startsWith("下载失败") })
        assertTrue(phone.startedActivities().isEmpty())
    }
}
