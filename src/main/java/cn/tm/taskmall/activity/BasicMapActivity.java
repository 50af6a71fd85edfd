/*
 * Shows one place as plain text, or lets the user enter a place and returns it. createContentView
 * picks the mode from the launch intent. If either coordinate extra is present, it builds
 * read-only lines and stops there. Otherwise it builds three edit fields, filled in from the
 * stored preferences, and a confirm button whose handler checks the input and returns it as the
 * result. The edit-field references are set only in picking mode, and onViewsReady chooses the
 * screen title by checking whether titleEdit was set.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.PreferencesUtils;
import cn.tm.taskmall.util.ToastUtils;

/**
 * 地点页面（没有地图SDK，以文字显示）。
 * 带 "longitude"/"latitude"（可带 "title"/"address"）启动时显示该地点；
 * 不带坐标（以 startActivityForResult 启动）时供用户选择地点：填写地点名称和经纬度（默认取最近一次定位），
 * 确定后以结果码 1 返回 "title"、"latitude"、"longitude"。
 */
public class BasicMapActivity extends BaseMenuDetailActivity {

	/**
	 * All three stay null in display mode and are assigned only when createContentView builds the
	 * picking form.
	 */
	private EditText titleEdit, longitudeEdit, latitudeEdit;

	@Override
	public View createContentView() {
		Intent intent = getIntent();
		String longitude = intent.getStringExtra("longitude");
		String latitude = intent.getStringExtra("latitude");
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = dp(15);
		layout.setPadding(padding, padding, padding, padding);

		// The mode depends on whether the extra exists, not on its value. An intent that carries a
		// longitude extra with a null or empty value still takes the display branch and ends with
		// the no-location line.
		if (intent.hasExtra("longitude") || intent.hasExtra("latitude")) {
			// 显示地点
			String title = intent.getStringExtra("title");
			String address = intent.getStringExtra("address");
			if (!TextUtils.isEmpty(title)) {
				addText(layout, "地点：" + title);
			}
			if (!TextUtils.isEmpty(address)) {
				addText(layout, "地址：" + address);
			}
			// One coordinate is enough to print both lines; a missing one prints as an empty value
			// after its label.
			if (TextUtils.isEmpty(longitude) && TextUtils.isEmpty(latitude)) {
				addText(layout, "暂无位置信息");
			} else {
				addText(layout, "经度：" + (longitude == null ? "" : longitude));
				addText(layout, "纬度：" + (latitude == null ? "" : latitude));
			}
			return layout;
		}

		// 选择地点，默认填入最近一次定位的结果
		titleEdit = addEdit(layout, "请输入地点名称", PreferencesUtils.getString(this, "address", ""), false);
		longitudeEdit = addEdit(layout, "经度", PreferencesUtils.getString(this, "longitude", ""), true);
		latitudeEdit = addEdit(layout, "纬度", PreferencesUtils.getString(this, "latitude", ""), true);
		Button enterButton = new Button(this);
		enterButton.setText("确\t定");
		layout.addView(enterButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		enterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All three values are trimmed, so surrounding spaces never reach the caller.
				String title = titleEdit.getText().toString().trim();
				String lng = longitudeEdit.getText().toString().trim();
				String lat = latitudeEdit.getText().toString().trim();
				if (TextUtils.isEmpty(title)) {
					ToastUtils.showMessage(BasicMapActivity.this, "请输入地点名称");
					return;
				}
				try {
					// The strings are parsed only for this check, and the result keeps the trimmed
					// text, so "120.50" is returned exactly as typed. The bounds are inclusive:
					// 180 and -90 pass, while 180.01 fails. An empty field throws
					// NumberFormatException and lands in the catch below.
					if (Math.abs(Double.parseDouble(lng)) > 180 || Math.abs(Double.parseDouble(lat)) > 90) {
						ToastUtils.showMessage(BasicMapActivity.this, "经纬度超出范围");
						return;
					}
				} catch (NumberFormatException e) {
					ToastUtils.showMessage(BasicMapActivity.this, "请输入正确的经纬度");
					return;
				}
				Intent data = new Intent();
				data.putExtra("title", title);
				data.putExtra("latitude", lat);
				data.putExtra("longitude", lng);
				// Result code 1 carries all three values as String extras, including the
				// coordinates.
				setResult(1, data);
				finish(BasicMapActivity.this);
			}
		});
		return layout;
	}

	@Override
	public void onViewsReady() {
		super.onViewsReady();
		// A non-null titleEdit means the picking form was built.
		titleView.setText(titleEdit == null ? "位置" : "选择地点");
	}

	private void addText(LinearLayout layout, String text) {
		TextView textView = new TextView(this);
		textView.setText(text);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		textView.setTextColor(getResources().getColor(R.color.dark_black));
		textView.setPadding(0, dp(8), 0, dp(8));
		layout.addView(textView);
	}

	/**
	 * When number is true, the decimal and signed flags allow fractional and negative coordinates.
	 * The method returns the added field so the caller can read it later.
	 */
	private EditText addEdit(LinearLayout layout, String hint, String text, boolean number) {
		EditText edit = new EditText(this);
		edit.setHint(hint);
		edit.setText(text);
		if (number) {
			edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
					| InputType.TYPE_NUMBER_FLAG_SIGNED);
		}
		layout.addView(edit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return edit;
	}

	/**
	 * Converts dips to pixels with the current display density and truncates the result; for
	 * example, 15 at density 2.0 gives 30.
	 */
	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}
}
