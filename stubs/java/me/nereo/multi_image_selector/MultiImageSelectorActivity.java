// Working replacement for MultiImageSelector's MultiImageSelectorActivity: lists the device's
// images from MediaStore in a grid, lets the user check them and answers their paths with
// RESULT_OK as an ArrayList<String> under EXTRA_RESULT ("select_result"). Views are built in code.
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;

public class MultiImageSelectorActivity extends Activity {
	public static final String EXTRA_SELECT_COUNT = "max_select_count";
	public static final String EXTRA_SELECT_MODE = "select_count_mode";
	public static final String EXTRA_SHOW_CAMERA = "show_camera";
	public static final String EXTRA_RESULT = "select_result";
	public static final int MODE_SINGLE = 0;
	public static final int MODE_MULTI = 1;

	private final ArrayList<String> images = new ArrayList<String>();
	private final ArrayList<String> selected = new ArrayList<String>();
	private int mode;
	private int maxCount;
	private Button confirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mode = getIntent().getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI);
		maxCount = getIntent().getIntExtra(EXTRA_SELECT_COUNT, 9);

		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				images.add(cursor.getString(0));
			}
			cursor.close();
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		confirm = new Button(this);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithResult();
			}
		});
		confirm.setVisibility(mode == MODE_MULTI ? View.VISIBLE : View.GONE);
		root.addView(confirm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		final GridView grid = new GridView(this);
		grid.setNumColumns(3);
		final int size = getResources().getDisplayMetrics().widthPixels / 3;
		final BitmapUtils bitmapUtils = new BitmapUtils(this).configDefaultBitmapMaxSize(size, size);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return images.size();
			}

			@Override
			public Object getItem(int position) {
				return images.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				FrameLayout item = (FrameLayout) convertView;
				if (item == null) {
					item = new FrameLayout(MultiImageSelectorActivity.this);
					item.setLayoutParams(new GridView.LayoutParams(size, size));
					ImageView image = new ImageView(MultiImageSelectorActivity.this);
					image.setScaleType(ImageView.ScaleType.CENTER_CROP);
					item.addView(image, new FrameLayout.LayoutParams(size, size));
					CheckBox check = new CheckBox(MultiImageSelectorActivity.this);
					check.setClickable(false);
					check.setFocusable(false);
					check.setVisibility(mode == MODE_MULTI ? View.VISIBLE : View.GONE);
					item.addView(check);
				}
				bitmapUtils.display((ImageView) item.getChildAt(0), images.get(position));
				((CheckBox) item.getChildAt(1)).setChecked(selected.contains(images.get(position)));
				return item;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = images.get(position);
				if (mode == MODE_SINGLE) {
					selected.add(path);
					finishWithResult();
					return;
				}
				if (selected.contains(path)) {
					selected.remove(path);
				} else if (selected.size() < maxCount) {
					selected.add(path);
				}
				((CheckBox) ((FrameLayout) view).getChildAt(1)).setChecked(selected.contains(path));
				updateConfirm();
			}
		});
		root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
		updateConfirm();
	}

	private void updateConfirm() {
		confirm.setText("完成(" + selected.size() + "/" + maxCount + ")");
		confirm.setEnabled(!selected.isEmpty());
	}

	private void finishWithResult() {
		Intent data = new Intent();
		data.putStringArrayListExtra(EXTRA_RESULT, selected);
		setResult(RESULT_OK, data);
		finish();
	}
}
