/*
 * Stand-in (stubs/): the NFC card, a device that can't be had here. It answers android.nfc.Tag and its
 * tech classes through android.nfc.INfcTag, as the phone's NFC service does, and keeps its memory for a
 * run. A 7-byte UID is an NTAG-like card (UID in pages 0-2, capability container in page 3, NDEF TLV from
 * page 4, READ 0x30 / WRITE 0xA2); a 4-byte UID is a MIFARE Classic 1K card (key A, auth 0x60, READ 0x30,
 * WRITE 0xA0). The kind says which techs it presents:
 * ndef, new, ultralight, classic, nfca, broken (READ of page 4 answers error 0x01 first), other.
 */
package com.seltemex

import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.os.Bundle

class StandInCard(uidHex: String) : INfcTag.Stub() {
    private val uid = uidHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    var kind = "ndef"
    private val classic = uid.size == 4
    private val memory = ByteArray(if (classic) 1024 else 180)
    private var authSector = -1
    private var techs = IntArray(0)

    init {
        if (classic) {
            uid.copyInto(memory)
            memory[4] = uid.reduce { a, b -> (a.toInt() xor b.toInt()).toByte() }
            ByteArray(6) { -1 }.copyInto(memory, 48) // sector 0 trailer: key A FFFFFFFFFFFF
        } else {
            uid.copyInto(memory, 0, 0, 3)
            memory[3] = (0x88 xor uid[0].toInt() xor uid[1].toInt() xor uid[2].toInt()).toByte()
            uid.copyInto(memory, 4, 3, 7)
            memory[8] = (uid[3].toInt() xor uid[4].toInt() xor uid[5].toInt() xor uid[6].toInt()).toByte()
        }
    }

    private val formatted get() = memory[12] == 0xE1.toByte()

    /** The tag the phone sees when the card is held to it now. */
    fun tag(): Tag {
        if (kind == "ndef" && !formatted) writeNdefArea(null)
        val nfcA = 1 to Bundle().apply {
            putShort("sak", if (classic) 0x08 else 0)
            putByteArray("atqa", byteArrayOf(if (classic) 0x04 else 0x44, 0))
        }
        val ndef = 6 to Bundle().apply {
            putParcelable("ndefmsg", ndefRead(0))
            putInt("ndefmaxlength", 137)
            putInt("ndefcardstate", 2)
            putInt("ndeftype", 2)
        }
        val techs = when (kind) {
            "ndef" -> listOf(nfcA, 9 to Bundle(), ndef)
            "new" -> listOf(nfcA, 9 to Bundle(), if (formatted) ndef else 7 to Bundle())
            "ultralight" -> listOf(nfcA, 9 to Bundle())
            "classic" -> listOf(nfcA, 8 to Bundle())
            "nfca", "broken" -> listOf(nfcA)
            else -> listOf(3 to Bundle())
        }
        this.techs = techs.map { it.first }.toIntArray()
        return Tag(uid, this.techs, techs.map { it.second }.toTypedArray(), 1, 1L, this)
    }

    private fun writeNdefArea(message: ByteArray?) {
        byteArrayOf(0xE1.toByte(), 0x10, 0x12, 0).copyInto(memory, 12)
        val body = message ?: ByteArray(0)
        (byteArrayOf(3, body.size.toByte()) + body + 0xFE.toByte()).copyInto(memory, 16)
    }

    override fun transceive(handle: Int, data: ByteArray, raw: Boolean): TransceiveResult {
        val command = data[0].toInt() and 0xFF
        val address = data.getOrElse(1) { 0 }.toInt() and 0xFF
        val fail = TransceiveResult(TransceiveResult.RESULT_FAILURE, null)
        if (classic) {
            if (command == 0x60) {
                val trailer = (address / 4 * 4 + 3) * 16
                authSector = if (data.copyOfRange(6, 12).contentEquals(memory.copyOfRange(trailer, trailer + 6))) address / 4 else -1
                return if (authSector < 0) fail else TransceiveResult(TransceiveResult.RESULT_SUCCESS, ByteArray(0))
            }
            if (address / 4 != authSector) return fail
            return when (command) {
                0x30 -> TransceiveResult(TransceiveResult.RESULT_SUCCESS, memory.copyOfRange(address * 16, address * 16 + 16))
                0xA0 -> TransceiveResult(TransceiveResult.RESULT_SUCCESS, ByteArray(0)).also { data.copyInto(memory, address * 16, 2, 18) }
                else -> fail
            }
        }
        if (address * 4 + 4 > memory.size) return fail
        return when (command) {
            0x30 -> {
                val page = ByteArray(16) { memory[(address * 4 + it) % memory.size] }
                if (kind == "broken" && address == 4) page[0] = 0x01
                TransceiveResult(TransceiveResult.RESULT_SUCCESS, page)
            }
            0xA2 -> TransceiveResult(TransceiveResult.RESULT_SUCCESS, byteArrayOf(0x0A)).also { data.copyInto(memory, address * 4, 2, 6) }
            else -> fail
        }
    }

    override fun isNdef(handle: Int) = formatted && (kind == "ndef" || kind == "new")
    override fun ndefRead(handle: Int): NdefMessage? {
        val length = memory[17].toInt() and 0xFF
        return if (memory[16].toInt() == 3 && length > 0) NdefMessage(memory.copyOfRange(18, 18 + length)) else null
    }
    override fun ndefWrite(handle: Int, msg: NdefMessage): Int {
        val bytes = msg.toByteArray()
        if (bytes.size > 137) return -1
        writeNdefArea(bytes)
        return 0
    }
    override fun formatNdef(handle: Int, key: ByteArray): Int {
        if (kind != "new" || classic) return -1
        writeNdefArea(null)
        return 0
    }

    override fun connect(handle: Int, tech: Int) = 0
    override fun reconnect(handle: Int) = 0
    override fun getTechList(handle: Int) = techs
    override fun isPresent(handle: Int) = true
    override fun ndefMakeReadOnly(handle: Int) = -1
    override fun ndefIsWritable(handle: Int) = true
    override fun rediscover(handle: Int): Tag? = null
    override fun setTimeout(technology: Int, timeout: Int) = 0
    override fun getTimeout(technology: Int) = 1000
    override fun resetTimeouts() {}
    override fun canMakeReadOnly(ndefType: Int) = false
    override fun getMaxTransceiveLength(technology: Int) = 253
    override fun getExtendedLengthApdusSupported() = false
    override fun isTagUpToDate(cookie: Long) = true
}
