/*
 * Reads GIF bytes block by block to get the screen size, frame count and loop count without
 * decoding pixels. parse walks the header, the global color table, then extension and image blocks
 * until the trailer. Its two bounds-checked readers make truncated or malformed input fail with
 * IllegalArgumentException.
 */
package com.pelronix.uikit

public data class GifInfo(
    val width: Int,
    val height: Int,
    val frames: Int,
    val decodedBytes: Long,
    val repeatCount: Int,
) {
    public companion object {
        public fun parse(bytes: ByteArray): GifInfo {
            // Accepts 14 bytes up to 20,971,520 bytes; anything else fails before parsing.
            require(bytes.size in 14..<20_971_521)
            require(String(bytes, 0, 6, Charsets.US_ASCII) in listOf("GIF87a", "GIF89a"))
            val width = readWord(bytes, 6)
            val height = readWord(bytes, 8)
            require(width > 0 && height > 0)
            // Skips the 6-byte signature and the 7-byte screen descriptor, plus a global color
            // table of 3 * 2^(n+1) bytes when bit 0x80 is set; for example, low bits 7 give 768
            // bytes and index 781.
            var index = 6 + 7 +
                if (readUnsignedByte(bytes, 10) and 0x80 != 0) {
                    3 * (1 shl ((readUnsignedByte(bytes, 10) and 0x07) + 1))
                } else {
                    0
                }
            var frames = 0
            var repeatCount = 0
            while (true) {
                val block = readUnsignedByte(bytes, index++)
                when (block) {
                    0x3B -> break
                    0x21 -> {
                        val extension = readUnsignedByte(bytes, index++)
                        // Matches only an application extension with an 11-byte identifier and a
                        // 3-byte sub-block starting with 1; the size check keeps reads up to index
                        // + 15 in range.
                        if (
                            extension == 0xFF &&
                            readUnsignedByte(bytes, index) == 11 &&
                            index + 16 < bytes.size &&
                            String(bytes, index + 1, 11, Charsets.US_ASCII) in listOf("NETSCAPE2.0", "ANIMEXTS1.0") &&
                            readUnsignedByte(bytes, index + 12) == 3 &&
                            readUnsignedByte(bytes, index + 13) == 1
                        ) {
                            repeatCount = readWord(bytes, index + 14)
                            // A stored loop count of 0 is returned as -1.
                            if (repeatCount == 0) {
                                repeatCount = -1
                            }
                        }
                        // index is on a sub-block length byte, so this skips every sub-block,
                        // including the one inspected above, through the zero terminator.
                        while (true) {
                            val rest = readUnsignedByte(bytes, index++)
                            if (rest == 0) break
                            index += rest
                            require(index <= bytes.size)
                        }
                    }
                    0x2C -> {
                        val right = readWord(bytes, index + 4)
                        val bottom = readWord(bytes, index + 6)
                        val fields = readUnsignedByte(bytes, index + 8)
                        // Each frame needs a positive size and must fit inside the screen from its
                        // left and top offsets.
                        require(right > 0 && bottom > 0 && readWord(bytes, index) + right <= width && readWord(bytes, index + 2) + bottom <= height)
                        frames += 1
                        require(frames <= 500) { "GIF 帧数超过 500" }
                        index += 9
                        if (fields and 0x80 != 0) {
                            index += 3 * (1 shl ((fields and 0x07) + 1))
                        }
                        index += 1
                        while (true) {
                            val rest = readUnsignedByte(bytes, index++)
                            if (rest == 0) break
                            index += rest
                            require(index <= bytes.size)
                        }
                    }
                    else -> throw IllegalArgumentException("GIF 数据不完整")
                }
            }
            require(frames > 0)
            // For example, 100x50 with 3 frames gives 100*50*4*4 = 80,000 decoded bytes.
            return GifInfo(width, height, frames, width.toLong() * height * 4L * (frames + 1), repeatCount)
        }

        private fun readUnsignedByte(bytes: ByteArray, index: Int): Int {
            require(index in bytes.indices)
            return bytes[index].toInt() and 0xFF
        }

        /**
         * Reads low byte first, so 0x2C 0x01 gives 300.
         */
        private fun readWord(bytes: ByteArray, index: Int): Int {
            return readUnsignedByte(bytes, index) or (readUnsignedByte(bytes, index + 1) shl 8)
        }
    }
}
