/*
 * Reads into a given Buffer by byteCount, has a Timeout, and its close keeps IOException.
 */
package okio;

import java.io.Closeable;
import java.io.IOException;

public interface Source extends Closeable {
   @Override
   void close() throws IOException;

   long read(Buffer sink, long byteCount);

   Timeout timeout();
}
