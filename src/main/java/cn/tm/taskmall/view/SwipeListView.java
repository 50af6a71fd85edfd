/*
 * A ListView with two touch modes, switched by setLock. While locked (the default), horizontal
 * swipes go to the touched SwipeItemLayout row to open or close its menu, and at most one tracked
 * row is open. While unlocked, a press near a row's sort handle copies the row into a bitmap
 * floating in its own window. Moves then shift that image, have the SwipeAdapter swap items as the
 * finger crosses rows and auto-scroll near the edges. Lifting the finger removes the image and
 * refreshes the adapter, so drag mode needs a SwipeAdapter.
 */
package cn.tm.taskmall.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.ListView;

import cn.tm.R;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.view.adapter.SwipeAdapter;

public class SwipeListView extends ListView {
	/**
	 * Swipe-mode gesture direction: undecided, horizontal (row menu) or vertical (list scroll).
	 */
	private static final int TOUCH_STATE_NONE = 0;
	private static final int TOUCH_STATE_X = 1;
	private static final int TOUCH_STATE_Y = 2;
	private static final int step = 1;
	/**
	 * Movement thresholds, given in dp and converted to px in place by init.
	 */
	private int MAX_Y = 5;
	private int MAX_X = 3;
	private float mDownX;
	private float mDownY;
	private int mTouchState;
	/**
	 * Adapter position of the row under the last down event; mTouchView is the row receiving swipe
	 * events or holding an open menu.
	 */
	private int mTouchPosition;

	private SwipeItemLayout mTouchView;

	private Interpolator mCloseInterpolator;
	private Interpolator mOpenInterpolator;
	//窗口管理器 
	private WindowManager windowManager;
	//窗口的参数 
	private WindowManager.LayoutParams windowParams;
	//记录按下Item的位置 
	private int dragSrcPosition;
	//正在拖动的位置 
	private int dragPosition;
	//记录需交换的Item的位置 
	private int temChangId;
	/**
	 * Offset added to the dragged row's top on each move: positive near the top edge, negative
	 * near the bottom.
	 */
	private int current_Step;
	//触点相对于被拖动Item顶部的y偏移量 
	private int dragPoint;
	//相对于父控件，触动点的y的偏移量 
	private int dragOffset;
	//拖动时生成的图片 
	private ImageView dragImageView;
	//自动滚动的上下边界 
	private int upScrollBounce;
	private int downScrollBounce;
	//是否处于滑动模式
	private boolean isLock = true;
	/**
	 * 设置锁定
	 * @param isLock
	 */
	public void setLock(boolean isLock){
		this.isLock = isLock;
		// Locking mid-drag removes the floating image at once.
		if (isLock) {
			stopDrag();
		}
	}
	public SwipeListView(Context context) {
		super(context);
		init(context);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * 系统的触摸滑动阈值
	 */
	private int scaledTouchSlop;

	private void init(Context context) {
		// The conversion happens in place, so it relies on init running once per instance, which
		// each constructor does.
		MAX_X = dp2px(MAX_X);
		MAX_Y = dp2px(MAX_Y);
		mTouchState = TOUCH_STATE_NONE;
		windowManager = (WindowManager) getContext().getSystemService("window");
		ViewConfiguration configuration = ViewConfiguration.get(context);
		scaledTouchSlop = configuration.getScaledTouchSlop();
	}

	public void setCloseInterpolator(Interpolator interpolator) {
		mCloseInterpolator = interpolator;
	}

	public void setOpenInterpolator(Interpolator interpolator) {
		mOpenInterpolator = interpolator;
	}

	public Interpolator getOpenInterpolator() {
		return mOpenInterpolator;
	}

	public Interpolator getCloseInterpolator() {
		return mCloseInterpolator;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// In drag mode, a down event may start a drag; any leftover floating image is removed
		// first.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if(!isLock){
				if (dragImageView != null) {
					windowManager.removeView(dragImageView);
					dragImageView = null;
				}
				//得到触动的坐标位置 
				int x = (int) ev.getX();
				int y = (int) ev.getY();

				// All three start at the pressed row; temChangId then trails dragPosition so
				// onChange knows which pair to swap.
				dragSrcPosition = dragPosition = pointToPosition(x, y);
				temChangId = dragPosition;
				if (dragPosition == INVALID_POSITION) {
					return super.onInterceptTouchEvent(ev);
				}
				LogUtils.logInfo("dragPosition---> " + String.valueOf(dragPosition));
				LogUtils.logInfo("getFirstVisiblePosition---> " + getFirstVisiblePosition());
				SwipeAdapter adapter = (SwipeAdapter) getAdapter();
				// getChildAt takes a visible index, hence the first visible position is
				// subtracted.
				ViewGroup item = (ViewGroup) getChildAt(dragPosition - getFirstVisiblePosition());
				// dragPoint is the finger's offset inside the row and dragOffset the list's offset
				// from the screen top; adding both keeps the image under the finger at the same
				// spot.
				dragPoint = y - item.getTop();
				dragOffset = (int) (ev.getRawY() - y);
				View dragger = item.findViewById(R.id.iv_sort);
				
				// A drag starts only if the row has a sort handle and the press lies right of the
				// handle's left edge minus 20 px; other presses get normal handling.
				if (dragger != null && x > dragger.getLeft() - 20) {
					// The middle third is a dead zone; above or below it, doScroller scrolls the
					// list.
					upScrollBounce = getHeight() / 3;
					downScrollBounce = getHeight() * 2 / 3;
					item.setBackgroundColor(0xff0000ff);
					item.destroyDrawingCache();//清空缓存
					item.setDrawingCacheEnabled(true);
					// The bitmap is copied from the drawing cache, so the floating image shows the
					// row as drawn with the highlight colour set just above.
					Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());

					adapter.notifyDataSetChanged();
					startDrag(bitmap, y);

					return false;
				}
			}
		}

		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = true;
		if (!isLock) {
			// While a floating image exists, every event is consumed; up and cancel both end the
			// drag and commit the drop.
			if (dragImageView != null && dragPosition != INVALID_POSITION && !isLock) {
				int action = ev.getAction();
				switch (action) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					int upY = (int) ev.getY();
					stopDrag();
					onDrop(upY);
					break;
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_MOVE:
					int moveY = (int) ev.getY();
					onDrag(moveY);
					break;
				}
				return result;
			}
		} else {
			// Swipe mode: with no tracked row, only a down event is handled here and everything
			// else goes straight to ListView.
			if (ev.getAction() != MotionEvent.ACTION_DOWN && mTouchView == null) {
				return super.onTouchEvent(ev);
			}
			MotionEventCompat.getActionMasked(ev);
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				int oldPos = mTouchPosition;
				mDownX = ev.getX();
				mDownY = ev.getY();

				mTouchState = TOUCH_STATE_NONE;

				mTouchPosition = pointToPosition((int) ev.getX(), (int) ev.getY());

				// A down on the same row whose menu is open keeps the gesture horizontal, so that
				// row keeps receiving the swipe.
				if (mTouchPosition == oldPos && mTouchView != null && mTouchView.isOpen()) {
					mTouchState = TOUCH_STATE_X;
					mTouchView.onSwipe(ev);
					return true;
				}

				View view = getChildAt(mTouchPosition - getFirstVisiblePosition());

				// A down on another row while a menu is open only closes that menu; the new row is
				// not tracked for this gesture.
				if (mTouchView != null && mTouchView.isOpen()) {
					mTouchView.smoothCloseMenu();
					mTouchView = null;
					return super.onTouchEvent(ev);
				}
				if (view instanceof SwipeItemLayout) {
					mTouchView = (SwipeItemLayout) view;
				}

				if (mTouchView != null) {
					mTouchView.onSwipe(ev);
				}

				break;
			case MotionEvent.ACTION_MOVE:
				float dy = Math.abs((ev.getY() - mDownY));
				float dx = Math.abs((ev.getX() - mDownX));
				if (mTouchState == TOUCH_STATE_X) {
					if (mTouchView != null) {
						mTouchView.onSwipe(ev);
					}
					// While swiping horizontally, the selector is cleared and ListView gets a
					// cancel so it neither scrolls nor fires a click.
					getSelector().setState(new int[] { 0 });
					ev.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(ev);
					return true;
				} else if (mTouchState == TOUCH_STATE_NONE) {
					// The direction is fixed by the first threshold crossed; vertical wins when
					// both are crossed in the same move.
					if (Math.abs(dy) > MAX_Y) {
						mTouchState = TOUCH_STATE_Y;
					} else if (dx > MAX_X) {
						mTouchState = TOUCH_STATE_X;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mTouchState == TOUCH_STATE_X) {
					if (mTouchView != null) {
						mTouchView.onSwipe(ev);
						// A row that ends closed is forgotten, so the next down starts fresh.
						if (!mTouchView.isOpen()) {
							mTouchPosition = -1;
							mTouchView = null;
						}
					}
					ev.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(ev);
					return true;
				}
				break;
			}
		}

		result = super.onTouchEvent(ev);

		return result;
	}

	/**
	 * Acts only on an on-screen row backed by a SwipeItemLayout, closing any other open menu
	 * first; off-screen positions are ignored.
	 */
	public void smoothOpenMenu(int position) {
		if (position >= getFirstVisiblePosition() && position <= getLastVisiblePosition()) {
			View view = getChildAt(position - getFirstVisiblePosition());
			if (view instanceof SwipeItemLayout) {
				mTouchPosition = position;
				if (mTouchView != null && mTouchView.isOpen()) {
					mTouchView.smoothCloseMenu();
				}
				mTouchView = (SwipeItemLayout) view;
				mTouchView.smoothOpenMenu();
			}
		}
	}

	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
	}

	/**
	 * 拖动item时使用的
	 * @param bm
	 * @param y
	 */
	private void startDrag(Bitmap bm, int y) {
		// The image sits in its own window at the row's screen y. It takes neither focus nor
		// touches, so events keep reaching the list.
		windowParams = new WindowManager.LayoutParams();
		windowParams.gravity = Gravity.TOP;
		windowParams.x = 0;
		windowParams.y = y - dragPoint + dragOffset;

		windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		windowParams.windowAnimations = 0;
		ImageView imageView = new ImageView(getContext());
		imageView.setImageBitmap(bm);
		windowManager.addView(imageView, windowParams);
		dragImageView = imageView;
	}

	/**
	 * 移动item时用到的
	 */
	public void stopDrag() {
		if (dragImageView != null) {
			windowManager.removeView(dragImageView);
			dragImageView = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// 列表离开窗口（如页面关闭）时拖动中的浮动图片一并移除
		stopDrag();
		super.onDetachedFromWindow();
	}

	/**
	 * 拖动item时用到的
	 * @param y
	 */
	public void onDrag(int y) {
		// The image follows the finger at half opacity but stops once the finger rises above the
		// original grab offset (y - dragPoint < 0).
		if (dragImageView != null && y - dragPoint >= 0) {
			windowParams.alpha = 0.5f;
			windowParams.y = y - dragPoint + dragOffset;
			windowManager.updateViewLayout(dragImageView, windowParams);
		}
		// x = 0 finds the row under the finger whatever its horizontal position; between rows, the
		// last valid position is kept.
		int temPosition = pointToPosition(0, y);
		if (temPosition != INVALID_POSITION) {
			dragPosition = temPosition;
		}
		onChange(y);
		doScroller(y);
	}

	/**
	 * 自动滚动item时用到的
	 * @param y
	 */
	public void doScroller(int y) {
		// Speed grows by one pixel per ten past the bound. With a 900 px tall list the bounds are
		// 300 and 600, so y = 250 gives (300 - 250) / 10 + 1 = 6 and y = 700 gives -(101) / 10 =
		// -10.
		if (y < upScrollBounce) {
			current_Step = (upScrollBounce - y) / 10 + 1;
		} else if (y > downScrollBounce) {
			current_Step = -(y - downScrollBounce + 1) / 10;
		} else {
			current_Step = 0;
		}
		View view = getChildAt(dragPosition - getFirstVisiblePosition());
		
		int itemHeight;
		if(view != null){
			itemHeight = view.getTop();
			LogUtils.logInfo(String.valueOf(view.getTop()));
		}else{
			itemHeight = 0;
		}
		
		// Re-anchoring the dragged row at its current top plus the step moves the list by
		// current_Step pixels; if the row is off screen, it is anchored at 0.
		int sum = itemHeight + current_Step;
		this.setSelectionFromTop(dragPosition, sum);

	}

	/**
	 * 拖动item时用到的，更改位置时调用
	 * @param y
	 */
	private void onChange(int y){
		if(dragPosition < getAdapter().getCount()){

			SwipeAdapter swipeAdapter = (SwipeAdapter) getAdapter();
			
			// Whenever dragPosition reaches a new row, the adapter swaps the items at the old and
			// new positions, so the dragged item moves one swap per change.
			if(dragPosition != temChangId){
				swipeAdapter.update(temChangId,dragPosition);
				temChangId = dragPosition;
			}
		}
		
		int tempPostion = this.pointToPosition(0, y);
		if(tempPostion != INVALID_POSITION){
			dragPosition = tempPostion;
		}
		
		// Above the first visible row or below the last, the target snaps to the first or last
		// adapter position.
		if(y < getChildAt(0).getTop()){
			dragPosition = 0;
		}else if(y > getChildAt(getChildCount() - 1).getBottom()){
			dragPosition = getAdapter().getCount() - 1;
		}
	}

	public void onDrop(int y) {
		// Items were already swapped during the drag, so the drop only refreshes the list.
		if (dragPosition < getAdapter().getCount()) {
			SwipeAdapter swipeAdapter = (SwipeAdapter) getAdapter();
			swipeAdapter.notifyDataSetChanged();
		}
	}


}
