/*
 * Declares the comment service calls as a Retrofit interface. Each method POSTs a string body to a
 * path relative to the client's base URL and sends the given origin as the Origin header. It
 * returns a Call whose response body is read as a String, and nothing is sent until the caller
 * runs that Call with execute or enqueue. DefaultImpls lets callers omit the origin by passing a
 * mask; it then builds the origin from AppBuild's domain before forwarding to the matching
 * interface method.
 */
package yo.landcape.ui.mp.comments.server;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

import yo.core.AppBuild;

public interface CommentsApi {
   /**
    * The path has no leading slash, so Retrofit resolves it against the base URL and keeps any
    * path the base URL already ends in with a slash.
    */
   @POST("commenter/blockedCommenters")
   Call<String> blockedCommenters(@Header("Origin") String origin, @Body String body);

   @POST("commenter/self")
   Call<String> self(@Header("Origin") String origin, @Body String body);

   /**
    * Body and reply are plain Strings here, so this interface imposes no JSON shape on either.
    */
   @POST("comment/new")
   Call<String> newComment(@Header("Origin") String origin, @Body String body);

   @POST("comment/context")
   Call<String> context(@Header("Origin") String origin, @Body String body);

   @POST("comment/subtreelist")
   Call<String> subTreeCommentList(@Header("Origin") String origin, @Body String body);

   @POST("commenter/block")
   Call<String> blockCommenter(@Header("Origin") String origin, @Body String body);

   @POST("commenter/unblock")
   Call<String> unblockCommenter(@Header("Origin") String origin, @Body String body);

   @POST("comment/delete")
   Call<String> deleteComment(@Header("Origin") String origin, @Body String body);

   // Default-argument helpers: bit 0 of the mask replaces the origin with the landscape host.
   abstract class DefaultImpls {
      /**
       * Each static helper mirrors one interface method with two extra arguments: a mask whose bit
       * 0 means the origin was omitted, and a marker. With mask 1 the origin passed in is ignored,
       * even a non-null one. With mask 0 or 2 the origin is forwarded unchanged, null included.
       * The body is never defaulted.
       */
      public static Call blockedCommenters$default(CommentsApi api, String origin, String body, int mask, Object marker) {
         // A non-null marker throws before any Call is built, so callers must pass null.
         if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: blockedCommenters");
         } else {
            if ((mask & 1) != 0) {
               StringBuilder builder = new StringBuilder();
               // The default origin is rebuilt from AppBuild.getDomain() on every call rather than
               // cached here.
               builder.append("http://landscape.");
               builder.append(AppBuild.getDomain());
               origin = builder.toString();
            }

            // The helper returns the raw Call type, so its String response type is lost to callers
            // and must be cast back.
            return api.blockedCommenters(origin, body);
         }
      }

      public static Call self$default(CommentsApi api, String origin, String body, int mask, Object marker) {
         if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: self");
         } else {
            if ((mask & 1) != 0) {
               StringBuilder builder = new StringBuilder();
               builder.append("http://landscape.");
               builder.append(AppBuild.getDomain());
               origin = builder.toString();
            }

            return api.self(origin, body);
         }
      }

      /**
       * Follows the same pattern as the helpers above; only the target method and the name in the
       * exception message differ.
       */
      public static Call newComment$default(CommentsApi api, String origin, String body, int mask, Object marker) {
         if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: newComment");
         } else {
            if ((mask & 1) != 0) {
               StringBuilder builder = new StringBuilder();
               builder.append("http://landscape.");
               builder.append(AppBuild.getDomain());
               origin = builder.toString();
            }

            return api.newComment(origin, body);
         }
      }

      public static Call context$default(CommentsApi api, String origin, String body, int mask, Object marker) {
         if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: context");
         } else {
            if ((mask & 1) != 0) {
               StringBuilder builder = new StringBuilder();
               builder.append("http://landscape.");
               builder.append(AppBuild.getDomain());
               origin = builder.toString();
            }

            return api.context(origin, body);
         }
      }

      public static Call subTreeCommentList$default(CommentsApi api, String origin, String body, int mask, Object marker) {
         if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: subTreeCommentList");
         } else {
            if ((mask & 1) != 0) {
               StringBuilder builder = new StringBuilder();
               builder.append("http://landscape.");
               builder.append(AppBuild.getDomain());
               origin = builder.toString();
            }

            return api.subTreeCommentList(origin, body);
         }
      }

      public static Call blockCommenter$default(CommentsApi api, String origin, String body, int mask, Object marker) {
         if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: blockCommenter");
         } else {
            if ((mask & 1) != 0) {
               StringBuilder builder = new StringBuilder();
               builder.append("http://landscape.");
               builder.append(AppBuild.getDomain());
               origin = builder.toString();
            }

            return api.blockCommenter(origin, body);
         }
      }

      public static Call unblockCommenter$default(CommentsApi api, String origin, String body, int mask, Object marker) {
         if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unblockCommenter");
         } else {
            if ((mask & 1) != 0) {
               StringBuilder builder = new StringBuilder();
               builder.append("http://landscape.");
               builder.append(AppBuild.getDomain());
               origin = builder.toString();
            }

            return api.unblockCommenter(origin, body);
         }
      }

      public static Call deleteComment$default(CommentsApi api, String origin, String body, int mask, Object marker) {
         if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: deleteComment");
         } else {
            if ((mask & 1) != 0) {
               StringBuilder builder = new StringBuilder();
               builder.append("http://landscape.");
               builder.append(AppBuild.getDomain());
               origin = builder.toString();
            }

            return api.deleteComment(origin, body);
         }
      }
   }
}
