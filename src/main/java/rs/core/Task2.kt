package rs.core

/**
 * A callback with no arguments or result, handed to a thread host or scheduler to run.
 */
fun interface Task2 : Action
