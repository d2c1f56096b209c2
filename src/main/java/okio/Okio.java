/*
 * Static entry points that wrap files, streams and sockets as a Sink or Source, and wrap a raw
 * Sink or Source in its buffered form. No method does work of its own: each forwards its arguments
 * unchanged to Okio__JvmOkioKt or Okio__OkioKt and returns that result. The class is abstract, so
 * it is reached through these statics rather than instantiated directly.
 */
package okio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class Okio {
   /**
    * Declares FileNotFoundException, while sink(File, boolean) declares no checked exception.
    */
   public static final Sink appendingSink(File file) throws FileNotFoundException {
      return Okio__JvmOkioKt.appendingSink(file);
   }

   public static final Sink blackhole() {
      return Okio__OkioKt.blackhole();
   }

   public static final BufferedSink buffer(Sink sink) {
      return Okio__OkioKt.buffer(sink);
   }

   public static final BufferedSource buffer(Source source) {
      return Okio__OkioKt.buffer(source);
   }

   public static final boolean isAndroidGetsocketnameError(AssertionError error) {
      return Okio__JvmOkioKt.isAndroidGetsocketnameError(error);
   }

   public static final Sink sink(File file, boolean append) {
      return Okio__JvmOkioKt.sink(file, append);
   }

   public static final Sink sink(OutputStream out) {
      return Okio__JvmOkioKt.sink(out);
   }

   public static final Sink sink(Socket socket) throws IOException {
      return Okio__JvmOkioKt.sink(socket);
   }

   /**
    * mask and marker pass straight through; their meaning is settled inside
    * Okio__JvmOkioKt.sink$default.
    */
   public static Sink sink$default(File file, boolean append, int mask, Object marker) {
      return Okio__JvmOkioKt.sink$default(file, append, mask, marker);
   }

   public static final Source source(File file) {
      return Okio__JvmOkioKt.source(file);
   }

   public static final Source source(InputStream input) {
      return Okio__JvmOkioKt.source(input);
   }

   public static final Source source(Socket socket) throws IOException {
      return Okio__JvmOkioKt.source(socket);
   }
}
