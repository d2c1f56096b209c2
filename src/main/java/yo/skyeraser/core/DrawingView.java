/*
 * Shows a photo with a semi-transparent mask layer and lets the user edit that mask by touch,
 * using red and blue pens and a color-kill selection run by ColorKillEditor. Rendering goes
 * through two off-screen bitmaps: editorCache holds resultMask with the color-kill mask drawn
 * beneath it, and drawCache holds the photo with editorCache on top at alpha 180; onDraw paints
 * drawCache through drawMatrix. Touches are mapped back to photo coordinates with
 * invertedDrawMatrix and fed to PathStore, whose finished paths come back through
 * onPathDrawingFinished. Each edit pushes an UndoRecord, and committed mask states are kept as PNG
 * bytes in resultMaskBytes and restored by decoding them. setPhotoRotation and setMaskRect should
 * precede setPhoto, since it reads both to fit the photo, and setPhoto allocates the bitmaps and
 * sets photoLoaded, which gates drawing and touch.
 */
package yo.skyeraser.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.ConditionVariable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Keep;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import rs.core.android.AndroidAssertKt;
import rs.core.service.CrashReporter;
import yo.os.resources.ColorIds;
import yo.skyeraser.colorkill.ColorKillUtils;
import yo.skyeraser.core.utils.BitmapHelper;
import yo.skyeraser.mp.util.Logger;

public class DrawingView extends View {
	private static final String TAG = "DrawingView";

	/**
	 * Density-independent pen width; scaleStrokeWidth converts it to photo pixels, so with density
	 * 2 it gives 100 at gesture scale 1 and 25 at scale 4, never below 1.
	 */
	private static final float PEN_STROKE_WIDTH_DP = 50;

	private final int backgroundColor;

	private PaintManager paintManager;

	@Keep
	public enum State {
		SIMPLE_EDIT,
		SELECT_SKY_PIXEL,
		PAINT_OVER_AREA,
		COLOR_ERASER,
	}

	@Keep
	public enum BrushType {
		YELLOW_PEN,
		RED_PEN,
		BLUE_PEN,
		SMART_ERASER
	}

	@Keep
	public enum UndoRecordType {
		YELLOW_MASK,
		MARKER_PATH,
		RED_MASK
	}

	/**
	 * Every call site checks for a null callback first, so leaving it unset is allowed.
	 */
	public interface ColorKillUiCallback {
		void onPathCommitted();
		void onUndoStarted();
		void onUndoStackEmpty();
		void onRedrawRequested();
		void onMaskAdded();
		void onMaskCleared();
		void onMaskRefreshed();
		void onColorKillApplied();
	}

	public interface EditEventListener {
		void onEditChanged();
	}

	private static class UndoRecord {
		public PathStore.PathRecord pathRecord;
		/**
		 * Holds colorKillGeneration at push time; it stays 0 when not set, which matches the
		 * generation until startColorKillPixel first increments it.
		 */
		int id;
		public String tag = "";
		UndoRecordType recordType;
		/**
		 * PNG of the committed mask as it was before this record's change; set by commitColorKill
		 * or later by saveCurrentRedBuffer, and null means an empty mask.
		 */
		byte[] maskBytes;

		@Override public String toString() {
			return super.toString() + String.format(Locale.US, ": type=%s, id=%d, tag=%s", recordType, id, tag);
		}
	}

	private Context context;
	private Paint clearPaint = new Paint();

	private Bitmap photo;

	private int photoWidth, photoHeight;
	private int paddingX;

	private int paddingY;

	/**
	 * Photo-sized composite of photo plus editorCache, the only bitmap onDraw paints.
	 */
	private Bitmap drawCache;
	/**
	 * Allocated lazily by buildDrawCache; holds resultMask with the color-kill mask beneath it,
	 * and also serves as scratch in renderRotated.
	 */
	private Bitmap editorCache;
	/**
	 * Keeps the unrotated photo size; cleared on each ACTION_DOWN pen stroke and reused by
	 * commitColorKill as an empty old mask.
	 */
	private Bitmap colorKillBuffer;
	private State state = State.SIMPLE_EDIT;

	private BrushType brushType;

	private GestureHandler gestureHandler;

	/**
	 * Committed mask in photo size; decoding replaces the bitmap, so resultCanvas must be rebound
	 * each time it changes.
	 */
	private Bitmap resultMask = null;
	private Canvas resultCanvas = null;

	private int photoRotation;
	private boolean photoLoaded = false;
	private boolean cacheDirty = false;
	private Canvas drawCanvas;
	private Canvas colorKillCanvas;
	private Paint photoPaint;
	private Paint maskPaint;
	private Paint skyPaint;
	private Paint maskXferPaint;

	private Paint editorPaint;
	private Canvas editorCanvas;
	private Canvas maskCanvas = new Canvas();

	/**
	 * PNG of the committed mask, or null for an empty one; initialResultMask keeps the value
	 * captured by setPhoto for resetChanges.
	 */
	private byte[] resultMaskBytes;
	private byte[] initialResultMask;

	private Paint drawCachePaint;
	/**
	 * Maps photo coordinates to view coordinates; every change re-inverts it so touch mapping
	 * stays in step.
	 */
	private Matrix drawMatrix = new Matrix(), invertedDrawMatrix = new Matrix();
	/**
	 * Holds UndoRecord items with the top at the end.
	 */
	private List undoStack = new LinkedList();

	/**
	 * Incremented by startColorKillPixel so the records of one color-kill session share an id that
	 * popColorKillUndoRecords can match.
	 */
	private int colorKillGeneration = 0;
	private ColorKillEditor colorKillEditor;
	private EditEventListener editEventListener;

	private ColorKillUiCallback colorKillUiCallback;

	private final PathStore pathStore = new PathStore(this);

	/**
	 * Stored and returned as is; nothing else in this class reads it.
	 */
	private int colorKillerMode = 2;
	/**
	 * Lets resetTouchState run once at the start of each multi-touch gesture; any non-gesture
	 * event re-arms it.
	 */
	private boolean gestureResetPending = true;

	/**
	 * Starts open; each block() then close() pair waits for the open state and closes it around
	 * reading or swapping resultMask, and open() releases it.
	 */
	private ConditionVariable cacheLock = new ConditionVariable(true);
	/**
	 * Insets subtracted from the view size when setPhoto fits the photo; centering still uses the
	 * whole view.
	 */
	private MaskRect maskRect = new MaskRect(0, 0, 0, 0);
	private boolean touchEnabled = true;
	/**
	 * Unrotated photo rectangle, mapped through drawMatrix by getPhotoScale.
	 */
	private RectF photoBounds;
	/**
	 * Set by undo and cleared by finishEdit after the posted undo work, so a second undo in
	 * between is refused.
	 */
	private boolean undoInProgress;

	private class MaskRect {
		int left, top, right, bottom;
		public MaskRect(int left, int top, int right, int bottom) {
			super();
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}
	}

	public DrawingView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * initPaints already calls setBrushType, which works because pathStore is set in its field
	 * initializer before this body runs.
	 */
	public DrawingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The light and dark values are fully opaque.
		backgroundColor = context.getResources().getBoolean(ColorIds.darkTheme) ? 0xff202124 : 0xffffffff;
		initPaints();

		// Path updates only rebind maskCanvas to the editor's current mask; finished paths are
		// routed by brush type in onPathDrawingFinished.
		pathStore.setListener(new PathStore.PathListener() {
			@Override public void onPathUpdated() {
				updateDrawCanvas();
			}

			@Override public void onPathFinished() {
				onPathDrawingFinished();
			}
		});

		colorKillEditor = new ColorKillEditor(this);
		colorKillEditor.setListener(new ColorKillEditor.Listener() {
			@Override
			public void onMaskReset() {
				if (colorKillUiCallback != null) {
					colorKillUiCallback.onMaskCleared();
				}
			}

			// The record uses the current generation, so undo reaches colorKillEditor.undo and
			// commitColorKill pops it with the rest of the session.
			@Override
			public void onMaskApplied() {
				UndoRecord record = new UndoRecord();
				record.recordType = UndoRecordType.YELLOW_MASK;
				record.id = colorKillGeneration;
				pushUndoRecord(record);
				buildDrawCache();
				invalidate();
				if (colorKillUiCallback != null) {
					colorKillUiCallback.onColorKillApplied();
				}
				if (colorKillUiCallback != null) {
					colorKillUiCallback.onMaskRefreshed();
				}
			}

			@Override
			public void onSaveRequested() {
				saveCurrentRedBuffer();
			}
		});
		paintManager = new PaintManager(this);
		gestureHandler = new GestureHandler(context);
		// Gesture matrices are post-concatenated, so pans and zooms apply in view space after the
		// fit transform from setPhoto.
		gestureHandler.postConcatListener = m -> postConcatDrawMatrix(m);
		gestureHandler.postConcatAltListener = m -> postConcatDrawMatrixAlt(m);
	}

	/**
	 * Runs posted after undoLastRecord, so the cache is rebuilt from the restored mask before
	 * undoInProgress clears.
	 */
	private void finishEdit() {
		buildDrawCache();
		undoInProgress = false;
		if (colorKillUiCallback != null) colorKillUiCallback.onRedrawRequested();
		invalidate();
	}

	private void postConcatDrawMatrix(Matrix m) {
		drawMatrix.postConcat(m);
		drawMatrix.invert(invertedDrawMatrix);
		invalidate();
	}

	private void postConcatDrawMatrixAlt(Matrix m) {
		drawMatrix.postConcat(m);
		drawMatrix.invert(invertedDrawMatrix);
		invalidate();
	}

	private void performUndo() {
		undoLastRecord();
	}

	/**
	 * Outside the editor, red paths stay in pathStore without an undo record and blue paths are
	 * drawn straight into resultMask. With the editor active, blue paths always count and red ones
	 * only if they touch the mask.
	 */
	private void onPathDrawingFinished() {
		Logger.log(TAG, "onPathDrawingFinished");

		if (brushType == BrushType.RED_PEN && !colorKillEditor.isActive()) {
			pathStore.endPath();
			if (colorKillUiCallback != null) {
				colorKillUiCallback.onPathCommitted();
			}
		}
		else if (brushType == BrushType.BLUE_PEN && !colorKillEditor.isActive()) {
			// Blue outside the editor: the record keeps the path, so drawUnsavedPaths can replay
			// it after a mask restore.
			PathStore.PathRecord pathRecord = pathStore.takePath();
			pathStore.endPath();
			UndoRecord record = new UndoRecord();
			record.recordType = UndoRecordType.MARKER_PATH;
			record.pathRecord = pathRecord;
			record.tag = "blue";
			pushUndoRecord(record);
			// Drawn into the committed mask at once; the PNG in resultMaskBytes is only refreshed
			// later by saveCurrentRedBuffer.
			resultCanvas.drawPath(pathRecord.path, pathRecord.paint);
		}
		else if (colorKillEditor.isActive()) {
			PathStore.PathRecord pathRecord = pathStore.takePath();
			boolean markerPath = brushType == BrushType.BLUE_PEN;
			boolean intersects = markerPath
					? true
					: pathIntersectsMask(pathRecord.path, pathRecord.paint, paddingX, paddingY);
			if (intersects) {
				// This record has no pathRecord, so drawUnsavedPaths stops at it and undo takes
				// the rebuild-from-pathStore branch.
				UndoRecord record = new UndoRecord();
				record.recordType = UndoRecordType.MARKER_PATH;
				record.id = colorKillGeneration;
				record.tag = markerPath ? "blue" : "red";
				pushUndoRecord(record);
				// Draws the stored paths onto the editor's mask, then draws that mask beneath
				// editorCache with DST_OVER so it does not cover resultMask pixels.
				pathStore.drawPaths(maskCanvas);
				editorCanvas.drawBitmap(colorKillEditor.getMask(), 0, 0, maskXferPaint);
				if (colorKillUiCallback != null) {
					colorKillUiCallback.onMaskAdded();
					// the red path is applied to the selection: the host counts the marking
					colorKillUiCallback.onColorKillApplied();
				}
			} else if (brushType == BrushType.RED_PEN) {
				// A red stroke that misses every set mask pixel is thrown away without an undo
				// record.
				Logger.log(TAG, "onPathDrawingFinished: skipping because path does NOT intersects with mask");
				pathStore.discardPath();
				if (colorKillUiCallback != null) {
					colorKillUiCallback.onPathCommitted();
				}
			}
		}
	}

	/**
	 * The editor may hand out a new mask bitmap, so maskCanvas is rebound before paths draw into
	 * it.
	 */
	private void updateDrawCanvas() {
		syncMaskBitmap();
	}

	/**
	 * Removes the run of records at the top whose id equals colorKillGeneration and stops at the
	 * first other id; with ids [1, 2, 2] and generation 2, two are removed and [1] remains.
	 */
	private void popColorKillUndoRecords() {
		Logger.log(TAG, "popColorKillUndoRecords: stack size %d", undoStack.size());
		if (undoStack.isEmpty()) {
			return;
		}
		UndoRecord rec = (UndoRecord) undoStack.get(undoStack.size() - 1);
		int count = 0;
		while (rec != null && rec.id == colorKillGeneration) {
			++count;
			undoStack.remove(undoStack.size() - 1);
			if (undoStack.isEmpty()) {
				rec = null;
			} else {
				rec = (UndoRecord) undoStack.get(undoStack.size() - 1);
			}
		}
		Logger.log(TAG, "popColorKillUndoRecords: popped %d records", count);
	}

	private void pushUndoRecord(UndoRecord record) {
		Logger.log(TAG, "pushUndoRecord: %s", record);
		undoStack.add(record);
	}

	public boolean isPenBrush() {
		return brushType == BrushType.BLUE_PEN || brushType == BrushType.RED_PEN;
	}

	public boolean hasColorKillMask() {
		return colorKillEditor.getMask() != null;
	}

	/**
	 * Clears touchEnabled and photoLoaded so onDraw and handleTouch return early; the photo bitmap
	 * is not recycled here, and colorKillEditor and paintManager become null.
	 */
	public void recycle() {
		Logger.log(TAG, "recycle");
		touchEnabled = false;
		if (colorKillEditor != null) {
			colorKillEditor.release();
			colorKillEditor = null;
		}

		BitmapHelper.recycle(editorCache);
		editorCache = null;

		if (editorCanvas != null) {
			editorCanvas.setBitmap(null);
			editorCanvas = null;
		}

		BitmapHelper.recycle(resultMask);
		resultMask = null;

		if (resultCanvas != null) {
			resultCanvas.setBitmap(null);
			resultCanvas = null;
		}

		if (paintManager != null) {
			paintManager.release();
			paintManager = null;
		}

		if (drawCache != null) {
			drawCanvas.setBitmap(null);
			BitmapHelper.recycle(drawCache);
			drawCache = null;
		}

		if (colorKillBuffer != null) {
			BitmapHelper.recycle(colorKillBuffer);
			colorKillCanvas.setBitmap(null);
			colorKillBuffer = null;
		}

		photoLoaded = false;
	}

	/**
	 * Brings the result mask back to the PNG captured by setPhoto, or to a cleared mask if none
	 * was given, and drops all undo history.
	 */
	public void resetChanges() {
		Logger.log(TAG, "resetChanges");
		// Decoding gives a new bitmap, so resultCanvas is rebound; without an initial mask the
		// current bitmap is just cleared in place.
		colorKillEditor.reset();
		pathStore.clear();
		undoStack.clear();
		resultMaskBytes = initialResultMask;
		if (initialResultMask != null) {
			BitmapHelper.recycle(resultMask);
			resultMask = BitmapHelper.decode(initialResultMask);
			resultCanvas.setBitmap(resultMask);
		} else {
			resultMask.eraseColor(0);
		}
	}

	public void startBluePainting() {
		setState(State.PAINT_OVER_AREA);
		setBrushType(BrushType.BLUE_PEN);
		buildDrawCache();
	}

	/**
	 * Leaves SELECT_SKY_PIXEL for PAINT_OVER_AREA; from any other state it only changes the brush
	 * and keeps the state.
	 */
	public void startRedPainting() {
		if (state == State.SELECT_SKY_PIXEL) {
			setState(State.PAINT_OVER_AREA);
			setBrushType(BrushType.RED_PEN);
			buildDrawCache();
			return;
		}
		setBrushType(BrushType.RED_PEN);
		buildDrawCache();
	}

	/**
	 * A new generation means later records belong to this session only, and the YELLOW_PEN brush
	 * sets SELECT_SKY_PIXEL.
	 */
	public void startColorKillPixel() {
		Logger.log(TAG, "startColorKillPixel");
		++colorKillGeneration;
		setBrushType(BrushType.YELLOW_PEN);
		buildDrawCache();
	}

	public void setMaskRect(int left, int top, int right, int bottom) {
		maskRect = new MaskRect(left, top, right, bottom);
	}

	/**
	 * Sizes come from getWidth and getHeight, so the view needs its layout already. Rotation goes
	 * into drawMatrix first, then scale, then a translate that centers the swapped size in the
	 * whole view. If computeFitScale gave 0.36 for a 1080x1920 view and a 4000x3000 photo at 90
	 * degrees, the 3000x4000 swapped size scales to 1080x1440, so translateX is 0 and translateY
	 * is 240.
	 */
	public void setPhoto(Bitmap photo, Bitmap resultMask) {
		Logger.log(TAG, "setPhoto: %s", photo);
		drawMatrix = new Matrix();
		invertedDrawMatrix = new Matrix();
		gestureHandler.reset();

		photoHeight = photo.getHeight();
		photoWidth = photo.getWidth();
		int w = photoWidth;
		int h = photoHeight;
		this.resultMask = BitmapHelper.allocateLike(photo);
		resultCanvas = new Canvas(this.resultMask);
		if (resultMask != null) {
			Matrix m = new Matrix();
			// Scaling is uniform by the width ratio, so a 500-wide mask on a 2000-wide photo is
			// drawn at 4x on both axes.
			if (w != resultMask.getWidth()) {
				float scaleX = w / (float) resultMask.getWidth();
				m.setScale(scaleX, scaleX);
				Logger.log(TAG, "setPhoto: scaling mask by %f", scaleX);
			}
			resultCanvas.drawBitmap(resultMask, m, null);
			// The caller's mask bitmap is recycled after its pixels are copied, and its PNG
			// becomes both the initial and the current committed state.
			resultMask.recycle();
			initialResultMask = resultMaskBytes = BitmapHelper.compressToPng(this.resultMask);
		} else {
			initialResultMask = resultMaskBytes = null;
		}

		drawCache = BitmapHelper.allocateLike(photo);
		drawCanvas = new Canvas(this.drawCache);

		ColorKillUtils.applyRotation(drawMatrix, photoRotation, w, h);

		int viewHeight = getHeight();
		int viewWidth = getWidth();
		int photoW = photo.getWidth();
		int photoH = photo.getHeight();
		photoBounds = new RectF(0, 0, photoW, photoH);
		// For 90 or 270 degrees, width and height swap before fitting. The colorKillBuffer below
		// keeps the unrotated photo size.
		if ((photoRotation / 90) % 2 != 0) {
			int tmp = photoW;
			photoW = photoH;
			photoH = tmp;
		}

		float scale;
		float availW = viewWidth - (maskRect.left + maskRect.right),
			availH = viewHeight - (maskRect.top + maskRect.bottom);
		scale = ColorKillUtils.computeFitScale(availW, availH, photoW, photoH);
		gestureHandler.setBaseScale(scale);
		drawMatrix.postScale(scale, scale);
		int translateX = (viewWidth - (int) ((float) photoW * scale)) / 2,
			translateY = (viewHeight - (int) ((float) photoH * scale)) / 2;
		drawMatrix.postTranslate(translateX, translateY);
		drawMatrix.invert(invertedDrawMatrix);

		this.photo = photo;

		paddingX = paddingY = 0;

		// The smallest zoom fits the photo into half the view in each dimension.
		gestureHandler.setMinScale(ColorKillUtils.computeFitScale(viewWidth / 2, viewHeight / 2, photoW, photoH));
		colorKillEditor.init();
		paintManager.onPhotoSet();

		Logger.log(TAG, "setPhoto: w=%d, h=%d, rot=%d", photoW, photoH, photoRotation);
		photoLoaded = true;
		colorKillBuffer = BitmapHelper.allocate(photo.getWidth(), photo.getHeight());
		colorKillCanvas = new Canvas(colorKillBuffer);
		buildDrawCache();
		requestLayout();
		invalidate();
	}

	/**
	 * An empty stack only notifies the callback. Otherwise the undo runs posted on the editor's
	 * host, so onUndoStarted is delivered before any bitmap work.
	 */
	public void undo() {
		Logger.log(TAG, "undo: stack %d", undoStack.size());
		if (undoStack.isEmpty()) {
			if (colorKillUiCallback != null) {
				colorKillUiCallback.onUndoStackEmpty();
			}
			return;
		}

		AndroidAssertKt.assertFalse(undoInProgress, "Undo is already in progress");
		if (undoInProgress) {
			CrashReporter.recordException(new IllegalStateException("Undo is already in progress"));
			Logger.log(TAG, "Undo is already in progress. Skipping ...");
			return;
		}

		undoInProgress = true;
		if (colorKillUiCallback != null) {
			colorKillUiCallback.onUndoStarted();
		}
		colorKillEditor.getHost().post(() -> performUndo());
	}

	/**
	 * Clears the mask; when the record holds bytes, it decodes them under cacheLock and rebinds
	 * resultCanvas. Null bytes leave an empty mask and make it the current state.
	 */
	public void undoColorKillRecord(UndoRecord record) {
		Logger.log(TAG, "undoColorKillRecord");
		long ts = System.currentTimeMillis();
		resultMask.eraseColor(0);
		if (record.maskBytes != null) {
			cacheLock.block();
			cacheLock.close();
			BitmapHelper.recycle(resultMask);
			resultMask = BitmapHelper.decode(record.maskBytes);
			resultCanvas.setBitmap(resultMask);
			cacheLock.open();
		}
		resultMaskBytes = record.maskBytes;
		Logger.log(TAG, "undoRecord: finished in %d ms", System.currentTimeMillis() - ts);
	}

	public int getColorKillRedPathLength() {
		if (colorKillEditor.isActive()) {
			return pathStore.getRedPathLength();
		}
		return 0;
	}

	public int getColorKillerMode() {
		return colorKillerMode;
	}

	public Bitmap getDrawCache() {
		return drawCache;
	}

	public Matrix getInvertedDrawMatrix() {
		return invertedDrawMatrix;
	}

	public int getPaddingX() {
		return paddingX;
	}

	public int getPaddingY() {
		return paddingY;
	}

	public float getPenStrokeWidth() {
		return scaleStrokeWidth(PEN_STROKE_WIDTH_DP);
	}

	public Bitmap getPhoto() {
		return photo;
	}

	/**
	 * Maps the photo bounds to screen to compare with the source width. At 90 or 270 degrees the
	 * on-screen height spans the photo width. Otherwise the max of the ratio and its inverse keeps
	 * it at or above 1: a 4000-wide photo shown 1000 wide gives 4, and shown 8000 wide gives 2.
	 */
	public float getPhotoScale() {
		RectF photoRect = new RectF(photoBounds);
		drawMatrix.mapRect(photoRect);

		int rotation = (photoRotation / 90) % 2;
		if (rotation != 0) {
			return photoWidth / photoRect.height();
		}
		return Math.max(photoWidth / photoRect.width(), photoRect.width() / photoWidth);
	}

	public Bitmap getResultMask() {
		return resultMask;
	}

	public State getState() {
		return state;
	}

	/**
	 * Rebuilds resultMask from the last committed PNG (or the cleared colorKillBuffer when there
	 * is none). It drops the session's records, replays trailing path records, and composes the
	 * selection with pathStore.composeMask. It then pushes a RED_MASK record with the previous
	 * bytes, so undo restores the state before the commit.
	 */
	public void commitColorKill() {
		Logger.log(TAG, "commitColorKill");
		long ts = System.currentTimeMillis();
		resultMask.eraseColor(0);
		colorKillEditor.resetMask();
		Bitmap oldMask;
		if (resultMaskBytes != null) {
			oldMask = BitmapHelper.decode(resultMaskBytes);
			resultCanvas.drawBitmap(oldMask, 0, 0, null);
		} else {
			oldMask = colorKillBuffer;
			oldMask.eraseColor(0);
		}

		popColorKillUndoRecords();
		drawUnsavedPaths(resultCanvas);
		pathStore.composeMask(resultCanvas, oldMask, colorKillEditor.getMask());

		// Only a bitmap decoded here is recycled; colorKillBuffer is shared and must survive.
		if (resultMaskBytes != null) {
			BitmapHelper.recycle(oldMask);
		}
		colorKillEditor.commit();
		pathStore.endPath();
		byte[] newMask = BitmapHelper.compressToPng(resultMask);

		UndoRecord record = new UndoRecord();
		record.recordType = UndoRecordType.RED_MASK;
		record.maskBytes = resultMaskBytes;
		record.id = colorKillGeneration;
		pushUndoRecord(record);
		Logger.log(TAG, "commitColorKill: pushed to stack. Stack size %d", undoStack.size());
		resultMaskBytes = newMask;

		resetToSimpleEdit();

		Logger.log(TAG, "commitColorKill: finished in %d ms", System.currentTimeMillis() - ts);
	}

	/**
	 * The overlay draws inside the same save/restore, so it uses photo coordinates like drawCache.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (!photoLoaded) {
			return;
		}
		canvas.drawColor(backgroundColor);
		canvas.save();
		canvas.concat(drawMatrix);
		canvas.drawBitmap(drawCache, paddingX, paddingY, drawCachePaint);
		paintManager.drawOverlay(canvas);
		canvas.restore();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Logger.log(TAG, "onSizeChanged: w=%d, h=%d", w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return handleTouch(event);
	}

	public int getMaskColor() {
		return 0xb4ffff00;
	}

	public void resetToSimpleEdit() {
		setState(State.SIMPLE_EDIT);
		setBrushType(BrushType.RED_PEN);
	}

	public Bitmap getRotatedPhoto() {
		return renderRotated(photo);
	}

	/**
	 * From COLOR_ERASER a pen drops to SIMPLE_EDIT first. SMART_ERASER throws before brushType is
	 * assigned, so the previous brush stays.
	 */
	public void setBrushType(BrushType type) {
		Logger.log(TAG, "setBrushType: type=%s", type);
		invalidate();
		if (state == State.COLOR_ERASER) {
			switch (type) {
				case RED_PEN:
				case BLUE_PEN: {
					setState(State.SIMPLE_EDIT);
					break;
				}
			}
		}

		switch (type) {
			case YELLOW_PEN:
				setState(State.SELECT_SKY_PIXEL);
				break;
			case SMART_ERASER:
				throw new Error("NOT implemented");
			case RED_PEN: pathStore.setPenType(1); break;
			case BLUE_PEN: pathStore.setPenType(2); break;
		}

		this.brushType = type;
		invalidate();
	}

	public void setColorKillerMode(int penType) {
		this.colorKillerMode = penType;
	}

	public void setColorKillerUiCallback(ColorKillUiCallback callback) {
		this.colorKillUiCallback = callback;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setOnEditEventListener(EditEventListener l) {
		this.editEventListener = l;
	}

	/**
	 * setPhoto and renderRotated swap width and height when rotation / 90 is odd, and
	 * renderRotated adds a translate only for 90, 180 and 270.
	 */
	public void setPhotoRotation(int rotation) {
		this.photoRotation = rotation;
		paintManager.setRotation(rotation);
	}

	/**
	 * A null mask marks the photo unloaded, so onDraw and handleTouch return early.
	 */
	public void setResultMask(Bitmap resultMask) {
		this.resultMask = resultMask;
		if (resultMask == null) {
			photoLoaded = false;
		}
	}

	public void setTouchEnabled(boolean enabled) {
		Logger.log(TAG, "setTouchEnabled: %b", enabled);
		touchEnabled = enabled;
	}

	public boolean hasUndoRecords() {
		return !undoStack.isEmpty();
	}

	public boolean isPhotoLoaded() {
		return photoLoaded;
	}

	/**
	 * Pops the top record and restores state according to its type, then posts finishEdit to
	 * rebuild the cache and clear undoInProgress.
	 */
	private void undoLastRecord() {
		UndoRecord entry = (UndoRecord) undoStack.remove(undoStack.size() - 1);
		Logger.log(TAG, "undo: last record %s", entry);
		switch (entry.recordType) {
			case RED_MASK: {
				undoColorKillRecord(entry);
				// After restoring the snapshot, blue paths drawn since an earlier commit are
				// replayed when the new top record carries a path.
				if (!undoStack.isEmpty()
						&& ((UndoRecord) undoStack.get(undoStack.size() - 1)).pathRecord != null) {
					drawUnsavedPaths(resultCanvas);
				}
				break;
			}
			case MARKER_PATH: {
				// An editor-session path: the selection is cleared, the editor mask is rebuilt
				// from the remaining paths, and the committed mask is restored before pathStore
				// redraws onto it.
				if (entry.pathRecord == null) {
					pathStore.clearSelection();
					applyColorKill();
					restoreRedBuffer();
					pathStore.drawTo(resultCanvas);
				} else {
					// A blue path: its saved snapshot, if any, predates the path, and replaying
					// the remaining trailing paths leaves out the popped one.
					if (entry.maskBytes != null) {
						resultMaskBytes = entry.maskBytes;
					}
					restoreRedBuffer();
					drawUnsavedPaths(resultCanvas);
				}
				break;
			}
			case YELLOW_MASK: {
				colorKillEditor.undo();
				restoreRedBuffer();
				drawUnsavedPaths(resultCanvas);
				break;
			}
		}
		post(() -> finishEdit());
	}

	// Redraws the trailing run of undo records that carry a path.
	private void drawUnsavedPaths(Canvas canvas) {
		// For stack [RED_MASK, path, path] the scan stops at index 0, so p is 1 and two paths are
		// drawn; if every record has a path, p is 0; an empty stack leaves p at -1 and draws
		// nothing.
		int p = -1;
		if (!undoStack.isEmpty()) {
			int i = undoStack.size() - 1;
			while (i >= 0 && ((UndoRecord) undoStack.get(i)).pathRecord != null) {
				--i;
			}
			p = i + 1;
		}
		if (p >= 0) {
			for (int i = p; i < undoStack.size(); ++i) {
				PathStore.PathRecord pathRec = ((UndoRecord) undoStack.get(i)).pathRecord;
				canvas.drawPath(pathRec.path, pathRec.paint);
			}
		}
	}

	private void syncMaskBitmap() {
		if (colorKillEditor.getMask() != null) {
			maskCanvas.setBitmap(colorKillEditor.getMask());
		}
	}

	private void setState(State state) {
		Logger.log(TAG, "setState: state=%s, prev=%s", state, this.state);
		this.state = state;
	}

	/**
	 * Rotation about the origin pushes the image into negative space, which the translate brings
	 * back: at 90 degrees x spans -height..0, so it shifts by the height. SRC_OUT then keeps photo
	 * pixels only where the drawn masks are transparent and leaves masked areas clear.
	 */
	private Bitmap renderRotated(Bitmap photo) {
		int photoW, photoH;
		photoW = photo.getWidth();
		photoH = photo.getHeight();
		if (((photoRotation / 90) % 2) != 0) {
			int tmp = photoW;
			photoW = photoH;
			photoH = tmp;
		}
		Bitmap resultBuffer = Bitmap.createBitmap(photoW, photoH, Bitmap.Config.ARGB_8888);
		resultBuffer.eraseColor(0);
		Matrix m = new Matrix();
		m.setRotate(photoRotation);
		if (photoRotation == 90) {
			m.postTranslate(photo.getHeight(), 0);
		} else if (photoRotation == 270) {
			m.postTranslate(0, photo.getWidth());
		} else if (photoRotation == 180) {
			m.postTranslate(photo.getWidth(), photo.getHeight());
		}
		Canvas canvas = new Canvas(resultBuffer);
		canvas.concat(m);
		Paint xferPaint = new Paint();
		xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
		canvas.drawBitmap(resultMask, 0, 0, null);

		if (colorKillEditor.getMask() != null) {
			editorCache.eraseColor(0);
			pathStore.composeMask(
					canvas, editorCache, colorKillEditor.getMask());
		}

		canvas.drawBitmap(photo, 0, 0, xferPaint);
		return resultBuffer;
	}

	/**
	 * Rebuilds the editor mask from the paths still in pathStore; it does nothing while the editor
	 * is inactive.
	 */
	private void applyColorKill() {
		if (!colorKillEditor.isActive()) {
			return;
		}
		colorKillEditor.resetMask();
		syncMaskBitmap();
		pathStore.drawTo(maskCanvas);
	}

	private void restoreRedBuffer() {
		Logger.log(TAG, "restoreRedBuffer");
		long ts = System.currentTimeMillis();
		// With no committed bytes the cleared bitmap is the restored state, and returning here
		// skips the lock.
		resultMask.eraseColor(0);
		if (resultMaskBytes == null) {
			return;
		}
		cacheLock.block();
		cacheLock.close();
		BitmapHelper.recycle(resultMask);
		resultMask = BitmapHelper.decode(resultMaskBytes);
		resultCanvas.setBitmap(resultMask);
		cacheLock.open();

		Logger.log(TAG, "restoreRedBuffer: finished in %d ms", System.currentTimeMillis() - ts);
	}

	/**
	 * Attaches the current committed PNG to a path record at the top that has none, then
	 * compresses resultMask as the new current state; mask-type records and records that already
	 * hold bytes are skipped, so each gets at most one snapshot.
	 */
	private void saveCurrentRedBuffer() {
		Logger.log(TAG, "saveCurrentRedBuffer");
		if (undoStack.isEmpty()) {
			return;
		}
		UndoRecord record = (UndoRecord)undoStack.get(undoStack.size() - 1);
		if (record.maskBytes != null
				|| record.recordType == UndoRecordType.YELLOW_MASK
				|| record.recordType == UndoRecordType.RED_MASK) {
			return;
		}
		record.maskBytes = resultMaskBytes;
		resultMaskBytes = BitmapHelper.compressToPng(resultMask);
		Logger.log(TAG, "saveCurrentRedBuffer: finished");
	}

	private void initPaints() {
		maskXferPaint = new Paint();
		// DST_OVER draws the color-kill mask beneath what is already in editorCache.
		maskXferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

		setBrushType(BrushType.RED_PEN);

		photoPaint = new Paint(Paint.DITHER_FLAG);
		photoPaint.setAntiAlias(false);
		maskPaint = new Paint();
		maskPaint.setAlpha(180);
		maskPaint.setAntiAlias(false);
		skyPaint = new Paint();
		skyPaint.setAlpha(180);
		skyPaint.setAntiAlias(false);
		skyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

		editorPaint = new Paint();
		// Alpha 180 of 255 lets the photo show through the mask layer in drawCache.
		editorPaint.setAlpha(180);
		editorPaint.setAntiAlias(false);

		drawCachePaint = new Paint();
		drawCachePaint.setAntiAlias(false);
	}

	private float scaleStrokeWidth(float width) {
		return Math.max(1, width * context.getResources().getDisplayMetrics().density / gestureHandler.getScale());
	}

	/**
	 * Gestures reset any half-drawn stroke once per gesture and consume the event. Other events
	 * are mapped to photo coordinates and, by state, sent to sky selection, refused, or added to
	 * the current path.
	 */
	private boolean handleTouch(MotionEvent e) {
		if (!photoLoaded) {
			return false;
		}
		if (!touchEnabled) {
			return false;
		}
		if (gestureHandler.isGestureActive(e)) {
			if (gestureResetPending) {
				resetTouchState();
				gestureResetPending = false;
			}
			invalidate();
			return true;
		}
		gestureResetPending = true;

		float[] matrixSrc = new float[]{e.getX(), e.getY()};
		invertedDrawMatrix.mapPoints(matrixSrc);
		float photoX = matrixSrc[0], photoY = matrixSrc[1];
		float maskX = photoX - paddingX, maskY = photoY - paddingY;
		paintManager.setStrokeWidth(gestureHandler.getScale());
		paintManager.updateTouch(e, photoX, photoY);

		if (state == State.SELECT_SKY_PIXEL) {
			colorKillEditor.handleSelectTouch(e, maskX, maskY);
			return true;
		}

		// Red pen strokes need a color-kill mask in this state; without one the event is declined
		// and the host is notified.
		if (state == State.PAINT_OVER_AREA
				&& colorKillEditor.getMask() == null
				&& pathStore.getMode() == 1) {
			if (colorKillUiCallback != null) {
				colorKillUiCallback.onPathCommitted();
			}
			return false;
		}

		if (editEventListener != null) {
			editEventListener.onEditChanged();
		}

		if (!pathStore.addPoint(e, photoX, photoY)) {
			return false;
		}

		if (!isPenBrush()) {
			invalidate();
			return true;
		}
		int action = e.getAction();
		// During down and move of an active path only the incremental update runs; up, cancel and
		// other events rebuild the whole cache.
		boolean fastUpdate = pathStore.isDrawingPath()
				&& (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE);
		if (fastUpdate) {
			if (action == MotionEvent.ACTION_DOWN) {
				colorKillBuffer.eraseColor(0);
			}
			updateDrawState();
		} else {
			buildDrawCache();
		}
		invalidate();
		return true;
	}

	/**
	 * Drops the partial path, cancels the editor action and clears the overlay so a pinch does not
	 * leave stray marks.
	 */
	private void resetTouchState() {
		pathStore.reset();
		colorKillEditor.cancel();
		paintManager.reset();
		buildDrawCache();
		cacheDirty = false;
	}

	public boolean hasPendingPath() {
		return pathStore.hasActivePath();
	}

	/**
	 * Widens the path bounds by half the stroke width and scans that box, shifted by padding, for
	 * any nonzero mask pixel. With width 40 and bounds (100,100)-(200,150) it scans x 80..220 and
	 * y 80..170, skipping pixels outside the mask.
	 */
	private boolean pathIntersectsMask(Path path, Paint paint, int addX, int addY) {
		Bitmap mask = colorKillEditor.getMask();
		RectF pathBBox = new RectF();
		float r = paint.getStrokeWidth() / 2;
		path.computeBounds(pathBBox, true);
		pathBBox.union(pathBBox.left - r, pathBBox.top - r,
				pathBBox.right + r, pathBBox.bottom + r);
		int[] pixels = new int[mask.getWidth() * mask.getHeight()];
		mask.getPixels(pixels, 0, mask.getWidth(), 0, 0, mask.getWidth(), mask.getHeight());
		int xStart = (int) pathBBox.left - addX, yStart = (int) pathBBox.top - addY,
				xEnd = (int) pathBBox.right - addX, yEnd = (int) pathBBox.bottom - addY;
		for (int px = xStart; px <= xEnd; ++px) {
			if (px < 0 || px >= mask.getWidth()) {
				continue;
			}
			for (int py = yStart; py <= yEnd; ++py) {
				if (py < 0 || py >= mask.getHeight()) {
					continue;
				}
				int p = pixels[px + py * mask.getWidth()];
				if (p != 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A recycled photo is reported with state details and skipped. Mode 2 redraws the blue path
	 * into editorCache and resultMask, then, while the editor is active, applies the mask into
	 * colorKillBuffer and recomposes drawCache.
	 */
	private void updateDrawState() {
		if (photo.isRecycled()) {
			Bitmap mask = colorKillEditor.getMask();
			CrashReporter.setBoolean("photoLoaded", photoLoaded);
			CrashReporter.setString("brushType", brushType.name());
			CrashReporter.setInt("penType", pathStore.getMode());
			CrashReporter.setString("state", state.name());
			CrashReporter.setString("mask", mask == null ? "null" : mask.isRecycled() ? "recycled" : mask.toString());
			CrashReporter.setString("photo", photo == null ? "null" : photo.isRecycled() ? "recycled" : photo.toString());
			CrashReporter.setInt("undoStackSize", undoStack.size());
			CrashReporter.recordException(new IllegalStateException("Photo is NOT available"));
			return;
		}

		if (pathStore.getMode() == 2) {
			pathStore.redrawTo(editorCanvas);
			pathStore.redrawTo(resultCanvas);
			drawCanvas.drawBitmap(photo, 0, 0, null);
			drawCanvas.drawBitmap(editorCache, 0, 0, editorPaint);
		}

		AndroidAssertKt.assertTrue(pathStore.getMode() == 2
				|| colorKillEditor.isActive(), "Mask null");

		if (!colorKillEditor.isActive()) {
			return;
		}
		AndroidAssertKt.assertTrue(!colorKillEditor.getMask().isRecycled(), "Mask recycled");

		if (colorKillEditor.getMask().isRecycled()) {
			Bitmap mask = colorKillEditor.getMask();
			CrashReporter.setBoolean("photoLoaded", photoLoaded);
			CrashReporter.setString("brushType", brushType.name());
			CrashReporter.setInt("penType", pathStore.getMode());
			CrashReporter.setString("state", state.name());
			CrashReporter.setString("mask", mask == null ? "null" : mask.isRecycled() ? "recycled" : mask.toString());
			CrashReporter.setInt("undoStackSize", undoStack.size());
			CrashReporter.recordException(new IllegalStateException("Color kill Mask is NOT available"));
			return;
		}

		// The masked stroke is built in colorKillBuffer, which each ACTION_DOWN clears, and drawn
		// over editorCache before drawCache is rebuilt.
		pathStore.applyMask(colorKillCanvas, colorKillEditor.getMask());
		editorCanvas.drawBitmap(colorKillBuffer, 0, 0, null);
		drawCache.eraseColor(0);
		drawCanvas.drawBitmap(photo, 0, 0, null);
		drawCanvas.drawBitmap(editorCache, 0, 0, editorPaint);
	}

	/**
	 * Allocates editorCache on first call, even before a photo is loaded. Under cacheLock it
	 * composes resultMask with the mask beneath it into editorCache, then puts the photo and that
	 * layer at alpha 180 into drawCache.
	 */
	private void buildDrawCache() {
		Logger.log(TAG, "buildDrawCache");
		if (editorCache == null) {
			editorCache = BitmapHelper.allocateLike(photo);
			editorCanvas = new Canvas(editorCache);
		}
		if (!photoLoaded) {
			Logger.log(TAG, "buildEditorCache: photo recycled or null!!!");
			return;
		}
		editorCache.eraseColor(0);
		cacheLock.block();
		cacheLock.close();
		editorCanvas.drawBitmap(resultMask, 0, 0, null);
		Bitmap mask = colorKillEditor.getMask();
		if (mask != null) {
			editorCanvas.drawBitmap(mask, 0, 0, maskXferPaint);
		}
		drawCache.eraseColor(0);
		drawCanvas.drawBitmap(photo, 0, 0, photoPaint);
		drawCanvas.drawBitmap(editorCache, 0, 0, editorPaint);
		cacheLock.open();
	}
}
