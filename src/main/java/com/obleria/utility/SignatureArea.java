package com.obleria.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * Signature pad: finger strokes are drawn onto bmp_Signature through mCanvas. The bitmap has the
 * size given to the constructor, so both must be positive, and it starts white. When a flag array
 * is given, its first element is set to true once a stroke has been drawn; null is allowed.
 */
public class SignatureArea extends View {
	public Bitmap bmp_Signature;
	public Canvas mCanvas;

	private Path mPath = new Path();
	private Paint mPaint = new Paint();
	private Boolean[] mDrawn;
	private float mX, mY;

	public SignatureArea(Context context, int width, int height, Boolean[] drawn) {
		super(context);
		mDrawn = drawn;

		bmp_Signature = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(bmp_Signature);
		mCanvas.drawColor(Color.WHITE);

		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(4);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The committed strokes, then the stroke in progress.
		canvas.drawBitmap(bmp_Signature, 0, 0, null);
		canvas.drawPath(mPath, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPath.reset();
			mPath.moveTo(x, y);
			mX = x;
			mY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Smooths the stroke through the midpoints of the touch points.
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
			break;
		case MotionEvent.ACTION_UP:
			// The stroke goes into the bitmap, so a tap leaves a dot.
			mPath.lineTo(x, y);
			mCanvas.drawPath(mPath, mPaint);
			mPath.reset();
			if (mDrawn != null)
				mDrawn[0] = true;
			break;
		default:
			return false;
		}
		invalidate();
		return true;
	}
}
