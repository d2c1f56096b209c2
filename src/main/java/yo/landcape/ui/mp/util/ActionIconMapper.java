/*
 * Maps a single action flag to the drawable id of its icon. The icons come from this module's
 * DrawableIds, the shared yo.os resources and a library R class. The input must be exactly one of
 * the nine handled values; a combined value such as 17 (1 | 16) throws IllegalArgumentException.
 */
package yo.landcape.ui.mp.util;

import yo.landcape.ui.mp.DrawableIds;
import yo.lib.mp.model.mp.R;

public abstract class ActionIconMapper {
   public static final int getActionResource(int actionId) {
      return mapActionId(actionId);
   }

   private static final int mapActionId(int actionId) {
      if (actionId != 1) {
         if (actionId != 2) {
            // 16 and 4096 are the flags MenuActions returns, so toActionFlags output can be passed
            // here directly.
            if (actionId != 16) {
               if (actionId != 256) {
                  if (actionId != 4096) {
                     // 65536 maps to drawable_7f08013a, not to DrawableIds.ic_action_65536, so
                     // editing that field does not change this icon.
                     if (actionId != 65536) {
                        if (actionId != 1048576) {
                           if (actionId != 16777216) {
                              if (actionId != 268435456) {
                                 throw new IllegalArgumentException("Unknown action id");
                              } else {
                                 return DrawableIds.drawable_7f0801a8;
                              }
                           } else {
                              return DrawableIds.drawable_7f080147;
                           }
                        } else {
                           return DrawableIds.drawable_7f08013f;
                        }
                     } else {
                        return DrawableIds.drawable_7f08013a;
                     }
                  } else {
                     return yo.os.resources.DrawableIds.ic_edit_white_24dp;
                  }
               } else {
                  return DrawableIds.drawable_7f080139;
               }
            } else {
               return R.drawable.ic_share_grey600_24dp;
            }
         } else {
            return yo.os.resources.DrawableIds.iconForAction2;
         }
      } else {
         return DrawableIds.drawable_7f080148;
      }
   }
}
