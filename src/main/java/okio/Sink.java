/*
 * A byte destination fed from a Buffer; close and flush redeclare Closeable and Flushable without
 * checked exceptions.
 */
package okio;

import java.io.Closeable;
import java.io.Flushable;

public interface Sink extends Closeable, Flushable {
   @Override
   void close();

   @Override
   void flush();

   Timeout timeout();

   void write(Buffer source, long byteCount);
}
