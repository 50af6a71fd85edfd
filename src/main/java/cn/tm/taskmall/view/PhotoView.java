/*
 * ImageView that, once enable() is called, sends touches to a ScaleGestureDetector and scales the
 * whole view between 1x and 3x. Single-finger taps still pass to ImageView, so click listeners
 * fire.
 */
package cn.tm.taskmall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 查看大图：enable() 之后可双指缩放（1 到 3 倍）
 */
public class PhotoView extends ImageView {

	private boolean enabled;
	private float scale = 1f;
	private boolean multiTouch;
	private ScaleGestureDetector detector;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
		detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				// E.g. scale 2.5 times factor 1.5 gives 3.75, which is clamped to 3.
				scale = Math.max(1f, Math.min(3f, scale * d.getScaleFactor()));
				setScaleX(scale);
				setScaleY(scale);
				return true;
			}
		});
	}

	/**
	 * 开启缩放
	 */
	public void enable() {
		enabled = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!enabled) {
			return super.onTouchEvent(event);
		}
		detector.onTouchEvent(event);
		// multiTouch is reset at the start of each gesture and stays set until the next one.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			multiTouch = false;
		}
		if (event.getPointerCount() > 1) {
			multiTouch = true;
		}
		// 多指时不让 ViewPager 拦截
		getParent().requestDisallowInterceptTouchEvent(event.getPointerCount() > 1);
		// 单指轻点仍交给 ImageView，点击监听（关闭大图）才会收到
		if (multiTouch) {
			// 出现过多指的手势不算点击
			MotionEvent cancel = MotionEvent.obtain(event);
			// A cancelled copy lets ImageView drop its pressed state without firing a click, while
			// the original event stays untouched.
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		} else {
			super.onTouchEvent(event);
		}
		// Returning true keeps the rest of the gesture's events coming to this view.
		return true;
	}
}
