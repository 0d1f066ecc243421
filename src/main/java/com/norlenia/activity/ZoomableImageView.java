/*
 * Shows a drawable fitted and centred, lets a pinch zoom it from 1 to MAX_ZOOM times that fit, and
 * lets one finger drag it while zoomed. All changes edit the single matrix mMatrix: fitImage
 * rebuilds it on a new drawable or size, the pinch and the drag post onto it, and applyMatrix
 * closes any gaps before handing it to the view.
 */
package com.norlenia.activity;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView of ImageActivity: the image fits the view, two fingers zoom it (up to MAX_ZOOM times)
 * and one finger moves it while it is zoomed in.
 */
public class ZoomableImageView extends ImageView {
	
	private static final float MAX_ZOOM = 4f;
	
	private final Matrix mMatrix = new Matrix();
	private final RectF mBounds = new RectF();
	private final ScaleGestureDetector mScaleDetector;
	
	/** Zoom relative to the fitted image, 1 to MAX_ZOOM. */
	private float mZoom = 1f;
	private int mPointerId = MotionEvent.INVALID_POINTER_ID;
	private float mLastX;
	private float mLastY;
	
	public ZoomableImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Only the ratio to the old zoom is applied, so clamping lands exactly on the
				// limit: at 3.5 a factor of 1.5 gives 5.25, which is clamped to 4, so the matrix
				// scales by 4/3.5.
				float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor()));
				float factor = zoom / mZoom;
				mZoom = zoom;
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}
	
	/**
	 * Scales the image to fit the view, centred, and resets the zoom.
	 */
	private void fitImage() {
		Drawable d = getDrawable();
		// ImageView's constructor may set a drawable before this class's fields exist.
		if (mMatrix == null || d == null || getWidth() == 0 || getHeight() == 0
				|| d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		// A 2000x1000 image in a 1080x1920 view takes min(0.54, 1.92) = 0.54, is drawn at 1080x540
		// and is moved down by (1920 - 540) / 2 = 690.
		float scale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2, (getHeight() - d.getIntrinsicHeight() * scale) / 2);
		mZoom = 1f;
		setImageMatrix(mMatrix);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true below keeps the later events of the gesture coming to this view.
		mScaleDetector.onTouchEvent(event);
		
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			track(event, 0);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The moving finger went up: follow another one from where it is.
			if (event.getPointerId(event.getActionIndex()) == mPointerId) {
				// When index 0 lifts, the drag passes to index 1, otherwise to index 0; taking
				// that finger's current position stops the image from jumping.
				track(event, event.getActionIndex() == 0 ? 1 : 0);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int index = event.findPointerIndex(mPointerId);
			if (index < 0) {
				break;
			}
			float x = event.getX(index);
			float y = event.getY(index);
			// The positions update even during a pinch, so a drag that follows starts from where
			// the finger is.
			if (!mScaleDetector.isInProgress() && mZoom > 1f) {
				mMatrix.postTranslate(x - mLastX, y - mLastY);
				applyMatrix();
			}
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPointerId = MotionEvent.INVALID_POINTER_ID;
			break;
		default:
			break;
		}
		return true;
	}
	
	private void track(MotionEvent event, int index) {
		mPointerId = event.getPointerId(index);
		mLastX = event.getX(index);
		mLastY = event.getY(index);
	}
	
	/**
	 * Keeps the image over the view: centred on an axis where it is smaller than the view,
	 * otherwise with no gap at either edge.
	 */
	private void applyMatrix() {
		Drawable d = getDrawable();
		if (d != null) {
			mBounds.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			mMatrix.mapRect(mBounds);
			mMatrix.postTranslate(offset(mBounds.left, mBounds.right, getWidth()),
					offset(mBounds.top, mBounds.bottom, getHeight()));
		}
		setImageMatrix(mMatrix);
	}
	
	private static float offset(float start, float end, int size) {
		// An axis that fits is centred: 100..700 in a size of 1000 shifts by (1000 - 100 - 700) /
		// 2 = 100. A larger axis closes a gap: a start at 200 shifts by -200, an end at 500 shifts
		// by 500.
		if (end - start <= size) {
			return (size - start - end) / 2;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}
}
