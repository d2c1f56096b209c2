/*
 * Declares a single factory method that yields a Task2.
 */
package rs.core.task;

public interface TaskBuilder {
    Task2 build();
}
