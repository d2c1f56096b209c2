/*
 * Builds the location permission list for a permission request, reads the grant results back, and
 * checks current location access through PermissionHelper. The order of getRequiredPermissions
 * matters: isPermissionGranted reads grantResults by index, with fine location at 0 and, on SDK 31
 * and up, coarse location at 1.
 */
package rs.core.android;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

import rs.core.AppContext;
import rs.core.system.PermissionHelper;

public final class PermissionUtil {
   public static final PermissionUtil instance = new PermissionUtil();

   private PermissionUtil() {
   }

   public static final String[] getRequiredPermissions() {
      ArrayList permissions = new ArrayList();
      permissions.add("android.permission.ACCESS_FINE_LOCATION");
      int sdk = Build.VERSION.SDK_INT;
      if (sdk >= 31) {
         permissions.add("android.permission.ACCESS_COARSE_LOCATION");
      }

      // Only SDK 29 adds background location, and isPermissionGranted does not read its result at
      // index 1.
      if (sdk == 29) {
         permissions.add("android.permission.ACCESS_BACKGROUND_LOCATION");
      }

      return (String[])permissions.toArray(new String[0]);
   }

   public static final boolean isPermissionGranted(int[] grantResults) {
      if (grantResults == null) {
         return false;
      } else if (Build.VERSION.SDK_INT >= 31) {
         // 0 is PackageManager.PERMISSION_GRANTED. On SDK 31 and up either fine or coarse is
         // enough, so the array needs at least two entries there.
         return grantResults[0] == 0 || grantResults[1] == 0;
      } else {
         return grantResults[0] == 0;
      }
   }

   public final boolean hasLocationPermission() {
      Context context = AppContext.instance.getContext();
      if (Build.VERSION.SDK_INT >= 31) {
         return PermissionHelper.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION") || PermissionHelper.hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION");
      } else {
         return PermissionHelper.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION");
      }
   }
}
