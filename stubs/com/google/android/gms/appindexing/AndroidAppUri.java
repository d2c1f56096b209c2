// Stand-in for Firebase App Indexing's AndroidAppUri (not the library): reads the package name out
// of an android-app://<package>[/<scheme>/<host>/<path>] referrer.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class AndroidAppUri {
    private final String packageName;

    private AndroidAppUri(String packageName) {
        this.packageName = packageName;
    }

    /** Throws IllegalArgumentException for another scheme or a missing package name. */
    public static AndroidAppUri newAndroidAppUri(Uri uri) {
        if (!"android-app".equals(uri.getScheme())) {
            throw new IllegalArgumentException("android-app scheme is required: " + uri);
        }
        String packageName = uri.getHost();
        if (packageName == null || packageName.isEmpty()) {
            throw new IllegalArgumentException("Package name is empty: " + uri);
        }
        return new AndroidAppUri(packageName);
    }

    public String getPackageName() {
        return packageName;
    }
}
