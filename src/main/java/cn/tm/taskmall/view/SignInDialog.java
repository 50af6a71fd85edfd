/*
 * Shows a monthly sign-in dialog with a 30-cell grid of day tiles, a sign button, a close control
 * and a round avatar placed over the cell for the current sign-in count. The setters shown here
 * store their value in a field and touch a view only once it exists, and onCreate replays the
 * stored values. The tile images and the avatar position both depend on signDay, so setSignDay
 * rebuilds the adapter and moves the avatar. Grid touches are swallowed, so the tiles are
 * display-only.
 */
package cn.tm.taskmall.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.DensityUtil;

import com.lidroid.xutils.BitmapUtils;

/** 签到 */
public class SignInDialog extends BaseDialog {
	private TextView mSignIn;
	private String mContentText;// 显示文本内容
	private int signDay;// 签到天数
	private LinearLayout mClose;
	private GridView mGvSign;
	/**
	 * Margins in dp used to place the avatar; these start values stay in effect when the screen
	 * width matches none of the widths listed in setHeadPosition.
	 */
	private int initLeftMargin = 120;
	private int initTopMargin = 10;
	private int leftDefaultMargin = 120;
	private int topDefaultMargin = 20;
	private CircleImageView mHead;
	private String mHeadUrl;
	/**
	 * Starts true, so the sign button stays clickable unless setSignClickable(false) is called.
	 */
	private boolean isSign = true;

	public SignInDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_dialog);
		mTitle = (TextView) findViewById(R.id.tv_title);
		mSignIn = (TextView) findViewById(R.id.tv_enter);
		mClose = (LinearLayout) findViewById(R.id.ll_close);
		mGvSign = (GridView) findViewById(R.id.gv_sign);
		mHead = (CircleImageView) findViewById(R.id.iv_head);
		mSignIn.setOnClickListener(this);
		mClose.setOnClickListener(this);
		// Replays values set before the views existed, since each setter skips the view while it
		// is still null.
		setMessage(mContentText);
		setTextTitle(mTextTitle);
		setHeadUrl(mHeadUrl);
		setSignClickable(isSign);
		mGvSign.setAdapter(new SignAdapter());
		// Consuming every touch keeps the grid from scrolling or selecting cells.
		mGvSign.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		setHeadPosition();
	}

	/**
	 * Works out the avatar's column x and row y from signDay, then sets its RelativeLayout margins
	 * in dp, converted to px.
	 */
	private void setHeadPosition() {
		int x = 0;
		int y = 0;
		// With no days signed, the avatar is hidden and no position is computed.
		if (signDay == 0) {
			mHead.setVisibility(View.GONE);
			return;
		} else {
			mHead.setVisibility(View.VISIBLE);
		}
		DisplayMetrics dis = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dis);
		// Only an exact pixel-width match changes the margins, and a match may change only some of
		// them; other widths keep the current field values.
		if (dis.widthPixels == 320) {
			initLeftMargin = 27;
			leftDefaultMargin = 51;
			topDefaultMargin = 38;
			initTopMargin = 1;
		} else if (dis.widthPixels == 480) {
			initLeftMargin = 60;
			leftDefaultMargin = 110;
			topDefaultMargin = 85;
		} else if (dis.widthPixels == 540) {
			initLeftMargin = 70;
			leftDefaultMargin = 127;
			topDefaultMargin = 80;
		} else if (dis.widthPixels == 560) {
			initLeftMargin = 70;
			leftDefaultMargin = 133;
			topDefaultMargin = 80;
		} else if (dis.widthPixels == 720) {
			initLeftMargin = 120;
			leftDefaultMargin = 228;
			topDefaultMargin = 155;
		} else if (dis.widthPixels == 768) {
			initLeftMargin = 130;
			leftDefaultMargin = 245;
			topDefaultMargin = 155;
		} else if (dis.widthPixels == 800) {
			initLeftMargin = 140;
			leftDefaultMargin = 255;
			topDefaultMargin = 155;
		} else if (dis.widthPixels == 1080) {
			initLeftMargin = 270;
			leftDefaultMargin = 510;
			initTopMargin = 20;
			topDefaultMargin = 353;
		} else if (dis.widthPixels == 1152) {
			initLeftMargin = 300;
			leftDefaultMargin = 550;
			initTopMargin = 20;
			topDefaultMargin = 353;
		} else if (dis.widthPixels == 1440) {
			initLeftMargin = 500;
			leftDefaultMargin = 895;
			initTopMargin = 50;
			topDefaultMargin = 620;
		}
		// Columns zigzag: days 1-5 map to 0..4, days 6-10 run back 4..0, then repeat, so paired
		// days such as 1 and 30 share a column. For example, day 7 gives x = 3.
		switch (signDay) {
		case 1:
		case 30:
			x = 0;
			break;
		case 2:
		case 29:
			x = 1;
			break;
		case 3:
		case 28:
			x = 2;
			break;
		case 4:
		case 27:
			x = 3;
			break;
		case 5:
		case 26:
			x = 4;
			break;
		case 6:
		case 25:
			x = 4;
			break;
		case 7:
		case 24:
			x = 3;
			break;
		case 8:
		case 23:
			x = 2;
			break;
		case 9:
		case 22:
			x = 1;
			break;
		case 10:
		case 21:
			x = 0;
			break;
		case 11:
		case 20:
			x = 0;
			break;
		case 12:
		case 19:
			x = 1;
			break;
		case 13:
		case 18:
			x = 2;
			break;
		case 14:
		case 17:
			x = 3;
			break;
		case 15:
		case 16:
			x = 4;
			break;

		default:
			break;
		}
		// The row is signDay / 5, capped at 5, and lowered by one on 5, 10, 15, 20 and 25 so the
		// last day of a row stays in that row. Day 7 gives y = 1, day 10 gives 2 - 1 = 1, and day
		// 30 gives 6, capped to 5.
		if (signDay / 5 > 0) {
			y = signDay / 5;
		} else {
			y = 0;
		}
		if (y > 5) {
			y = 5;
		}
		if (signDay == 25 || signDay == 20 || signDay == 15 || signDay == 10 || signDay == 5) {
			y = y - 1;
		}
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mHead.getLayoutParams();
		// left = initLeft + x * (leftDefault - 3) and top = initTop + y * (topDefault + 2). On a
		// 720 px wide screen with initTopMargin still 10, day 7 (x = 3, y = 1) gives left 120 +
		// 684 - 9 = 795 dp and top 10 + 155 + 2 = 167 dp.
		layoutParams.leftMargin = DensityUtil.dip2px(context,
				(initLeftMargin + leftDefaultMargin * x - x * 3));
		layoutParams.topMargin = DensityUtil.dip2px(context,
				initTopMargin + topDefaultMargin * y + 2 * y);
		mHead.setLayoutParams(layoutParams);
	}

	/**
	 * Sets the sign button's text; a null content leaves the current text as it is.
	 */
	public void setMessage(String content) {
		this.mContentText = content;
		if (mSignIn != null && content != null) {
			mSignIn.setText(content);
		}
	}

	/**
	 * Loads the avatar from the URL with xUtils BitmapUtils and shows the failed drawable if
	 * loading fails. A null URL shows the default portrait instead. Before onCreate, the URL is
	 * only stored.
	 */
	public void setHeadUrl(String headUrl) {
		this.mHeadUrl = headUrl;
		if (mHead != null) {
			if (this.mHeadUrl != null) {
				BitmapUtils bitmapUtils = new BitmapUtils(context);
				bitmapUtils.configDefaultLoadFailedImage(R.drawable.failed);
				bitmapUtils.display(mHead, this.mHeadUrl);
			} else {
				mHead.setImageResource(R.drawable.head_portrait);
			}
		}
	}

	/** 得到签到的天数 */
	public int getSignDay() {
		return signDay;
	}

	/** 设置签到的天数 */
	public void setSignDay(int signDay) {
		// Values above 30 are clamped to the grid's 30 cells; smaller values are stored as given.
		if (signDay > 30) {
			this.signDay = 30;
		} else {
			this.signDay = signDay;
		}
		// Before onCreate only the field is set; afterwards a fresh adapter redraws the tiles.
		if (mGvSign != null) {
			mGvSign.setAdapter(new SignAdapter());
			// 改给用户头像位置
			setHeadPosition();
		}
	}

	/**
	 * Only false has a visible effect: it disables the button and switches it to the finished
	 * background. Passing true stores the flag but leaves the button as it is.
	 */
	public void setSignClickable(boolean isSign) {
		this.isSign = isSign;
		if (mSignIn != null && !isSign) {
			mSignIn.setClickable(isSign);
			mSignIn.setBackgroundResource(R.drawable.sign_finisned);
		}
	}

	/**
	 * Builds the 30 tiles. Positions 5, 15 and 25 are milestone tiles with their own images, and
	 * the other cells show a day number. num and tempPosition persist between getView calls, so
	 * the numbers on reversed rows rely on cells being requested in position order.
	 */
	class SignAdapter extends BaseAdapter {
		private int num;
		private boolean isUpdate = true;
		private int tempPosition;

		@Override
		public int getCount() {
			return 30;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(context, R.layout.item_sign_dialog, null);
				holder.signBg = (ImageView) convertView.findViewById(R.id.iv_sign);
				holder.signDay = (TextView) convertView.findViewById(R.id.tv_day);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// isUpdate is true only on milestone positions, where num is reset to the milestone
			// day (10, 20 or 30) that the following reversed row counts down from.
			if (position == 5 || position == 15 || position == 25) {
				isUpdate = true;
			} else {
				isUpdate = false;
			}

			if (tempPosition != 0) {
				tempPosition = tempPosition - 1;
			}
			if (isUpdate) {
				if (position / 5 == 1) {
					num = 10;
				} else if (position / 5 == 3) {
					num = 20;
				} else if (position / 5 == 5) {
					num = 30;
				}
			}
			// Cells before position signDay: a milestone shows its reached image once signDay
			// reaches its day, otherwise the not-reached image.
			if (position < signDay) {
				holder.signDay.setVisibility(View.GONE);
				if (position == 5 && signDay >= 10) {
					holder.signBg.setImageResource(R.drawable.sign_can1);
				} else if (position == 15 && signDay >= 20) {
					holder.signBg.setImageResource(R.drawable.sign_can2);
				} else if (position == 25 && signDay >= 30) {
					holder.signBg.setImageResource(R.drawable.sign_can3);
				} else {
					if (position == 5) {
						holder.signBg.setImageResource(R.drawable.sign_no1);
					} else if (position == 15) {
						holder.signBg.setImageResource(R.drawable.sign_no2);
					} else if (position == 25) {
						holder.signBg.setImageResource(R.drawable.sign_no3);
					} else {
						holder.signDay.setVisibility(View.VISIBLE);
						holder.signDay.setText(num - 1 + "");
						num = num - 1;
						tempPosition = num;
					}
				}
			} else {
				// Unsigned cells on even rows (position / 5 of 0, 2 or 4) are numbered position +
				// 1. Odd rows count num down from the milestone value, so positions 6 to 9 show 9,
				// 8, 7 and 6.
				holder.signDay.setVisibility(View.GONE);
				if (position == 5) {
					holder.signBg.setImageResource(R.drawable.sign_no1);
				} else if (position == 15) {
					holder.signBg.setImageResource(R.drawable.sign_no2);
				} else if (position == 25) {
					holder.signBg.setImageResource(R.drawable.sign_no3);
				} else {
					holder.signBg.setImageResource(R.drawable.sign_no_btn);
					if (position / 5 % 2 == 0) {
						holder.signDay.setText(position + 1 + "");
					} else {
						num = num - 1;
						holder.signDay.setText(num + "");
					}
					holder.signDay.setVisibility(View.VISIBLE);
				}
			}
			// Final pass by displayed day: any cell whose number is at most signDay is shown as
			// signed. With signDay 7, position 8 shows 7 and is marked signed, while position 6
			// shows 9 and is not. The text must parse as an integer here, or parseInt throws.
			if (Integer.parseInt(holder.signDay.getText().toString()) <= signDay) {
				holder.signDay.setVisibility(View.GONE);
				if (position == 5 && signDay >= 10) {
					holder.signBg.setImageResource(R.drawable.sign_can1);
				} else if (position == 15 && signDay >= 20) {
					holder.signBg.setImageResource(R.drawable.sign_can2);
				} else if (position == 25 && signDay >= 30) {
					holder.signBg.setImageResource(R.drawable.sign_can3);
				} else {
					holder.signBg.setImageResource(R.drawable.sign_can_btn);
				}
			}
			return convertView;

		}

		class ViewHolder {
			ImageView signBg;
			TextView signDay;
		}
	}
}
