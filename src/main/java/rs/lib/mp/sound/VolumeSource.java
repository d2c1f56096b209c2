/*
 * Supplies a volume as a float each time run() is called.
 */
package rs.lib.mp.sound;

public interface VolumeSource {
    float run();
}
