/*
 * Declares image operations on byte arrays, several of which take or fill an int[] named info or
 * outInfo beside the bytes. Callers reach an implementation through MpEngine.getImageApi.
 */
package rs.lib.mp;

public interface ImageApi {
    void blend(byte[] target, byte[] source, int[] info, int mode);

    void copyChannel(byte[] target, byte[] source, int targetChannel, int sourceChannel, int pixelCount);

    void gaussianBlur(byte[] pixels, int[] info, int radius, int passes);

    boolean getBasicInfo(byte[] data, int[] outInfo);

    void invert(byte[] pixels);

    byte[] loadFromMemory(byte[] data, int length, int[] outInfo);

    byte[] resize(byte[] pixels, int[] info, int width, int height, int channels, boolean smooth);

    void setTransparentColor(byte[] pixels, int pixelCount, long color);
}
