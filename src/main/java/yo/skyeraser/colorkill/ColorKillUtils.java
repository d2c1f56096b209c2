package yo.skyeraser.colorkill;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import yo.skyeraser.mp.core.PhotoData;
import yo.skyeraser.utils.BitmapUtils;

/**
 * Groups together static matrix transformation methods.
 */
public abstract class ColorKillUtils {
    /**
     * Helper method for rotating an image together with its corresponding mask. Only rotations
     * of 90, 180 and 270 degrees get a translation back into the visible area.
     *
     * @param rotation
     *            angle in degrees
     * @param photoBitmap
     *            image to be rotated
     * @param maskBitmap
     *            mask whose area is cut out of the rotated image, may be null; scaled to the
     *            photo width if its width differs from {@code photoBitmap}.
     * @return rotated image with the masked area erased
     */
    public static Bitmap rotateWithMask(int rotation, Bitmap photoBitmap, Bitmap maskBitmap) {
        int width = photoBitmap.getWidth();
        int height = photoBitmap.getHeight();

        int newWidth;
        int newHeight;

        // Integer division: 90 and 270 swap the dimensions. Negative multiples do too (-90/90 =
        // -1, and -1 % 2 is -1, not 0). Angles below 90, such as 45, keep them.
        if ((rotation / 90) % 2 == 0) {
            // 0 or 180 degrees
            newWidth = width;
            newHeight = height;
        }
        else {
            // 90 or 270 degrees
            newWidth = height;
            newHeight = width;
        }

        Bitmap resultBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        resultBitmap.eraseColor(Color.TRANSPARENT);

        Canvas canvas = new Canvas(resultBitmap);
        Matrix matrix = new Matrix();
        // Uses the source dimensions, because the translation undoes the rotation of the source.
        // Example: 400x300 rotated 90 maps x into [-300, 0]; shifting by the height, 300, brings
        // it into the 300x400 result.
        applyRotation(matrix, rotation, photoBitmap.getWidth(), photoBitmap.getHeight());
        canvas.concat(matrix);
        canvas.drawBitmap(photoBitmap, 0, 0, null);

        // Without a mask, the result is just the rotated photo.
        if (maskBitmap == null) {
            return resultBitmap;
        }

        Paint paint = new Paint();
        // DST_OUT erases the result wherever the mask is opaque.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        // The canvas still carries the rotation, so the mask is rotated like the photo. This
        // matrix only adds scaling.
        matrix = new Matrix();

        if (maskBitmap.getWidth() != photoBitmap.getWidth()) {
            // The mask is drawn in the photo's own (unrotated) coordinates: scaled to its width.
            float scale = width / (float) maskBitmap.getWidth();
            matrix.setScale(scale, scale);
        }
        canvas.drawBitmap(maskBitmap, matrix, paint);

        return resultBitmap;
    }

    /**
     * Creates a rotated preview of the photo with the mask drawn over it as a tinted overlay.
     *
     * @param photoData
     *            photo to create the preview for
     * @param previewWidth
     *            preview width
     * @return preview
     */
    public static Bitmap createTintedPreview(PhotoData photoData, int previewWidth) {
        // preview for the image size and rotation
        int docWidth = photoData.photo.getWidth();
        int docHeight = photoData.photo.getHeight();
        int docRotation = (int) photoData.landscapeInfo.getManifest().getDefaultView().getRotation();
        // For 90 or 270 the preview's aspect follows the rotated document.
        if ((docRotation / 90) % 2 != 0) {
            docWidth = photoData.photo.getHeight();
            docHeight = photoData.photo.getWidth();
        }

        // Example: previewWidth 200 on a 400x300 document gives previewHeight 150.
        int previewHeight = (int) ((previewWidth / (float) docWidth) * docHeight);
        Rect previewRect = new Rect(0, 0, previewWidth, previewHeight);

        Matrix matrix = new Matrix();
        BitmapUtils.setupMatrix(photoData.photo.getWidth(),
                photoData.photo.getHeight(), previewRect, matrix,
                photoData.landscapeInfo.getManifest().getDefaultView().getRotation());

        Bitmap result = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.setMatrix(matrix);
        canvas.drawBitmap(photoData.photo, 0, 0, null);

        // add mask preview
        Bitmap maskPreview = Bitmap.createBitmap(previewWidth, previewHeight,
                Bitmap.Config.ARGB_8888);
        canvas.setBitmap(maskPreview);
        canvas.setMatrix(matrix); // apparently, the canvas matrix is reset when the bitmap
        // is swapped

        Matrix maskMatrix = new Matrix();

        // Brings the mask to photo coordinates before the shared canvas matrix applies. A 200-wide
        // mask on an 800-wide photo gets scale 4. maskBitmap must not be null here.
        if (photoData.photo.getWidth() != photoData.mask.getWidth()) {
            float scale = photoData.photo.getWidth() / (float) photoData.mask
                    .getWidth();
            maskMatrix.setScale(scale, scale);
        }
        canvas.drawBitmap(photoData.mask, maskMatrix, null);
        Paint paint = new Paint();
        // SRC_IN paints the fixed color only where the mask has alpha and keeps that alpha.
        paint.setColorFilter(new PorterDuffColorFilter(0xff84c2ff, PorterDuff.Mode.SRC_IN));
        new Canvas(maskPreview).drawBitmap(maskPreview, 0, 0, paint);

        // now draw mask preview on top of original preview
        canvas = new Canvas(result);
        paint = new Paint();
        // 180 of 255, about 70% opacity, so the photo still shows through the tint.
        paint.setAlpha(180);
        canvas.drawBitmap(maskPreview, 0, 0, paint);
        // Freed right after the last draw. maskPreview must not be used after this.
        maskPreview.recycle();
        return result;
    }

    /**
     * Computes the largest scaling at which the whole (filtered) picture fits into the drawing
     * area while keeping aspect ratio.
     *
     * @return the scaling
     */
    public static float computeFitScale(float drawingAreaWidth, float drawingAreaHeight,
            float filteredImageWidth, float filteredImageHeight) {
        // The smaller ratio keeps both sides inside the area. Example: a 1000x500 area and a
        // 2000x2000 image give min(0.25, 0.5) = 0.25. A zero image dimension yields infinity or
        // NaN.
        return Math.min(drawingAreaHeight / filteredImageHeight,
                drawingAreaWidth / filteredImageWidth);
    }

    /**
     * Applies a rotation to the passed matrix for the passed parameters.
     *
     * @param matrix
     *            matrix to apply rotation to
     * @param rotation
     *            rotation degrees
     * @param bitmapWidth
     *            bitmap width for which the matrix is being computed
     * @param bitmapHeight
     *            bitmap height for which the matrix is being computed
     */
    public static void applyRotation(Matrix matrix, int rotation, float bitmapWidth, float bitmapHeight) {
        // Rotation is about the origin. Only 90, 180 and 270 are shifted back into positive
        // coordinates, so 360, -90 or odd angles leave content partly off-canvas.
        matrix.postRotate(rotation);
        if (rotation == 90)
            matrix.postTranslate(bitmapHeight, 0);
        else if (rotation == 180)
            matrix.postTranslate(bitmapWidth, bitmapHeight);
        else if (rotation == 270)
            matrix.postTranslate(0, bitmapWidth);
    }
}
