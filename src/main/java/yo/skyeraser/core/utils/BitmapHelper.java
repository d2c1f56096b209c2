/*
 * Creates, decodes, compresses and recycles bitmaps while keeping one process-wide counter, which
 * rises on each allocation or decode and falls on each recycle through this class. Each change to
 * the counter is logged. Bitmaps recycled directly, not through recycle here, are never counted
 * down.
 */
package yo.skyeraser.core.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import yo.skyeraser.mp.util.Logger;

public abstract class BitmapHelper {

    private static final String TAG = "BitmapAllocationHelper";

    private static volatile int allocationCount = 0;

    /**
     * Encodes to PNG in memory and returns the bytes, logging the elapsed time; PNG is lossless,
     * so the quality value 100 is ignored.
     */
    public static byte[] compressToPng(Bitmap bitmap) {
        Logger.info(TAG, "compress: compressing ...");
        long t = System.currentTimeMillis();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] bytes = stream.toByteArray();

        long dt = System.currentTimeMillis() - t;
        Logger.info(TAG, "compress: compressing finished in %d ms", dt);
        return bytes;
    }

    /**
     * Allocates a transparent ARGB_8888 bitmap and counts the allocation
     * @param width bitmap width
     * @param height bitmap height
     * @return newly created bitmap
     */
    public static Bitmap allocate(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0);

        countAllocation();

        return bitmap;
    }

    /**
     * Allocates a transparent ARGB_8888 bitmap of the same size as the template
     * and counts the allocation
     * @param src the bitmap to be used as a template
     * @return newly created bitmap
     */
    public static Bitmap allocateLike(Bitmap src) {
        // Only the size comes from src; the config is ARGB_8888 whatever the template's config is.
        Bitmap bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0);

        countAllocation();

        return bitmap;
    }

    public static Bitmap decode(byte[] bytes) {
        Logger.info(TAG, "decode: started");
        long t = System.currentTimeMillis();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inMutable asks for a bitmap whose pixels can be changed, for example by drawing on it
        // through a Canvas.
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        long dt = System.currentTimeMillis() - t;
        Logger.info(TAG, "decode: finished in %d ms", dt);

        countDecode();

        return bitmap;
    }

    private static void countAllocation() {
        allocationCount++;
        Logger.debug(TAG, "allocation: counter %d", allocationCount);
    }

    /**
     * Decodes share the allocation counter, so recycle balances them just as it balances
     * allocations.
     */
    private static void countDecode() {
        allocationCount++;
        Logger.debug(TAG, "allocation: (decode) counter %d", allocationCount);
    }

    private static void countRecycle() {
        allocationCount--;
        Logger.debug(TAG, "recycle: counter %d", allocationCount);
    }

    /**
     * Null is ignored and leaves the counter alone; otherwise the bitmap is recycled and the
     * counter drops by one.
     */
    public static void recycle(Bitmap bitmap) {
        if (bitmap == null) return;

        bitmap.recycle();
        countRecycle();
    }

    /**
     * Sets the counter back to zero without touching any bitmap.
     */
    public static void resetCounter() {
        allocationCount = 0;
    }
}
