package app.compress

import java.io.Closeable
import java.util.zip.Deflater
import okio.Buffer
import okio.ByteString
import okio.DeflaterSink

/**
 * Compresses an outgoing message.
 */
class MessageDeflater(
  private val noContextTakeover: Boolean,
) : Closeable {
  private val deflatedBytes = Buffer()

  /**
   * Raw deflate: no zlib header or checksum.
   */
  private val deflater = Deflater(Deflater.DEFAULT_COMPRESSION, true)

  private val deflaterSink = DeflaterSink(deflatedBytes, deflater)

  fun deflate(messageBuffer: Buffer) {
    // The final write drains this buffer, so it is empty between calls.
    require(deflatedBytes.size == 0L)

    if (noContextTakeover) {
      // Resets history so each message compresses independently.
      deflater.reset()
    }

    deflaterSink.write(messageBuffer, messageBuffer.size)
    deflaterSink.flush()

    // If the flushed output ends with the 4-byte trailer, strip those 4 bytes off the end.
    if (endsWith(deflatedBytes, DeflateTrailer.bytes)) {
      val newSize = deflatedBytes.size - 4
      deflatedBytes.readAndWriteUnsafe().use {
        // Reduces the buffer back down to the new size.
        it.resizeBuffer(newSize)
      }
    } else {
      // Otherwise append a single zero byte.
      deflatedBytes.writeByte(0)
    }

    // The sink consumed messageBuffer, leaving it to receive only the compressed bytes.
    messageBuffer.write(deflatedBytes, deflatedBytes.size)
  }

  /**
   * Returns true if the buffer ends with the specified `suffix`.
   */
  private fun endsWith(
    buffer: Buffer,
    suffix: ByteString,
  ): Boolean {
    return buffer.rangeEquals(buffer.size - suffix.size, suffix)
  }

  override fun close() {
    deflaterSink.close()
  }
}
