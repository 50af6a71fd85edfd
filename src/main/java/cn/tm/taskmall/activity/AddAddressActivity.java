/*
 * Lets the user enter a new address, or edit or delete one passed in under the "address" intent
 * extra, and hands the result back to the caller with setResult. onCreate must run initViews
 * before initData, because initData fills the views that initViews looks up. The region picker's
 * callback writes province, city and adcode into the shared address object. The save button then
 * copies the text fields into that same object and sends it with addAddress or updateAddress,
 * depending on editMode. A create returns result code 1 with the saved address. An update returns
 * 2 with the address, and a delete returns 2 with no data.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.Address;
import cn.tm.taskmall.entity.LocationAmap;
import cn.tm.taskmall.util.LocationUtils;
import cn.tm.taskmall.view.OptionsPickerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddAddressActivity extends BaseActivity implements View.OnClickListener{

	private TextView titleView;

	private RelativeLayout menuLayout;

	private RelativeLayout rightLayout;

	private EditText nameEdit;

	private EditText contactEdit;

	private EditText addressEdit;

	private EditText postcodeEdit;

	private TextView defaultView;

	private TextView cityView;

	/**
	 * The object that is saved and returned; it starts blank and is replaced by the intent extra
	 * in edit mode, so field edits go straight into the caller's copy.
	 */
	private Address address;

	private boolean editMode;

	/**
	 * Holds "YES" or "NO"; only a new address can toggle it, and it is written into
	 * address.isDefault on save.
	 */
	private String defaultFlag = "NO";

	private OptionsPickerView pickerView;
	/**
	 * provinces.get(i) and cities.get(i) describe the same entry as areas.get(i), which is what
	 * lets the picker callback turn its indexes back into an adcode.
	 */
	private ArrayList<String> provinces = new ArrayList<>();
	private ArrayList<ArrayList<String>> cities = new ArrayList<>();
	private ArrayList<ArrayList<ArrayList<String>>> districts = new ArrayList<>();
	private int provinceIndex = -1;
	/**
	 * Stays -1 when the chosen province has no cities, which makes the callback use the province's
	 * own adcode and leave the city empty.
	 */
	private int cityIndex = -1;
	private int districtIndex = -1;
	private String province = "";
	private String city = "";
	private String district = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		initData();
		initListeners();
	}

	private void initViews() {
		setContentView(R.layout.activity_add_address);
		titleView = (TextView)findViewById(R.id.tv_title);
		menuLayout = (RelativeLayout)findViewById(R.id.btn_menu);
		rightLayout = (RelativeLayout)findViewById(R.id.btn_right);
		// mRight is a field of BaseActivity; here it becomes the text-only "保存" save button.
		mRight = (TextView)findViewById(R.id.tv_search);
		TextView nameHint = (TextView)findViewById(R.id.tv_nametip);
		nameHint.setText(Html.fromHtml(getResources().getString(R.string.add_nametip)));
		nameEdit = (EditText)findViewById(R.id.et_name);
		contactEdit = (EditText)findViewById(R.id.et_contact);
		addressEdit = (EditText)findViewById(R.id.et_address);
		postcodeEdit = (EditText)findViewById(R.id.et_postcode);
		defaultView = (TextView)findViewById(R.id.tv_default);
		cityView = (TextView)findViewById(R.id.tv_city);
		// Gives the add case an empty Address to fill; initData swaps it for the intent extra when
		// one is present.
		if(address == null){
			address = new Address();
		}
	}

	private void initData() {
		titleView.setText("添加新地址");
		mRight.setText("保存");
		mRight.setBackgroundDrawable(null);
		mRight.setTextColor(getResources().getColor(R.color.personal_money));
		rightLayout.setVisibility(View.VISIBLE);
		// Whether this extra is present decides the mode: with it the screen edits and can delete,
		// and without it the screen creates.
		Address ad = (Address) getIntent().getSerializableExtra("address");
		if(ad != null){
			address = ad;
			editMode = true;
			// Preloads the stored region so that, until the picker is used, the saved address
			// keeps its existing province, city and adcode.
			province = address.province;
			city = address.city;
			
			nameEdit.setText(address.receiver);
			contactEdit.setText(address.contact);
			postcodeEdit.setText(address.postcode);
			addressEdit.setText(address.addr);
		}else{
			editMode = false;
		}
		// In edit mode the default-address checkbox becomes a centred delete button with no
		// drawable, and onClick routes its tap to delAddress.
		if (editMode){
			defaultView.setText("删除地址");
			defaultView.setCompoundDrawables(null, null, null, null);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) defaultView.getLayoutParams();
			lp.leftMargin = 0;
			defaultView.setLayoutParams(lp);
			defaultView.setGravity(Gravity.CENTER);
			defaultView.setTextColor(getResources().getColor(R.color.personal_money));
		}
		// 省份-城市两级的地区选择器，数据来自 area.json
		final List<LocationAmap> areas = LocationUtils.loadAreaList(this);
		// For each area, the area name goes into provinces and its children's names go into a
		// matching list in cities, keeping the two lists index-aligned.
		for (LocationAmap area : areas) {
			provinces.add(area.name);
			ArrayList<String> names = new ArrayList<>();
			for (LocationAmap.children c : area.children) {
				names.add(c.name);
			}
			cities.add(names);
		}
		pickerView = new OptionsPickerView<String>(this);
		pickerView.setPicker(provinces, cities, true);
		pickerView.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				// A province without cities (such as "全国") has no city part.
				cityIndex = cities.get(options1).isEmpty() ? -1 : option2;
				province = provinces.get(options1);
				city = cityIndex == -1 ? "" : cities.get(options1).get(cityIndex);
				address.province = province;
				address.city = city;
				address.district = district;
				// For example, picking the second city of the fourth province stores
				// areas.get(3).children.get(1).adcode; picking a province with no cities stores
				// areas.get(3).adcode.
				address.adcode = cityIndex == -1 ? areas.get(options1).adcode : areas.get(options1).children.get(cityIndex).adcode;
				// Province and city are joined with no separator, and the city part is empty when
				// cityIndex is -1.
				cityView.setText(province + city);
			}
		});
	}

	private void initListeners() {
		menuLayout.setOnClickListener(this);
		rightLayout.setOnClickListener(this);
		defaultView.setOnClickListener(this);
		cityView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_menu:
			finish(AddAddressActivity.this);
			break;
		case R.id.btn_right:
			// Fields are checked in the order receiver, contact, address; the first empty one
			// shows a toast and breaks out without saving, though fields checked before it are
			// already written into address.
			String receiver = nameEdit.getText().toString();
			if(TextUtils.isEmpty(receiver)){
				ToastUtils.showMessage(AddAddressActivity.this, getResources().getString(R.string.add_name));
				break;
			}else{
				address.receiver = receiver;
			}
			String contact = contactEdit.getText().toString();
			if(TextUtils.isEmpty(contact)){
				ToastUtils.showMessage(AddAddressActivity.this, getResources().getString(R.string.add_contact));
				break;
			}else{
				address.contact = contact;
			}
			String addr = addressEdit.getText().toString();
			if(TextUtils.isEmpty(addr)){
				ToastUtils.showMessage(AddAddressActivity.this, getResources().getString(R.string.add_address));
				break;
			}else{
				address.addr = addr;
			}
			// The postcode is optional and is copied even when empty.
			address.postcode = postcodeEdit.getText().toString();
			// In edit mode defaultFlag can't be toggled, so edits keep the stored isDefault.
			if(!editMode){
				address.isDefault = defaultFlag;
			}
			if(!editMode){
				addAddress(address,new DataBackCallback() {
					@Override
					public void onDataBackListener(String data, int statusCode) {
						// Only status 200 counts as success; any other status leaves the screen
						// open and shows nothing.
						if(statusCode == 200){
							try {
								JSONObject resObject = new JSONObject(data);
								// The server-assigned id is stored so the caller gets it; if the
								// body can't be parsed, the activity still finishes with the id
								// unchanged.
								address.id = resObject.getString("id");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putSerializable("address", address);
							intent.putExtras(bundle);
							setResult(1, intent);
							finish(AddAddressActivity.this);
						}
					}
				});
			}else{
				updateAddress(address, new DataBackCallback() {
					@Override
					public void onDataBackListener(String data, int statusCode) {
						// An update counts as done only on 204; the edited address is returned
						// with result code 2.
						if(statusCode == 204){
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putSerializable("address", address);
							intent.putExtras(bundle);
							setResult(2, intent);
							finish(AddAddressActivity.this);
						}
					}
				});
			}
			break;
		case R.id.tv_default:
			if(!editMode){
				// The tap flips the flag between "YES" and "NO" and swaps the checkbox drawable to
				// match.
				if(!defaultFlag.equals("YES")){
					defaultFlag = "YES";
					Drawable defaultDrawable = getResources().getDrawable(R.drawable.address_checkbox_default);
					// setCompoundDrawables draws a drawable at the bounds it already has, so the
					// bounds must be set to the drawable's size first or it will not show.
					defaultDrawable.setBounds(0, 0, defaultDrawable.getMinimumWidth(), defaultDrawable.getMinimumHeight());

					address.isDefault = defaultFlag;
					defaultView.setCompoundDrawables(null, null, defaultDrawable, null);
				}else{
					defaultFlag = "NO";
					Drawable defaultDrawable = getResources().getDrawable(R.drawable.address_checkbox);
					defaultDrawable.setBounds(0, 0, defaultDrawable.getMinimumWidth(), defaultDrawable.getMinimumHeight());
					address.isDefault = defaultFlag;
					defaultView.setCompoundDrawables(null, null, defaultDrawable, null);
				}
			}else{
				// Deleting also returns result code 2, but without an intent, so a caller can tell
				// a delete from an update only by the missing "address" extra.
				delAddress(address.id, new DataBackCallback() {
					@Override
					public void onDataBackListener(String data, int statusCode) {
						if (statusCode == 204){
							setResult(2);
							finish(AddAddressActivity.this);
						}
					}
				});
			}
			break;
			case R.id.tv_city:
				// The keyboard is hidden first so it does not cover the picker.
				KeyboardUtils.hideKeyboard(AddAddressActivity.this);
				pickerView.show();
				break;
		default:
			break;
		}
	}
}
