/*
 * Shows a full-screen, swipeable gallery of images, opening at a chosen image; tapping any image
 * closes the screen. The launching Intent supplies the image addresses as a String array under
 * "uri" and the starting index under "position", which defaults to 0. onCreate builds one
 * PhotoView per address and has BitmapUtils load each image into it, with a fallback drawable if
 * loading fails. It then hands the finished list to ImagePagerAdapter, which only reuses these
 * prebuilt views, so the list must be complete before the adapter is set. A page-change listener
 * keeps the indicator text in step with the selected page.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.view.PhotoView;

import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片展示
 */
public class ZoomActivity extends BaseActivity{
	private ViewPager viewPager;
	private TextView indicator;
	/**
	 * Built once in onCreate and left null when no "uri" extra arrives; the adapter reads it for
	 * both the page count and the page views.
	 */
	private List<PhotoView> photoViews = null;
	private String[] uris;
	private int position;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); //设置无标题,一定要在setContentView之前调用
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏
		setContentView(R.layout.activity_zoom);
		viewPager = (ViewPager)findViewById(R.id.vp_imgs);
		indicator = (TextView)findViewById(R.id.indicator);
		Intent intent = this.getIntent();
		uris = (String[])intent.getSerializableExtra("uri");
		position = intent.getIntExtra("position", 0);
		BitmapUtils bitmapUtils = new BitmapUtils(this);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.failed);
		// Without the extra no adapter is set, so the pager stays empty and the indicator text is
		// never filled.
		if( uris != null ){
			photoViews = new ArrayList<PhotoView>();
			for (int i = 0; i < uris.length; i++) {
				PhotoView  imageView = new PhotoView(this);
				imageView.enable();
				bitmapUtils.configDefaultLoadFailedImage(R.drawable.failed);
				bitmapUtils.display(imageView, uris[i]);
				photoViews.add(imageView);
			}
			viewPager.setAdapter(new ImagePagerAdapter());
			// The indicator is one-based: starting position 0 with 3 images formats page 1 with a
			// count of 3.
			String text = getString(R.string.viewpager_indicator,
					position + 1, viewPager.getAdapter().getCount());
			indicator.setText(text);
			// Called after the adapter is set, so the pager already has pages to jump to.
			viewPager.setCurrentItem(position);
		}
		viewPager
		.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int selectedPosition) {
				String text = getString(R.string.viewpager_indicator,
						selectedPosition + 1, viewPager.getAdapter().getCount());
				indicator.setText(text);

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	} 

	/**
	 * 显示的图片数据填充适配器
	 */
	class ImagePagerAdapter extends PagerAdapter {



		@Override
		public int getCount() {
			return photoViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Page keys are the views themselves, so an identity comparison is enough.
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {

		}

		/**
		 * Returns the prebuilt view for the page after adding it to the container at index 0. The
		 * modulo keeps the index inside the list, so position 5 with 3 images gives view 2.
		 * Exceptions while adding are swallowed, and the same view object is returned as the page
		 * key.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			try {

				ImageView  imageView = photoViews.get(position % photoViews.size());
				imageView.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						finish(ZoomActivity.this);
					}

				});
				((ViewPager) container).addView(imageView, 0);

				}catch (Exception e) {


			}
 			return photoViews.get(position  % photoViews.size());
		}
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public void finishUpdate(View arg0) {

		}

	}



}
