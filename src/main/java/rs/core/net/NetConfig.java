/*
 * Mutable static network settings: the connect, read and write timeouts default to 10000, and
 * totalBytes starts at 0.
 */
package rs.core.net;

public final class NetConfig {
   public static long totalBytes;
   public static final NetConfig instance;
   public static long connectTimeout;
   public static long readTimeout;
   public static long writeTimeout;

   static {
      instance = new NetConfig();
      connectTimeout = 10000L;
      readTimeout = 10000L;
      writeTimeout = 10000L;
   }

   private NetConfig() {
   }
}
