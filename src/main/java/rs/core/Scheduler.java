/*
 * An abstract target that accepts Actions through post and reports isActive.
 */
package rs.core;

public abstract class Scheduler {
   public abstract boolean isActive();

   public abstract void post(Action action);
}
