/*
 * Tracks one static offline flag and notifies listeners through the changes FunctionSignal.
 */
package rs.core.net;

import rs.core.event.FunctionSignal;

public final class NetworkState {
   private static boolean offline;
   public static final NetworkState instance;
   private static FunctionSignal changes;

   static {
      instance = new NetworkState();
      changes = new FunctionSignal<>(false);
   }

   private NetworkState() {
   }

   public static final boolean isOffline() {
      return offline;
   }

   public static final void setOffline(boolean offline) {
      // Setting the same value again returns early, so changes fires only on a real transition,
      // with null as its value.
      if (NetworkState.offline == offline) {
         return;
      }

      NetworkState.offline = offline;
      changes.fire(null);
   }

   public final FunctionSignal getChanges() {
      return changes;
   }
}
