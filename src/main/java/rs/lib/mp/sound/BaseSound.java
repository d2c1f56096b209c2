/*
 * Abstract base for sounds, built on Task2, adding no members.
 */
package rs.lib.mp.sound;

import rs.core.task.Task2;

abstract public class BaseSound extends Task2 {
}
