/*
 * Reads, writes and formats balance and profile data on NFC tags by picking the first Android tag
 * technology that a tag supports. Each of the read, write and format paths checks the technologies
 * in a fixed order and uses only the first one the tag offers. With Ndef or NdefFormatable, the
 * data is an NDEF message of text records that carry a prefix. With the other technologies, only
 * the balance is kept, in raw memory: page 4 on Ultralight, or block 1 of sector 0 on Classic.
 * Each public operation opens its own connection and closes it in a finally block, and returns a
 * Result instead of throwing.
 */
package com.seltemex

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.nfc.tech.MifareUltralight
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.nfc.tech.NfcA

object NfcHelper {

    /**
     * Each text record stores a letter prefix followed by the value, so "B120" holds balance 120.
     * parseRecords tests these prefixes in the order balance, name, avatar.
     */
    private const val BALANCE_PREFIX = "B"
    private const val NAME_PREFIX = "N"
    private const val AVATAR_PREFIX = "A"

    fun getTechList(tag: Tag): String = tag.techList.joinToString(", ")

    /**
     * The NfcA READ of page 0 returns 16 bytes covering pages 0 to 3. Bytes 0–2 and 4–7 are the
     * seven UID bytes, and byte 3 is skipped. If anything fails or the response is short, the
     * result falls back to the tag id, or to "" when the id is null.
     */
    fun getCardId(tag: Tag): String {
        // 先尝试通过 NfcA 读取 UID，失败则回退到 tag.id
        try {
            val nfca = NfcA.get(tag)
            if (nfca != null) {
                nfca.connect()
                try {
                    nfca.setTimeout(1000)
                    val resp = nfca.transceive(byteArrayOf(0x30, 0))
                    if (resp.size >= 8) {
                        val cascade = resp.copyOfRange(0, 3)
                        val tail = resp.copyOfRange(4, 8)
                        val uidHex = (cascade + tail).joinToString("") { "%02X".format(it) }
                        if (uidHex.length >= 10) return uidHex
                    }
                } catch (e: Exception) {
                    // fall through
                } finally {
                    try { nfca.close() } catch (_: Exception) {}
                }
            }
        } catch (e: Exception) { /* fall through */ }

        return tag.id?.joinToString("") { "%02X".format(it) } ?: ""
    }

    /**
     * Masks all but the last four characters, so "04A1B2C3" becomes "**** B2C3". A string of four
     * characters or fewer is returned as it is.
     */
    fun formatCardId(uid: String): String {
        if (uid.length <= 4) return uid
        return "**** ${uid.takeLast(4)}"
    }

    /**
     * Inside runCatching, each `return Result.success` exits the function directly, and every
     * exception thrown becomes a failed Result. The checks run in the order Ndef, NdefFormatable,
     * Ultralight, Classic, then NfcA. The first technology present decides the outcome, even when
     * a later one could hold data.
     */
    fun readCardData(tag: Tag): Result<CardData> = runCatching {
        DiagLog.log("=== READ 卡ID=${getCardId(tag)} techs=[${getTechList(tag)}] ===")

        // Ndef 路径
        val ndef = Ndef.get(tag)
        if (ndef != null) {
            DiagLog.log("READ: 走 Ndef 路径")
            ndef.connect()
            val msg = try { ndef.ndefMessage } finally { ndef.close() }
            // A tag that has Ndef but no stored message reads as an empty card with balance 0 and
            // avatar -1.
            if (msg != null) {
                val data = parseRecords(msg)
                DiagLog.log("READ: balance=${data.balance} name=${data.name} avatar=${data.avatarId}")
                return Result.success(data)
            }
            return Result.success(CardData(0, "", -1))
        }

        // NdefFormatable：返回空数据
        val formatable = NdefFormatable.get(tag)
        if (formatable != null) {
            DiagLog.log("")
            return Result.success(CardData(0, "", -1))
        }

        // MifareUltralight 裸读 page 4
        val ultralight = MifareUltralight.get(tag)
        if (ultralight != null) {
            DiagLog.log("READ: 走 MifareUltralight 路径")
            ultralight.connect()
            try {
                // readPages returns four pages (16 bytes) starting at page 4. Only the first four
                // bytes are decoded, as a big-endian balance.
                val page4 = ultralight.readPages(4)
                if (page4.size >= 4) {
                    val value = bytesToInt(page4, 0)
                    return Result.success(CardData(value, "", -1))
                }
            } finally {
                try { ultralight.close() } catch (_: Exception) {}
            }
            return Result.success(CardData(0, "", -1))
        }

        // Classic (S50 / S70)
        val classic = MifareClassic.get(tag)
        if (classic != null) {
            DiagLog.log("READ: 走 MifareClassic 路径")
            // The Classic path reads only the balance. Name and avatar are always empty here.
            return Result.success(readMifareBalance(classic).let { CardData(it, "", -1) })
        }

        // NfcA 裸读
        val nfca = NfcA.get(tag)
        if (nfca != null) {
            nfca.connect()
            try {
                nfca.setTimeout(1000)
                DiagLog.log("NfcA READ: send READ(0x30) page=4")
                val resp = nfca.transceive(byteArrayOf(0x30, 4))
                DiagLog.log("NfcA READ: resp=${DiagLog.hex(resp)}")
                // A response shorter than four bytes falls through to the empty-card result below.
                if (resp.size >= 4) {
                    // 首字节为 0x01 / 0x03 时视为错误响应
                    val nak = resp[0].toInt() and 0xFF
                    if (nak == 0x01 || nak == 0x03) {
                        throw Exception("卡片格式异常")
                    }
                    val value = bytesToInt(resp, 0)
                    DiagLog.log("NfcA READ: balance=$value")
                    return Result.success(CardData(value, "", -1))
                }
            } catch (e: Throwable) {
                DiagLog.log("NfcA READ: 异常 ${e.javaClass.simpleName}: ${e.message}")
                // The exception is rethrown with the original message and cause, so the caller's
                // failed Result keeps the card error text.
                throw Exception("${e.message}", e)
            } finally {
                try { nfca.close() } catch (_: Exception) {}
            }
            return Result.success(CardData(0, "", -1))
        }

        throw UnsupportedCardException("不支持的卡片类型: ${tag.techList.joinToString(", ")}")
    }

    /**
     * Only the Ndef and NdefFormatable paths store the whole message with name and avatar. The
     * Ultralight and Classic paths write just data.balance.
     */
    fun writeCardData(tag: Tag, data: CardData): Result<Unit> = runCatching {
        val message = createCardMessage(data)
        DiagLog.log("=== WRITE 余额=${data.balance} name=${data.name} avatar=${data.avatarId}${getCardId(tag)} techs=[${getTechList(tag)}] ===")
        val ndef = Ndef.get(tag)
        if (ndef != null) {
            DiagLog.log("WRITE: 走 Ndef 路径 writeNdefMessage")
            ndef.connect()
            try { ndef.writeNdefMessage(message); DiagLog.log("") }
            finally { ndef.close() }
        } else {
            // 新卡：用 NdefFormatable 格式化写入
            val formatable = NdefFormatable.get(tag)
            if (formatable != null) {
                DiagLog.log("WRITE: 走 NdefFormatable 路径 format()")
                formatable.connect()
                try {
                    formatable.format(message)
                    DiagLog.log("WRITE: NdefFormatable 格式化写入成功")
                } finally {
                    formatable.close()
                }
            } else {
            // MifareUltralight 裸写 page 4
            val ultralight = MifareUltralight.get(tag)
            if (ultralight != null) {
                DiagLog.log("WRITE: 走 MifareUltralight 路径 writePage(4)")
                ultralight.connect()
                try {
                    val bytes = intToBytes(data.balance)
                    // Four bytes fill exactly one Ultralight page. readCardData decodes them with
                    // bytesToInt.
                    ultralight.writePage(4, bytes)
                    DiagLog.log("WRITE: MifareUltralight 写入成功")
                } finally {
                    try { ultralight.close() } catch (_: Exception) {}
                }
            } else {
            val classic = MifareClassic.get(tag)
            if (classic != null) {
                DiagLog.log("WRITE: 走 MifareClassic 路径")
                writeMifareBalance(classic, data.balance)
                DiagLog.log("WRITE: MifareClassic 写入成功")
            } else {
                // 以上技术均不可用
                if (NfcA.get(tag) != null) {
                    DiagLog.log("")
                    throw Exception("该卡不支持写入")
                }
                throw UnsupportedCardException("不支持的卡片类型，无法写入")
            }
            }
        }
        }
    }

    /**
     * 格式化卡片：写入 data，未提供时写入空卡数据。
     */
    fun formatCard(tag: Tag, data: CardData? = null): Result<Unit> = runCatching {
        val target = data ?: CardData(0, "", -1)
        DiagLog.log("=== FORMAT 卡ID=${getCardId(tag)} techs=[${getTechList(tag)}${data != null} ===")

        val message = createCardMessage(target)

        // 优先用 Ndef 接口写入
        val ndef = Ndef.get(tag)
        if (ndef != null) {
            DiagLog.log("FORMAT: 走 Ndef 路径 writeNdefMessage")
            ndef.connect()
            try {
                ndef.writeNdefMessage(message)
                DiagLog.log("FORMAT: Ndef 格式化写入成功")
            } finally {
                ndef.close()
            }
            return Result.success(Unit)
        }

        // 其次用 NdefFormatable.format()
        val formatable = NdefFormatable.get(tag)
        if (formatable != null) {
            DiagLog.log("FORMAT: 走 NdefFormatable 路径 format()")
            formatable.connect()
            try {
                formatable.format(message)
                DiagLog.log("FORMAT: NdefFormatable 格式化成功")
            } finally {
                formatable.close()
            }
            return Result.success(Unit)
        }

        // Ndef 和 NdefFormatable 都不可用
        DiagLog.log("FORMAT: Ndef/NdefFormatable 均不可用（techs=[${getTechList(tag)}")
        throw Exception("卡片无法格式化：可能已被永久写保护或损坏。请更换新卡")
    }

    /**
     * Records that are not text, and text with an unknown prefix, are ignored. When a prefix
     * repeats, the later record overwrites the earlier one. A number that will not parse falls
     * back to its default: 0 for balance, -1 for avatar.
     */
    private fun parseRecords(msg: NdefMessage): CardData {
        var balance = 0
        var name = ""
        var avatarId = -1
        for (record in msg.records) {
            val text = textFromRecord(record) ?: continue
            when {
                text.startsWith(BALANCE_PREFIX) -> balance = text.removePrefix(BALANCE_PREFIX).toIntOrNull() ?: 0
                text.startsWith(NAME_PREFIX) -> name = text.removePrefix(NAME_PREFIX).trim()
                text.startsWith(AVATAR_PREFIX) -> avatarId = text.removePrefix(AVATAR_PREFIX).toIntOrNull() ?: -1
            }
        }
        return CardData(balance = balance, name = name, avatarId = avatarId)
    }

    /**
     * The balance record always comes first. Name and avatar records are added only when
     * hasProfile is true. Every record uses an empty language code.
     */
    private fun createCardMessage(data: CardData): NdefMessage = NdefMessage(
        buildList {
            add(NdefRecord.createTextRecord("", "$BALANCE_PREFIX${data.balance}"))
            if (data.hasProfile) {
                add(NdefRecord.createTextRecord("", "$NAME_PREFIX${data.name}"))
                add(NdefRecord.createTextRecord("", "$AVATAR_PREFIX${data.avatarId}"))
            }
        }.toTypedArray()
    )

    private fun textFromRecord(record: NdefRecord): String? {
        if (record.tnf != NdefRecord.TNF_WELL_KNOWN || !record.type.contentEquals(NdefRecord.RTD_TEXT)) return null
        val payload = record.payload
        if (payload.isEmpty()) return null
        // In an NDEF Text record, the low six bits of the status byte give the length of the
        // language code, and the text follows it. With the empty language code that
        // createCardMessage writes, langLen is 0 and the text starts at index 1. The coerceAtMost
        // call stops the start index from going past the payload.
        val langLen = (payload[0].toInt() and 0x3F).coerceAtMost(payload.size - 1)
        return payload.decodeToString().substring(langLen + 1)
    }

    /**
     * Big-endian decoding of four bytes starting at offset, so 00 00 01 2C gives 300. The caller
     * must supply at least offset + 4 bytes.
     */
    private fun bytesToInt(bytes: ByteArray, offset: Int): Int {
        return ((bytes[offset].toInt() and 0xFF) shl 24) or
               ((bytes[offset + 1].toInt() and 0xFF) shl 16) or
               ((bytes[offset + 2].toInt() and 0xFF) shl 8) or
               (bytes[offset + 3].toInt() and 0xFF)
    }

    /**
     * Inverse of bytesToInt: 300 becomes 00 00 01 2C. A negative value keeps its two's-complement
     * bytes.
     */
    private fun intToBytes(value: Int): ByteArray {
        return byteArrayOf((value shr 24).toByte(), (value shr 16).toByte(), (value shr 8).toByte(), value.toByte())
    }

    private fun readMifareBalance(mifare: MifareClassic): Int {
        mifare.connect()
        try {
            // 依次尝试三组密钥认证 sector 0（KEY_DEFAULT / 应用目录 / NFC论坛）。
            val keys = listOf(
                MifareClassic.KEY_DEFAULT,
                MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY,
                MifareClassic.KEY_NFC_FORUM
            )
            var lastException: Exception? = null
            // A key that fails authentication moves the loop on to the next key. A key that throws
            // is recorded, and the loop continues. The first key that authenticates and reads
            // block 1 ends the loop with a result.
            for (key in keys) {
                try {
                    if (!mifare.authenticateSectorWithKeyA(0, key)) continue
                    val block = mifare.readBlock(1)
                    // The 16-byte block is trimmed of trailing NUL padding and whitespace. An
                    // empty block reads as 0.
                    val text = String(block).trimEnd('\u0000').trim()
                    if (text.isEmpty()) return 0
                    // Both "B50" and a bare "50" give 50, so blocks written by writeMifareBalance,
                    // which adds no prefix, parse the same way. Any other text gives 0.
                    return if (text.startsWith(BALANCE_PREFIX)) {
                        text.removePrefix(BALANCE_PREFIX).toIntOrNull() ?: 0
                    } else {
                        text.toIntOrNull() ?: 0
                    }
                } catch (e: Exception) {
                    lastException = e
                }
            }
            // Reached only when no key both authenticates and reads. The last recorded exception
            // is rethrown, if there is one.
            throw lastException ?: Exception("")
        } finally {
            try { mifare.close() } catch (_: Exception) {}
        }
    }

    private fun writeMifareBalance(mifare: MifareClassic, balance: Int) {
        mifare.connect()
        try {
            val keys = listOf(
                MifareClassic.KEY_DEFAULT,
                MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY,
                MifareClassic.KEY_NFC_FORUM
            )
            var lastException: Exception? = null
            for (key in keys) {
                try {
                    if (!mifare.authenticateSectorWithKeyA(0, key)) continue
                    // The decimal digits are padded with NULs to BLOCK_SIZE (16). An Int has at
                    // most 11 characters, so the digits always fit within one block.
                    val data = "$balance".padEnd(MifareClassic.BLOCK_SIZE, '\u0000')
                    mifare.writeBlock(1, data.toByteArray())
                    return
                } catch (e: Exception) {
                    lastException = e
                }
            }
            // As in readMifareBalance, this is reached only when every key fails to authenticate
            // or the write throws.
            throw lastException ?: Exception("")
        } finally {
            try { mifare.close() } catch (_: Exception) {}
        }
    }
}
