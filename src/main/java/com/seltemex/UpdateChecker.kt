/*
 * Fetches a JSON version descriptor over HTTP and streams an update file to disk. check reads the
 * whole response body, maps its fields into UpdateInfo and turns any failure into null. download
 * copies the response into dest while reporting percent progress, and lets IOException reach the
 * caller.
 */
package com.seltemex

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * 更新检测器：检查版本信息并提供下载功能。
 */
object UpdateChecker {
    private const val VERSION_URL = "https://downloads.example/version.json"

    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val downloadUrl: String,
        val changelog: String,
    )

    /**
     * 获取最新版本信息。检查失败时返回 null。
     */
    fun check(): UpdateInfo? {
        try {
            // When the system property nfcbank.update.url is set, it replaces the built-in
            // address.
            val conn = URL(System.getProperty("nfcbank.update.url") ?: VERSION_URL).openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 8000
            conn.instanceFollowRedirects = true

            val text = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }

            // A missing versionCode, versionName or downloadUrl throws and ends as null through
            // the catch; only changelog falls back to an empty string.
            val json = JSONObject(text)
            return UpdateInfo(
                versionCode = json.getInt("versionCode"),
                versionName = json.getString("versionName"),
                downloadUrl = json.getString("downloadUrl"),
                changelog = json.optString("changelog", ""),
            )
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * 下载更新文件到指定路径。
     */
    @Throws(IOException::class)
    fun download(url: String, dest: File, onProgress: (Int) -> Unit) {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 30000
        conn.instanceFollowRedirects = true

        val total = conn.contentLength
        val input = try { conn.inputStream } catch (e: IOException) { conn.disconnect(); throw e }
        // Resources opened so far are released here because the finally below only guards the copy
        // loop.
        val output = try { FileOutputStream(dest) } catch (e: IOException) { input.close(); conn.disconnect(); throw e }
        val buf = ByteArray(DEFAULT_BUFFER_SIZE)
        var downloaded = 0L

        try {
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                output.write(buf, 0, n)
                downloaded += n
                if (total > 0) {
                    // Skipped when contentLength is -1 (unknown length); the Long arithmetic
                    // avoids overflow, e.g. 512 of 2048 bytes gives 512*100/2048 = 25.
                    onProgress((downloaded * 100 / total).toInt())
                }
            }
        } finally {
            output.close()
            input.close()
            conn.disconnect()
        }
    }
}
