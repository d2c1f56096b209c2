/*
 * Every factory here passes the caller's flags through withMutability and then calls
 * PendingIntent.getActivity or getBroadcast. create, createActivity, createActivityPendingIntent
 * and activity only call getActivity, and broadcast only calls getBroadcast, so these aliases
 * behave the same as the method they call. The class keeps no state.
 */
package rs.lib.android.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Pending intents with the mutability flag that Android 12 and later require: immutable unless
 * the caller's flags ask for mutable.
 */
public final class PendingIntents {
    private PendingIntents() {
    }

    private static int withMutability(int flags) {
        // FLAG_IMMUTABLE is added only when FLAG_MUTABLE is absent, and all other bits pass
        // through. Example: FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE,
        // while FLAG_MUTABLE | FLAG_UPDATE_CURRENT comes back unchanged.
        return (flags & PendingIntent.FLAG_MUTABLE) != 0 ? flags : flags | PendingIntent.FLAG_IMMUTABLE;
    }

    public static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getActivity(context, requestCode, intent, withMutability(flags));
    }

    public static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getBroadcast(context, requestCode, intent, withMutability(flags));
    }

    public static PendingIntent create(Context context, int requestCode, Intent intent, int flags) {
        return getActivity(context, requestCode, intent, flags);
    }

    public static PendingIntent createActivity(Context context, int requestCode, Intent intent, int flags) {
        return getActivity(context, requestCode, intent, flags);
    }

    public static PendingIntent createActivityPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        return getActivity(context, requestCode, intent, flags);
    }

    public static PendingIntent activity(Context context, int requestCode, Intent intent, int flags) {
        return getActivity(context, requestCode, intent, flags);
    }

    public static PendingIntent broadcast(Context context, int requestCode, Intent intent, int flags) {
        return getBroadcast(context, requestCode, intent, flags);
    }
}
