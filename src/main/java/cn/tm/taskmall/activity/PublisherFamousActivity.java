/*
 * Collects the fields of an offline boost task, uploads an optional image and posts the task to
 * "/publishers/offlineboosts", then opens PayTaskActivity with the total to pay. onCreate inflates
 * the layout and binds the views before initListeners wires every control, loads the region lists
 * and restores the saved city. A picked image flows from onActivityResult through uploadImage,
 * getImageToken, uploadImageFile and upload, which store the resulting address in imgUrl. The city
 * picker and its listener keep adcode current. submitTask reads adcode, imgUrl and the map
 * coordinates when it builds the request.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.LocationUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.RegexUtils;
import cn.tm.taskmall.util.PreferencesUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.Images;
import cn.tm.taskmall.entity.LocationAmap;
import cn.tm.taskmall.view.OptionsPickerView;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.TimePickerView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for publishing an offline boost task.
 */
public class PublisherFamousActivity extends BaseActivity {
	private TextView titleText;
	private RelativeLayout menuLayout;
	private EditText titleEdit; // title
	private EditText phoneEdit; // contact
	private EditText awardEdit; // reward
	private EditText sampleNumEdit; // number of people
	private TextView locationText;
	private EditText locationEdit; // address
	private TextView startTimeText; // start time
	private TextView stopTimeText; // stop time
	private EditText descriptionEdit; // description
	private LinearLayout imgLayout; // image area
	private ImageView imgView; // only one image can be uploaded
	private ImageView deleteImgView;
	private EditText linkUrlEdit; // link address
	private EditText receiveMethodEdit; // how the task code is received
	private Button releaseButton;

	/**
	 * Set only by the map screen result. Both stay null until a place is picked there, and
	 * submitTask leaves null values out of the request.
	 */
	private String longitude, latitude;
	/**
	 * Positions of the saved province and city inside provinceNames and cityNames; -1 means the
	 * saved name was not found.
	 */
	private int provinceIndex = -1, cityIndex = -1;

	private OptionsPickerView cityPicker;
	private TimePickerView timePicker;
	/**
	 * Name-to-code lookups filled by loadRegions. cityCodes also holds each region that has no
	 * children under its own name, and the city picker listener relies on that entry.
	 */
	private Map<String, String> provinceCodes;
	private Map<String, String> cityCodes;
	private TextView cityText;
	private List<LocationAmap> regions;
	/**
	 * Region code sent with the task; submitTask refuses to post while it is null.
	 */
	private String adcode;
	private String province; // saved province
	private String city; // saved city
	/**
	 * Index-aligned with cityNames: entry i of cityNames lists the cities of entry i here, and a
	 * region without children gets an empty list.
	 */
	private ArrayList<String> provinceNames = new ArrayList<String>();
	private ArrayList<ArrayList<String>> cityNames = new ArrayList<ArrayList<String>>();
	/**
	 * Tells the shared timePicker which date field and text view its selection belongs to.
	 */
	private boolean isStopPicking; // true while picking the stop time
	/**
	 * Null means no image. It switches a click on the image area between picking and zooming, and
	 * decides whether "imgUrl" is sent.
	 */
	private String imgUrl; // address of the uploaded image


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// bindViews must run first, since initListeners reads the view fields and the uploads use
		// the HUD that bindViews creates.
		bindViews();
		initListeners();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    // Result of the map screen started with request code 1 from the location click. The title
	    // becomes the address text and the coordinates are kept for submitTask.
	    if (requestCode == 1 && resultCode == 1) {
	    	String location = data.getStringExtra("title");
	    	latitude = data.getStringExtra("latitude");
			longitude = data.getStringExtra("longitude");
			locationEdit.setText(location);
	    }else if (requestCode == 8) { // picked images
	    	if(data == null || resultCode != RESULT_OK){
				return;
			}
	    	// The chosen paths are uploaded one at a time: this starts at pathIndex, and
	    	// uploadImageFile advances the index after each success.
	    	mUploadImgPath = data.getStringArrayListExtra("select_result");
	    	if(mUploadImgPath != null && mUploadImgPath.size() > 0){	    		
	    			uploadImage(mUploadImgPath.get(pathIndex));
	    	}
	    }else if (requestCode == 7) { // camera result
	        if (hasSdcard()) {
	        	// The camera result is read back from a fixed file name in external storage, not
	        	// from the returned intent.
	        	tempFile = new File(Environment.getExternalStorageDirectory(), "temp_photo.png");
	            if(tempFile.exists()){
	            	LogUtils.logDebug("\u62cd\u7167" + Uri.fromFile(tempFile));
	            	uploadImage(tempFile.getPath());
	            }
	        } else {
	        	ToastUtils.showMessage(PublisherFamousActivity.this, "\u672a\u627e\u5230\u5b58\u50a8\u5361\uff0c\u65e0\u6cd5\u5b58\u50a8\u7167\u7247\uff01");
	        }
	    }
	}
	
	// upload an image
	private void uploadImage(String pathString) {
		 // The HUD is shown once for a whole chain of uploads; later calls in the chain find it
		 // already showing and skip this.
		 if(mSVProgressHUD != null && !mSVProgressHUD.isShowing()){
			 mSVProgressHUD.showWithStatus("\u6b63\u5728\u4e0a\u4f20\u56fe\u7247...");
		}
		try {
			LogUtils.logDebug("\u672c\u5730\u5730\u5740--->  " + pathString);
			BitmapUtils tempImageBitmap = new BitmapUtils(this);
			imgView.setBackgroundDrawable(null);
			// The local file is displayed at once, before the upload finishes; a failed upload
			// later restores the default drawable.
			tempImageBitmap.display(imgView, pathString); // show the image
			
			// The upload needs a token first. Only an HTTP 200 passes the token response on; any
			// other code dismisses the HUD and leaves the preview showing.
			getImageToken(null, new DataBackCallback() {
				@Override
				public void onDataBackListener(String result, int httpCode) {
					if (httpCode == 200) {
						uploadImageFile(result,pathString);
					}else{
						mSVProgressHUD.dismiss();
					}
				}
			});
		} catch (Exception e) {
			// Any exception while preparing the upload deletes the camera temp file if it exists.
			if(tempFile != null && tempFile.exists()){
				tempFile.delete();
			}
		}
	}
	
	/**
	 * Parses the token response as Images and hands it to upload with the path and a ".jpg"
	 * suffix; a parse failure is logged and null is passed on. A non-empty result from upload is
	 * taken as the stored address.
	 */
	protected void uploadImageFile(String result,String path) {
		Images mImages;
		Gson gson = new Gson();
		try {
			mImages = gson.fromJson(result, Images.class);
		} catch (JsonSyntaxException e1) {
			mImages= null;
			e1.printStackTrace();
		}
		upload(mImages, path,".jpg", new DataBackCallback() {
			@Override
			public void onDataBackListener(String result, int httpCode) {
				if(!TextUtils.isEmpty(result)){
					// Each success overwrites imgUrl, so after several paths only the last address
					// is kept. Example: with pathIndex at 0 and three paths, indexes 0, 1 and 2
					// upload in turn, and imgUrl ends as the address of index 2.
					imgUrl = result;
					deleteImgView.setVisibility(View.VISIBLE);
					if(pathIndex < mUploadImgPath.size()-1){
						pathIndex ++;
						uploadImage(mUploadImgPath.get(pathIndex));
					}else{
						ToastUtils.showMessage(PublisherFamousActivity.this,
								"\u56fe\u7247\u4e0a\u4f20\u6210\u529f");	
						if(mSVProgressHUD!=null&&mSVProgressHUD.isShowing()){
							mSVProgressHUD.dismiss();
						}
					}
				}else{
					// An empty result counts as a failure: the preview returns to the default
					// image and the chain stops.
					ToastUtils.showMessage(PublisherFamousActivity.this,
							"\u56fe\u7247\u4e0a\u4f20\u5931\u8d25");
					imgView.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.publish_imgdefault));
					imgView.setImageDrawable(null);
					if(mSVProgressHUD!=null&&mSVProgressHUD.isShowing()){
						mSVProgressHUD.dismiss();
					}
				}
			}
		});
		
	}

	private void initListeners() {
		// The contact field is prefilled with the current user's username when a user is present.
		users = ((DataApplication)getApplication()).getCurrentUser();
		if(users != null){
			phoneEdit.setText(users.username);
		}
		titleText.setText(getResources().getString(R.string.famous));

		// Input type none keeps the soft keyboard from opening on the time fields; the picker sets
		// their text instead.
		startTimeText.setInputType(InputType.TYPE_NULL);
		stopTimeText.setInputType(InputType.TYPE_NULL);

		// The saved province and city default to empty strings, which initCityPicker treats as
		// nothing saved.
		province = PreferencesUtils.getString(this, "province", "");
		city = PreferencesUtils.getString(this, "city", "");
		// loadRegions must fill the name lists before initCityPicker hands them to the picker.
		loadRegions();
		initCityPicker();

		// date and time picker
		timePicker = new TimePickerView(this, TimePickerView.Type.ALL);
		timePicker.setCancelable(true);
		timePicker.setCyclic(true);
		timePicker.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Date date) {
				if (!isStopPicking) {
					startDate = date;
					startTimeText.setText(getTime(date));
				} else {
					stopDate = date;
					stopTimeText.setText(getTime(date));
				}
			}
		});

		// open the start time picker
		startTimeText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				KeyboardUtils.hideKeyboard(PublisherFamousActivity.this);
				isStopPicking = false;
				if (startDate == null) {
					timePicker.setTime(new Date());
				} else {
					timePicker.setTime(startDate);
				}
				timePicker.show();
			}
		});

		// open the stop time picker
		stopTimeText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				KeyboardUtils.hideKeyboard(PublisherFamousActivity.this);
				if (stopDate == null) {
					// With no stop date yet, the picker opens three days ahead: 1000*60*60*24*3 =
					// 259,200,000 ms, which still fits in an int.
					timePicker.setTime(new Date(System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 3)));
				} else {
					timePicker.setTime(stopDate);
				}
				isStopPicking = true;
				timePicker.show();
			}
		});

		// pick the location on the map
		locationText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(new Intent(PublisherFamousActivity.this,
						BasicMapActivity.class));
				startActivityForResult(myIntent,1);
			}
		});

		// back
		menuLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(PublisherFamousActivity.this);
			}
		});

		// publish
		releaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyboardUtils.hideKeyboard(PublisherFamousActivity.this);
				submitTask(); 
			}
		});

		awardEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String temp = s.toString().trim();

				// Only input that fails isValidDecimal is trimmed. Example: "3.14159" has posDot 1
				// and five decimal digits, so the text becomes "3.14" with the cursor at 4. ".5"
				// has posDot 0 and is cleared.
				if (!RegexUtils.isValidDecimal(temp)) {
					// position of the decimal point
					int posDot = temp.indexOf(".");
					// not an integer
					if (posDot != -1) {
						// more than two decimal places
						if (temp.substring(posDot + 1).length() > 2) {
							// keep only two decimal places
							String temp2 = temp.substring(0, posDot + 3);
							// setText runs this watcher again. The new text has at most two
							// decimals, so the trimming branch does not repeat.
							awardEdit.setText(temp.substring(0, posDot + 3));
							awardEdit.setSelection(temp2.length());
						}
					}

					// the first character is the decimal point
					if (posDot == 0) {
						awardEdit.setText("");
					}
				}

			}
		});

		imgLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no uploaded image, a click offers an action sheet to pick one. Otherwise it
				// opens ZoomActivity with the address as a one-element array under "uri".
				if (imgUrl== null) {
					setTheme(R.style.ActionSheetStyleIOS7);
					showActionSheet(new String[] {"\u62cd\u7167", "\u4ece\u76f8\u518c\u9009\u53d6" },
							1);
				} else {
					Intent intent = new Intent(PublisherFamousActivity.this, ZoomActivity.class);
		    	    Bundle bundle = new Bundle();
		    	    String[] uri = new String[]{imgUrl};
		    	    bundle.putSerializable("uri",uri);
		    	    intent.putExtras(bundle);
		    	    startActivity(intent);
					
				}
			}
		});

		deleteImgView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing imgUrl drops the image from the next submit and makes the next click on
				// the image area pick again.
				imgUrl = null;
				deleteImgView.setVisibility(View.GONE);
				imgView.setImageResource(R.drawable.publish_imgdefault);
			}
		});
	}
	
	/**
	 * Builds provinceNames and cityNames as parallel lists from the area list. It records by name
	 * the code of every city, and of every region without children.
	 */
	private void loadRegions() {
		regions = LocationUtils.loadAreaList(this);
		provinceCodes = new HashMap<String, String>();
		cityCodes = new HashMap<String, String>();

		for (int i = 0; i < regions.size(); i++) {
			ArrayList<String> cityList = new ArrayList<String>();
			provinceNames.add(regions.get(i).name);
			provinceCodes.put(regions.get(i).name, regions.get(i).adcode);

			if (regions.get(i).children.size() > 0) {
				for (int j = 0; j < regions.get(i).children.size(); j++) {
					cityList.add(regions.get(i).children.get(j).name);
					cityCodes.put(regions.get(i).children.get(j).name,
							regions.get(i).children.get(j).adcode);
				}
			} else {
				cityCodes.put(regions.get(i).name, regions.get(i).adcode);
			}
			cityNames.add(cityList);
		}
		// drop the first two region entries
		provinceNames.remove(0);
		cityNames.remove(0);
		provinceNames.remove(0);
		cityNames.remove(0);
	}

	/**
	 * Restores the saved province and city into the picker and cityText, and sets adcode from
	 * them. Any exception while restoring is ignored and leaves the defaults.
	 */
	private void initCityPicker() {
		cityPicker = new OptionsPickerView<String>(this);
		cityPicker.setCancelable(true);
		cityPicker.setPicker(provinceNames, cityNames, true);
		cityPicker.setTitle("\u9009\u62e9\u57ce\u5e02");
		cityPicker.setCyclic(false, false, false);
		try {
			if (!province.equals("")) {
				for (int i = 0; i < provinceNames.size(); i++) {
					if (province.equals(provinceNames.get(i))) {
						provinceIndex = i;
						break;
					}
				}
				if (!city.equals("") && provinceIndex != -1) {
					for (int i2 = 0; i2 < cityNames.get(provinceIndex).size(); i2++) {
						if (city.equals(cityNames.get(provinceIndex).get(i2))) {
							adcode = cityCodes.get(city);
							cityIndex = i2;
							break;
						}
					}
					// The label shows the saved names as stored, even when the city is not in the
					// list; adcode then falls back to the first city of the province.
					cityText.setText(province + city);

					if (cityIndex == -1) {
						adcode = cityCodes.get(cityNames.get(provinceIndex)
								.get(0));
					} else {
						adcode = cityCodes.get(cityNames.get(provinceIndex)
								.get(cityIndex));
					}

					cityPicker.setSelectOptions(provinceIndex, cityIndex);
				} else if (provinceIndex != -1) {

					cityText.setText(province + cityNames.get(provinceIndex).get(0));

					cityPicker.setSelectOptions(provinceIndex, 0);
					adcode = cityCodes.get(cityNames.get(provinceIndex).get(0));
				}
			}
		} catch (Exception e) {

		}

		cityPicker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				// selected positions of the three levels
				String tx = "";
				// A province with no cities is shown by its own name, and its code comes from the
				// cityCodes entry that loadRegions made under that name.
				if (cityNames.get(options1) == null
						|| cityNames.get(options1).size() <= 0) {
					tx = provinceNames.get(options1);
					adcode = cityCodes.get(tx);
				} else {
					tx = provinceNames.get(options1)
							+ cityNames.get(options1).get(option2);
					// An empty city name is resolved by comparing the province name with two fixed
					// strings, each mapped to a fixed code. For any other province adcode stays
					// unchanged in this case.
					if (TextUtils.isEmpty(cityNames.get(options1)
							.get(option2))) {
						if ("\u5168\u56fd".equals(provinceNames.get(options1))) {
							adcode = "000000";
						} else if ("\u7ebf\u4e0a".equals(provinceNames
								.get(options1))) {
							adcode = "000001";
						}
					} else {
						adcode = cityCodes.get(cityNames.get(options1).get(
								option2));
					}
				}
				cityText.setText(tx);
			}
		});
		cityText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyboardUtils.hideKeyboard(PublisherFamousActivity.this);
				cityPicker.show();
			}
		});
	}

	/**
	 * Checks only that each required field is non-empty, in the order shown, stopping at the first
	 * empty one with a toast; formats and the optional link are checked later in submitTask.
	 * Title, contact, reward and head count are trimmed, so spaces alone count as empty for them;
	 * the other fields are not trimmed.
	 */
	private boolean validateInput() {
		String title = titleEdit.getText().toString().trim();
		String phone = phoneEdit.getText().toString().trim();
		String award = awardEdit.getText().toString().trim();
		String sampleNum = sampleNumEdit.getText().toString().trim();
		String location = locationEdit.getText().toString();
		String startTime = startTimeText.getText().toString();
		String stopTime = stopTimeText.getText().toString();
		String description = descriptionEdit.getText().toString();
		String receiveMethod = receiveMethodEdit.getText().toString();

		if (title == null || title.equals("")) {
			ToastUtils.showMessage(this, "\u6807\u9898\u4e0d\u80fd\u4e3a\u7a7a");
			return false;
		}

		if (phone == null || phone.equals("")) {
			ToastUtils.showMessage(this, "\u8054\u7cfb\u65b9\u5f0f\u4e0d\u80fd\u4e3a\u7a7a");
			return false;
		}

		if (sampleNum == null || sampleNum.equals("")) {
			ToastUtils.showMessage(this, "\u4eba\u6570\u4e0d\u80fd\u4e3a\u7a7a");
			return false;
		}

		if (award == null || award.equals("")) {
			ToastUtils.showMessage(this, "\u62a5\u916c\u4e0d\u80fd\u4e3a\u7a7a");
			return false;
		}

		if (location == null || location.equals("")) {
			ToastUtils.showMessage(this, "\u5730\u5740\u4e0d\u80fd\u4e3a\u7a7a");
			return false;
		}
		if (startTime == null || startTime.equals("")) {
			ToastUtils.showMessage(this, "\u6d3b\u52a8\u5f00\u59cb\u65f6\u95f4\u4e0d\u80fd\u4e3a\u7a7a");
			return false;
		}
		if (stopTime == null || stopTime.equals("")) {
			ToastUtils.showMessage(this, "\u6d3b\u52a8\u7ed3\u675f\u65f6\u95f4\u4e0d\u80fd\u4e3a\u7a7a");
			return false;
		}
		if (description == null || description.equals("")) {
			ToastUtils.showMessage(this, "\u4efb\u52a1\u63cf\u8ff0\u4e0d\u80fd\u4e3a\u7a7a");
			return false;
		}
		if (receiveMethod == null || receiveMethod.equals("")) {
			ToastUtils.showMessage(this, "\u4efb\u52a1\u7801\u63a5\u53d7\u65b9\u5f0f\u4e0d\u80fd\u4e3a\u7a7a");
			return false;
		}

		return true;
	}

	/**
	 * Runs validateInput, then each further check in turn; any failure shows a toast and posts
	 * nothing. Only when every check passes is the button disabled and the request sent.
	 */
	private void submitTask() {
		if(validateInput()){
			String phoneNumber = phoneEdit.getText().toString().trim();
			if(isContains(phoneNumber)){
				ToastUtils.showMessage(this, "\u8054\u7cfb\u65b9\u5f0f\u4e2d\u4e0d\u80fd\u5305\u542b\" ' \\ \u7b26\u53f7");
				return;
			}
			
			if(!RegexUtils.isValidDecimal(awardEdit.getText().toString().trim())){
				ToastUtils.showMessage(this, "\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u62a5\u916c");
				return;
			}
			
			// The reward is converted to cents. Example: "12.5" becomes 1250 and passes; "0.99"
			// becomes 99 and is refused because it is below 100.
			int award = (int) DecimalMath.multiply2(Double.parseDouble(awardEdit.getText().toString().trim()), 100.0);
			 if (award < 100) {
				ToastUtils.showMessage(PublisherFamousActivity.this, "\u4efb\u52a1\u62a5\u916c\u4e0d\u80fd\u4f4e\u4e8e1\u5143");
			} else {
				Map<String,String> params=new HashMap<String, String>();
				String title = titleEdit.getText().toString();
				if(isContains(title)){
					ToastUtils.showMessage(this, "\u6807\u9898\u4e2d\u4e0d\u80fd\u5305\u542b\" ' \\ \u7b26\u53f7");
					return;
				}
				try{
					// A head count of zero stops the submit with a toast.
					int joinnum = Integer.parseInt(sampleNumEdit.getText().toString().trim());
					if(joinnum == 0){
						ToastUtils.showMessage(this, "\u8bf7\u586b\u5199\u6b63\u786e\u7684\u4eba\u6570");
						return;
					}
				}catch(NumberFormatException e){
					e.printStackTrace();
				}
				params.put("contact", phoneEdit.getText().toString());
				params.put("sampleNum", sampleNumEdit.getText().toString().trim());
				params.put("award", award + "");
				params.put("title", title);
				 
				String description = descriptionEdit.getText().toString();
				String lineSeparator = System.getProperty("line.separator");
				if(isContains(description)){
					ToastUtils.showMessage(this, "\u63cf\u8ff0\u4e2d\u4e0d\u80fd\u5305\u542b\" ' \\ \u7b26\u53f7");
					return;
				}
				String location = locationEdit.getText().toString();
				if(isContains(location)){
					ToastUtils.showMessage(this, "\u5730\u5740\u4e2d\u4e0d\u80fd\u5305\u542b\" ' \\ \u7b26\u53f7");
					return;
				}
				String receiveMethod = receiveMethodEdit.getText().toString();
				if(isContains(receiveMethod)){
					ToastUtils.showMessage(PublisherFamousActivity.this, "\u4efb\u52a1\u7801\u63a5\u6536\u65b9\u5f0f\u4e2d\u4e0d\u80fd\u5305\u542b\" ' \\ \u7b26\u53f7");
					return;
				}
				// Line separators become a literal backslash followed by n. Example: "a", a
				// newline and "b" are sent as the four characters a, \, n, b.
				String resultInfo = description.replaceAll(lineSeparator, "\\\\n");
				String resultText = receiveMethod.replaceAll(lineSeparator,"\\\\n");
				String resultLocation = location.replaceAll(lineSeparator,"\\\\n");
				LogUtils.logInfo("resultInfo", resultInfo);
				params.put("discription", resultInfo);
				params.put("receiveMethod", resultText);
				if (adcode == null) {
					ToastUtils.showMessage(PublisherFamousActivity.this, "\u8bf7\u9009\u62e9\u4efb\u52a1\u6d3b\u52a8\u57ce\u5e02");
				} else {
					params.put("adcode", adcode);
					LogUtils.logDebug(adcode);
					params.put("location",resultLocation);
					if (longitude != null) {
						params.put("longitude",longitude );
					}
					if (latitude != null) {
						params.put("latitude", latitude);
					}
					// Each time text is compared with a fixed string before StringToLong turns the
					// shown text into a number for the request.
					if (startTimeText.getText().toString().equals("\u4efb\u52a1\u5f00\u59cb\u65f6\u95f4")) {
						ToastUtils.showMessage(PublisherFamousActivity.this, "\u4efb\u52a1\u5f00\u59cb\u65f6\u95f4\u4e0d\u80fd\u4e3a\u7a7a");
					} else {							
						params.put("startTime", String.valueOf(StringToLong(startTimeText.getText().toString())));
						if (stopTimeText.getText().toString().equals("\u4efb\u52a1\u7ed3\u675f\u65f6\u95f4")) {
							ToastUtils.showMessage(PublisherFamousActivity.this, "\u4efb\u52a1\u7ed3\u675f\u65f6\u95f4\u4e0d\u80fd\u4e3a\u7a7a");
						} else {
							params.put("stopTime", String.valueOf(StringToLong(stopTimeText.getText().toString())));
							String linkU = linkUrlEdit.getText().toString();
							// The link is optional. When present, it must pass isValidUrl and
							// isContains before it is added.
							if(!TextUtils.isEmpty(linkU)){
								if(!RegexUtils.isValidUrl(linkU)){
									ToastUtils.showMessage(this, "\u8bf7\u586b\u5199\u6b63\u786e\u7684\u94fe\u63a5\u5730\u5740");
									return;
								}
								if(isContains(linkU)){
									ToastUtils.showMessage(this, "\u94fe\u63a5\u5730\u5740\u4e2d\u4e0d\u80fd\u5305\u542b\" ' \\ \u7b26\u53f7");
									return;
								}
								params.put("linkUrl",linkU);
							}
							
							// uploaded image address
							if (!TextUtils.isEmpty(imgUrl)) {
								params.put("imgUrl", imgUrl);
							}
							
							// The button stays disabled while the request runs. It is enabled
							// again when the callback returns, and in onResume.
							releaseButton.setEnabled(false);
							releaseButton.setText("\u6b63\u5728\u63d0\u4ea4\uff0c\u8bf7\u7a0d\u5019...");
							
							postResultData("/publishers/offlineboosts", params, new DataBackCallback() {
								@Override
								public void onDataBackListener(String result,
										int httpCode) {
									if (httpCode == 200){
										try {
											JSONObject temp = new JSONObject(result);
											String id = temp.getString("id");
									        Intent intent = new Intent();
									        intent.putExtra("taskId", id );
									        intent.putExtra("type", "OFFLINEBOOST");
									        intent.putExtra("taskTitle", titleEdit.getText().toString());
									        // The amount to pay is the reward in cents times the
									        // head count. Example: 1250 cents for 4 people gives
									        // 5000.
									        int payAmount = award * Integer.parseInt(sampleNumEdit.getText().toString().trim());
									        intent.putExtra("payMoney", payAmount);
									        intent.putExtra("title", getResources().getString(R.string.famous));
									        intent.setClass(PublisherFamousActivity.this,PayTaskActivity.class);
									        startActivityForResult(intent,3);
									        // The form closes right after the payment screen is
									        // started.
									        PublisherFamousActivity.this.finish(PublisherFamousActivity.this);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										
									}
									
									releaseButton.setEnabled(true);
									releaseButton.setText("\u53d1\u5e03");
								}
							});
						}
					}
				}	
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// Resets the button in case the screen was left while a submit was still running.
		releaseButton.setEnabled(true);
		releaseButton.setText("\u53d1\u5e03");
	}
	
	private void bindViews() {
		setContentView(R.layout.publisher_famous);
		View headerView = findViewById(R.id.header);
		titleText = (TextView) headerView.findViewById(R.id.tv_title);
		menuLayout = (RelativeLayout) headerView.findViewById(R.id.btn_menu);
		titleEdit = (EditText) findViewById(R.id.et_title);
		phoneEdit = (EditText) findViewById(R.id.et_phone);
		awardEdit = (EditText) findViewById(R.id.et_award);
		sampleNumEdit = (EditText) findViewById(R.id.et_sampleNum);
		locationText = (TextView) findViewById(R.id.tv_location);
		locationEdit = (EditText) findViewById(R.id.et_location);
		startTimeText = (TextView) findViewById(R.id.tv_startTime);
		deleteImgView = (ImageView) findViewById(R.id.iv_del);
		stopTimeText = (TextView) findViewById(R.id.tv_stopTime);
		descriptionEdit = (EditText) findViewById(R.id.et_discription);
		linkUrlEdit = (EditText) findViewById(R.id.et_linkUrl);
		imgLayout = (LinearLayout) findViewById(R.id.ll_imgurl);
		imgView = (ImageView) findViewById(R.id.iv_img);
		receiveMethodEdit = (EditText) findViewById(R.id.et_receiveMethod);
		releaseButton = (Button) findViewById(R.id.btn_release);
		cityText = (TextView) findViewById(R.id.tv_city);
		
		// The HUD is created once here and shared by every step of the image upload.
		if (mSVProgressHUD == null) {
			mSVProgressHUD = new SVProgressHUD(this);
		}
		
	}
}
