/*
 * Exposes a comments-enabled flag copied once from CoreConfig.enabled at class initialization;
 * later changes there are not seen.
 */
package yo.landcape.ui.panel.comments;

import rs.core.CoreConfig;

public final class CommentsConfig {
   public static final CommentsConfig INSTANCE = new CommentsConfig();
   public static final boolean enabled;

   static {
      enabled = CoreConfig.enabled;
   }

   private CommentsConfig() {
   }
}
