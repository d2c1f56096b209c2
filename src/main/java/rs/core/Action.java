/*
 * A unit of work with no arguments and no result, accepted by Scheduler.post.
 */
package rs.core;

public interface Action {
   void run();
}
