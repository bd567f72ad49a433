/*
 * A hue ring with a pointer on it and a centre circle. The pointer's angle picks the hue (full
 * saturation and value); dragging it paints the centre with that colour, and lifting the finger
 * reports the colour to the OnColorSelectedListener. Sizes come from res/values/dimens.xml.
 */
package st.led.btle;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPicker extends View {

	/**
	 * Called with the pointer's colour when the finger leaves the ring.
	 */
	public interface OnColorSelectedListener {
		public void onColorSelected(int color);
	}

	private final int mWheelRadius;
	private final int mWheelThickness;
	private final int mCenterRadius;
	private final int mCenterHaloRadius;
	private final int mPointerRadius;
	private final int mPointerHaloRadius;

	private final Paint mWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mWheelRect = new RectF();
	private final RectF mCenterRect = new RectF();

	/** Pointer angle in radians, clockwise from 3 o'clock; the hue in degrees is the same angle. */
	private float mAngle = 0;
	private int mCenterNewColor;
	private final int mCenterOldColor;
	private boolean mShowCenterOldColor = true;
	private boolean mUserIsMovingPointer = false;
	private OnColorSelectedListener mListener;

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = getResources();
		mWheelRadius = res.getDimensionPixelSize(R.dimen.color_wheel_radius);
		mWheelThickness = res.getDimensionPixelSize(R.dimen.color_wheel_thickness);
		mCenterRadius = res.getDimensionPixelSize(R.dimen.color_center_radius);
		mCenterHaloRadius = res.getDimensionPixelSize(R.dimen.color_center_halo_radius);
		mPointerRadius = res.getDimensionPixelSize(R.dimen.color_pointer_radius);
		mPointerHaloRadius = res.getDimensionPixelSize(R.dimen.color_pointer_halo_radius);

		int[] hues = new int[7];
		for (int i = 0; i < hues.length; i++) {
			hues[i] = Color.HSVToColor(new float[] {i * 60, 1, 1});
		}
		Shader sweep = new SweepGradient(0, 0, hues, null);
		mWheelPaint.setShader(sweep);
		mWheelPaint.setStyle(Paint.Style.STROKE);
		mWheelPaint.setStrokeWidth(mWheelThickness);

		mCenterNewColor = getPointerColor();
		mCenterOldColor = mCenterNewColor;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int intrinsic = 2 * (mWheelRadius + mPointerHaloRadius);
		int size = Math.min(resolveSize(intrinsic, widthMeasureSpec), resolveSize(intrinsic, heightMeasureSpec));
		setMeasuredDimension(size, size);
	}

	/** Ring radius, shrunk when the view got less room than the dimens ask for. */
	private float wheelRadius() {
		return Math.min(mWheelRadius, Math.min(getWidth(), getHeight()) / 2f - mPointerHaloRadius);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = wheelRadius();
		canvas.translate(getWidth() / 2f, getHeight() / 2f);
		mWheelRect.set(-r, -r, r, r);
		canvas.drawOval(mWheelRect, mWheelPaint);

		float px = (float) Math.cos(mAngle) * r;
		float py = (float) Math.sin(mAngle) * r;
		mPaint.setColor(0x50000000);
		canvas.drawCircle(px, py, mPointerHaloRadius, mPaint);
		mPaint.setColor(getPointerColor());
		canvas.drawCircle(px, py, mPointerRadius, mPaint);

		mPaint.setColor(0x50000000);
		canvas.drawCircle(0, 0, mCenterHaloRadius, mPaint);
		mCenterRect.set(-mCenterRadius, -mCenterRadius, mCenterRadius, mCenterRadius);
		if (mShowCenterOldColor) {
			mPaint.setColor(mCenterOldColor);
			canvas.drawArc(mCenterRect, 90, 180, true, mPaint);
			mPaint.setColor(mCenterNewColor);
			canvas.drawArc(mCenterRect, 270, 180, true, mPaint);
		} else {
			mPaint.setColor(mCenterNewColor);
			canvas.drawOval(mCenterRect, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX() - getWidth() / 2f;
		float y = event.getY() - getHeight() / 2f;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			double distance = Math.hypot(x, y);
			float r = wheelRadius();
			if (distance < r - mWheelThickness / 2f - mPointerHaloRadius || distance > r + mPointerHaloRadius) {
				return false;
			}
			mUserIsMovingPointer = true;
			getParent().requestDisallowInterceptTouchEvent(true);
			movePointer(x, y);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mUserIsMovingPointer) {
				return false;
			}
			movePointer(x, y);
			return true;
		case MotionEvent.ACTION_UP:
			if (!mUserIsMovingPointer) {
				return false;
			}
			mUserIsMovingPointer = false;
			movePointer(x, y);
			if (mListener != null) {
				mListener.onColorSelected(getPointerColor());
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			mUserIsMovingPointer = false;
			return true;
		}
		return false;
	}

	private void movePointer(float x, float y) {
		mAngle = (float) Math.atan2(y, x);
		mCenterNewColor = getPointerColor();
		invalidate();
	}

	/** The ring's colour under the pointer. */
	public int getPointerColor() {
		float hue = (float) Math.toDegrees(mAngle);
		return Color.HSVToColor(new float[] {hue < 0 ? hue + 360 : hue, 1, 1});
	}

	/** The centre's colour. */
	public int getColor() {
		return mCenterNewColor;
	}

	/** Moves the pointer to the colour's hue and makes the colour the centre's. */
	public void setColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		mAngle = (float) Math.toRadians(hsv[0]);
		mCenterNewColor = color;
		invalidate();
	}

	/** Paints the centre only; the pointer stays. */
	public void setNewCenterColor(int color) {
		mCenterNewColor = color;
		invalidate();
	}

	/** Whether half the centre keeps the colour it had when the view opened. */
	public void setShowOldCenterColor(boolean show) {
		mShowCenterOldColor = show;
		invalidate();
	}

	public void setOnColorSelectedListener(OnColorSelectedListener listener) {
		mListener = listener;
	}
}
