/*
 * A Sink that is also a WritableByteChannel, adding typed writes of bytes, integers, UTF-8 text
 * and decimal or hexadecimal numbers. The write and emit methods return BufferedSink, so calls can
 * be chained, and buffer() exposes the underlying Buffer.
 */
package okio;

import java.io.OutputStream;
import java.nio.channels.WritableByteChannel;

public interface BufferedSink extends Sink, WritableByteChannel {
   long writeAll(Source source);

   BufferedSink writeDecimalLong(long value);

   @Override
   void flush();

   BufferedSink writeHexadecimalUnsignedLong(long value);

   Buffer buffer();

   BufferedSink write(ByteString byteString);

   BufferedSink emit();

   BufferedSink emitCompleteSegments();

   OutputStream outputStream();

   BufferedSink write(byte[] source);

   BufferedSink write(byte[] source, int offset, int byteCount);

   BufferedSink writeByte(int value);

   BufferedSink writeInt(int value);

   BufferedSink writeShort(int value);

   BufferedSink writeUtf8(String string);
}
