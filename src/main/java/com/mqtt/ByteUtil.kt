package com.mqtt

object ByteUtil {
    /** Two upper-case hex digits a byte, no separator. */
    fun byte2HexString(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it) }
}
