/*
 * An abstract consumer of a raw byte array; subclasses supply process.
 */
package rs.core.net;

public abstract class DataProcessor {
   public abstract void process(byte[] data);
}
