/*
 * A horizontal bar from black (value 0) to its colour (value 1) with a pointer at the value.
 * getColor() is the bar colour's hue and saturation at the pointer's value. Touching or dragging
 * moves the pointer and reports the colour to the OnValueChangedListener; lifting the finger reports
 * it to the OnSliderReleasedListener. Sizes come from res/values/dimens.xml.
 */
package st.led.btle;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ValueBar extends View {

	public interface OnValueChangedListener {
		public void onValueChanged(int value);
	}

	public interface OnSliderReleasedListener {
		public void onSliderReleased(int color);
	}

	private final int mBarLength;
	private final int mBarThickness;
	private final int mPointerRadius;
	private final int mPointerHaloRadius;

	private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** Hue, saturation and value of the bar's colour. */
	private final float[] mHSVColor = new float[3];
	private float mValue = 1;
	private boolean mIsMovingPointer = false;
	private OnValueChangedListener mValueChangedListener;
	private OnSliderReleasedListener mSliderReleasedListener;

	public ValueBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = getResources();
		mBarLength = res.getDimensionPixelSize(R.dimen.bar_length);
		mBarThickness = res.getDimensionPixelSize(R.dimen.bar_thickness);
		mPointerRadius = res.getDimensionPixelSize(R.dimen.bar_pointer_radius);
		mPointerHaloRadius = res.getDimensionPixelSize(R.dimen.bar_pointer_halo_radius);
		setColor(Color.WHITE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(mBarLength + 2 * mPointerHaloRadius, widthMeasureSpec),
				resolveSize(2 * mPointerHaloRadius, heightMeasureSpec));
	}

	/** Bar length, shrunk when the view got less room than the dimens ask for. */
	private float barLength() {
		return Math.max(1, getWidth() - 2 * mPointerHaloRadius);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		updateShader();
	}

	private void updateShader() {
		mBarPaint.setShader(new LinearGradient(mPointerHaloRadius, 0, mPointerHaloRadius + barLength(), 0,
				Color.BLACK, Color.HSVToColor(new float[] {mHSVColor[0], mHSVColor[1], 1}), Shader.TileMode.CLAMP));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cy = getHeight() / 2f;
		canvas.drawRect(mPointerHaloRadius, cy - mBarThickness / 2f, mPointerHaloRadius + barLength(),
				cy + mBarThickness / 2f, mBarPaint);
		float px = mPointerHaloRadius + mValue * barLength();
		mPaint.setColor(0x50000000);
		canvas.drawCircle(px, cy, mPointerHaloRadius, mPaint);
		mPaint.setColor(getColor());
		canvas.drawCircle(px, cy, mPointerRadius, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mIsMovingPointer = true;
			getParent().requestDisallowInterceptTouchEvent(true);
			movePointer(event.getX());
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mIsMovingPointer) {
				movePointer(event.getX());
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mIsMovingPointer) {
				mIsMovingPointer = false;
				movePointer(event.getX());
				if (mSliderReleasedListener != null) {
					mSliderReleasedListener.onSliderReleased(getColor());
				}
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			mIsMovingPointer = false;
			return true;
		}
		return false;
	}

	private void movePointer(float x) {
		mValue = Math.max(0, Math.min(1, (x - mPointerHaloRadius) / barLength()));
		invalidate();
		if (mValueChangedListener != null) {
			mValueChangedListener.onValueChanged(getColor());
		}
	}

	/** The bar's colour: its hue and saturation are kept, value 1 is its full end. */
	public void setColor(int color) {
		Color.colorToHSV(color, mHSVColor);
		updateShader();
		invalidate();
	}

	/** Moves the pointer to value (0..1). */
	public void setValue(float value) {
		mValue = value;
		invalidate();
	}

	/** The colour at the pointer. */
	public int getColor() {
		return Color.HSVToColor(new float[] {mHSVColor[0], mHSVColor[1], mValue});
	}

	public void setOnValueChangedListener(OnValueChangedListener listener) {
		mValueChangedListener = listener;
	}

	public void setOnSliderReleasedListener(OnSliderReleasedListener listener) {
		mSliderReleasedListener = listener;
	}
}
