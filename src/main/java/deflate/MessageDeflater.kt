/*
 * Compresses one message in place with raw deflate (no zlib header). A single Deflater and staging
 * buffer are kept across calls, so a message can reuse earlier context unless noContextTakeover
 * resets it. compress drains the message into the deflater, flushes, adjusts the tail, then writes
 * the compressed bytes back into the same buffer.
 */
package deflate

import java.io.Closeable
import java.util.zip.Deflater
import okio.Buffer
import okio.ByteString
import okio.DeflaterSink

internal class MessageDeflater(
    private val noContextTakeover: Boolean
) : Closeable {

    private val deflatedBytes = Buffer()
    private val deflater = Deflater(Deflater.DEFAULT_COMPRESSION, true)
    private val deflaterSink = DeflaterSink(deflatedBytes, deflater)

    fun compress(messageBuffer: Buffer) {
        // The staging buffer must be empty on entry. The final write drains it fully, so each
        // completed call leaves it empty again.
        require(deflatedBytes.size == 0L)

        if (noContextTakeover) {
            deflater.reset()
        }

        // This write consumes all of messageBuffer, leaving it empty until the compressed bytes
        // are written back below.
        deflaterSink.write(messageBuffer, messageBuffer.size)
        deflaterSink.flush()

        if (deflatedBytes.endsWithTail(Surrogate.emptyDeflateBlock())) {
            // Drop the 4-byte tail of the empty deflate block.
            val newSize = deflatedBytes.size - 4
            deflatedBytes.readAndWriteUnsafe().use { cursor ->
                cursor.resizeBuffer(newSize)
            }
        } else {
            // Add a terminating byte.
            deflatedBytes.writeByte(0)
        }

        messageBuffer.write(deflatedBytes, deflatedBytes.size)
    }

    private fun Buffer.endsWithTail(tail: ByteString): Boolean {
        return rangeEquals(size - tail.size, tail)
    }

    override fun close() {
        deflaterSink.close()
    }
}
