/*
 * Paints the editor background: four filled border strips in the TextIds.text1 color, plus a
 * cached, aspect-preserving copy of the photo drawn inside them. The constructor first renders the
 * cache from the editor's canvas size. It then lays the strips out from the drawable bounds, so
 * the bounds must be set before that step. getOffset reports the space the scaled photo leaves
 * free, and recycle releases both bitmaps, including the one passed in.
 */
package yo.skyeraser.core.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import rs.lib.mp.pixi.PixiSize;
import rs.lib.util.ScreenUtils;
import yo.os.resources.TextIds;

/**
 * Фон холста
 */
public class BorderDrawable extends Drawable {

    private final Paint paint;
    private final int borderSize;
    private final int bottomInset;
    private final Rect leftRect;
    private final Rect topRect;
    private final Rect rightRect;
    private final Rect bottomRect;
    private final boolean isTablet;
    private final Editor editor;
    private final int mode;
    private final Bitmap sourceBitmap;
    /**
     * Target area of the cached image, from 0,0 to the inner width and height; getOffset reuses it
     * to measure the gap below the photo.
     */
    private final RectF contentRect;
    private Bitmap cacheBitmap;
    private RectF sourceRect;
    private Canvas bitmapCanvas;
    /**
     * Density-scaled constant subtracted only in the phone branch of getOffset for mode 2.
     */
    private float extraOffset;
    /**
     * Source-to-content mapping computed once in createCache and later reused by getOffset to find
     * the photo's scaled size.
     */
    private Matrix matrix;

    /**
     * setBounds runs first because layoutRects reads getBounds; the rect values set below are
     * overwritten by layoutRects.
     */
    public BorderDrawable(Context context, Editor editor, int mode, Bitmap bitmap, Rect bounds) {
        int fillColor = ContextCompat.getColor(context, TextIds.text1);
        setBounds(bounds);
        isTablet = ScreenUtils.isTablet(context);
        paint = new Paint();
        paint.setColor(fillColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        borderSize = editor.getBorderSize();
        bottomInset = editor.getBottomInset();
        leftRect = new Rect(0, 0, borderSize, borderSize);
        topRect = new Rect(0, 0, borderSize, borderSize);
        rightRect = new Rect(borderSize, 0, borderSize, borderSize);
        bottomRect = new Rect(borderSize, 0, borderSize, borderSize);
        this.editor = editor;
        this.mode = mode;
        sourceBitmap = bitmap;
        sourceRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix = new Matrix();
        contentRect = new RectF();
        extraOffset = context.getResources().getDisplayMetrics().density * 54.85f;
        createCache();
        layoutRects();
    }

    /**
     * Splits the bounds into full-height left and right strips of borderSize width, a top strip
     * between them and a bottom strip of bottomInset height. For bounds 1080x1920, borderSize 20
     * and bottomInset 200: left spans x 0..20, right spans 1060..1080, top spans x 20..1060 with
     * height 20, and bottom spans x 20..1060, y 1720..1920.
     */
    private void layoutRects() {
        leftRect.left = 0;
        leftRect.top = 0;
        leftRect.right = borderSize;
        leftRect.bottom = getBounds().height();
        topRect.left = borderSize;
        topRect.top = 0;
        topRect.right = getBounds().width() - borderSize;
        topRect.bottom = borderSize;
        rightRect.left = getBounds().width() - borderSize;
        rightRect.top = 0;
        rightRect.bottom = getBounds().height();
        rightRect.right = getBounds().width();
        bottomRect.left = borderSize;
        bottomRect.top = getBounds().height() - bottomInset;
        bottomRect.right = getBounds().width() - borderSize;
        bottomRect.bottom = getBounds().height();
    }

    /**
     * Renders the source bitmap once into a cache bitmap sized to the area inside the borders.
     */
    private void createCache() {
        // The guard makes the render a one-time step; later calls keep the first cache.
        if (cacheBitmap != null) return;
        matrix.reset();
        contentRect.left = 0;
        contentRect.top = 0;
        PixiSize canvasSize = editor.getCanvasSize();
        contentRect.right = canvasSize.width - borderSize * 2;
        // Width loses both side borders, and height loses the top border and the bottom inset;
        // e.g. a 1080x1920 canvas gives 1040x1700.
        contentRect.bottom = canvasSize.height - borderSize - bottomInset;
        cacheBitmap = Bitmap.createBitmap((int) contentRect.width(), (int) contentRect.height(), Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(cacheBitmap);
        bitmapCanvas.drawColor(Color.TRANSPARENT);
        // START scales uniformly to fit and pins the image to the top left, so a 2000x1000 photo
        // in 1040x1700 becomes 1040x520, with empty space below it.
        matrix.setRectToRect(sourceRect, contentRect, Matrix.ScaleToFit.START);
        bitmapCanvas.setMatrix(matrix);
        bitmapCanvas.drawBitmap(sourceBitmap, 0, 0, null);
    }

    /**
     * The same inner area as the cache, in canvas coordinates: it starts at borderSize on both
     * axes and ends bottomInset above the canvas bottom.
     */
    public Rect getInnerRect() {
        PixiSize p = editor.getCanvasSize();
        return new Rect(borderSize, borderSize, (int) p.width - borderSize, (int) p.height - bottomInset);
    }

    public PixiSize getOffset() {
        PixiSize size = new PixiSize();
        // Tablets, and every mode other than 2, measure the mapped photo; with the 1040x520
        // example the height gap is 1700 - 520 = 1180.
        if (isTablet || mode != 2) {
            RectF rectF = new RectF(sourceRect);
            matrix.mapRect(rectF);
            size.height = contentRect.height() - rectF.height();
        } else {
            // Evaluates to bounds height minus borderSize minus bottomInset, then extraOffset is
            // taken off; the photo's size plays no part.
            float imageHeight = leftRect.height() - topRect.height() - bottomRect.height();
            size.height = imageHeight - extraOffset;
        }
        // Width is the bounds width minus both side strips.
        size.width = getBounds().width() - leftRect.width() - rightRect.width();
        return size;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(leftRect, paint);
        canvas.drawRect(topRect, paint);
        canvas.drawRect(rightRect, paint);
        canvas.drawRect(bottomRect, paint);
        // The cache is drawn at the inner top-left corner, matching getInnerRect, and after the
        // strips so it covers any overlap.
        canvas.drawBitmap(cacheBitmap, borderSize, borderSize, null);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    /**
     * Recycles the constructor's bitmap as well as the cache, so callers must not use that bitmap
     * afterwards; detaching the canvas drops its reference to the cache.
     */
    public void recycle() {
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
        }
        if (cacheBitmap != null) {
            cacheBitmap.recycle();
        }
        if (bitmapCanvas != null) {
            bitmapCanvas.setBitmap(null);
        }
    }
}
