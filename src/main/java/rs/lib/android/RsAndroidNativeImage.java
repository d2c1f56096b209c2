/*
 * Binds ImageApi to native code, and every image operation here is a native method. The methods
 * work on raw byte buffers, with int arrays carrying image properties or outputs such as the basic
 * info.
 */
package rs.lib.android;

import rs.lib.mp.ImageApi;

public final class RsAndroidNativeImage implements ImageApi {
    @Override
    public native void gaussianBlur(byte[] buf, int[] props, int radius, int quality);
    @Override
    public native boolean getBasicInfo(byte[] buf, int[] out);
    @Override
    public native void blend(byte[] buf, byte[] subBuf, int[] props, int opacity);
    @Override
    public native void invert(byte[] buf);
    @Override
    public native void setTransparentColor(byte[] buf, int rgb, long value);
    @Override
    public native void copyChannel(byte[] buf, byte[] outbuf, int channelIndex, int count, int outChannelIndex);
    @Override
    public native byte[] loadFromMemory(byte[] buf, int len, int[] out);
    @Override
    public native byte[] resize(byte[] inBuf, int[] props, int width, int height, int algo, boolean asRgba);

    /**
     * Single shared instance. The private constructor below allows no other, and the class keeps
     * no fields besides this one.
     */
    static public final RsAndroidNativeImage instance = new RsAndroidNativeImage();

    private RsAndroidNativeImage() {
    }
}
