/*
 * Callbacks for completion, failure, and progress as done and total byte counts.
 */
package rs.core.net;

public interface NetCallback {
   void onComplete();

   void onError();

   void onProgress(long bytesDone, long bytesTotal);
}
