/*
 * A Source that is also a ReadableByteChannel, adding typed reads of bytes, byte arrays, integers
 * in plain and Le forms, decimal and hexadecimal numbers, strings and lines. request and exhausted
 * answer with a boolean. skip, both readFully overloads and several fixed-width reads declare
 * EOFException for input that runs short; require declares no checked exception.
 */
package okio;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

public interface BufferedSource extends Source, ReadableByteChannel {
   boolean request(long byteCount);

   String readUtf8Line();

   byte[] readByteArray(long byteCount);

   short readShortLe() throws EOFException;

   long readDecimalLong() throws EOFException;

   void require(long byteCount);

   String readUtf8(long byteCount);

   ByteString readByteString(long byteCount);

   byte[] readByteArray();

   boolean exhausted();

   long readHexadecimalUnsignedLong() throws EOFException;

   String readString(Charset charset);

   void readFully(Buffer sink, long byteCount) throws EOFException;

   ByteString readByteString();

   String readUtf8LineStrict(long limit);

   int readIntLe();

   Buffer buffer();

   BufferedSource peek();

   byte readByte();

   void readFully(byte[] sink) throws EOFException;

   int readInt();

   long readLong() throws EOFException;

   short readShort() throws EOFException;

   long readAll(Sink sink);

   void skip(long byteCount) throws EOFException;

   long readLongLe() throws EOFException;

   InputStream inputStream();

   int select(Options options);

   boolean rangeEquals(long offset, ByteString bytes);
}
