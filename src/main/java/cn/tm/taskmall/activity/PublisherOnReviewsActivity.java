/*
 * Lets a publisher create or edit an online task, or an e-commerce variant when a module type is
 * passed, then send it to the server and open the payment screen. onCreate binds the views;
 * initData then reads the optional task, its step list and module type from the launching Intent,
 * fills the form and wires the listeners, while loadDictionaries fetches the category list the
 * type picker needs. Steps live in the shared steps list, are shown through StepsAdapter, are
 * edited in PublisherOnLineCountActivity, and are merged back in onActivityResult using
 * editingStepIndex. submit checks the form and POSTs a new task, or PUTs an update when a boostId
 * was given.
 */
package cn.tm.taskmall.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.ActivityStack;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.HttpRequester.ResultCallback;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.LoginHelper.LoginListener;
import cn.tm.taskmall.util.RegexUtils;
import cn.tm.taskmall.util.TimeUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.APOnLineBoost;
import cn.tm.taskmall.entity.OnLineSteps;
import cn.tm.taskmall.entity.ResourcesTypes;
import cn.tm.taskmall.view.OptionsPickerView;
import cn.tm.taskmall.view.OptionsPickerView.OnOptionsSelectListener;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.TimePickerView;
import cn.tm.taskmall.view.TimePickerView.OnTimeSelectListener;
import cn.tm.taskmall.view.TimePickerView.Type;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @类说明：发布在线任务
 */
public class PublisherOnReviewsActivity extends BaseActivity{
	private TextView tvTitle;
	private RelativeLayout btnMenu;
	private EditText etTitle, etAward, etSampleNum, etDescription;
	private TextView tvStopTime;
	private Button btnRelease;
	private GridView gridView;
	private TimePickerView timePicker;
	/**
	 * Set to true each time the time picker is opened.
	 */
	private boolean pickingTime;
	private StepsAdapter stepsAdapter;
	/**
	 * Ordered task steps shared by the adapter, the editor result handler and submit; null until a
	 * step is passed in or added.
	 */
	private List<OnLineSteps> steps;
	/**
	 * The task being edited, or a fresh instance when none was passed, so later code can write
	 * typeName and typeId into it without a null check.
	 */
	private APOnLineBoost boost;
	/**
	 * A non-null moduleType switches titles and endpoints to the e-commerce variant and drops the
	 * category requirement; boostId present means update rather than create.
	 */
	private String moduleType, boostId;
	private LinearLayout llTopTip, llTip, llType;
	private TextView tvType;
	private OptionsPickerView typePicker;
	private ArrayList<String> typeNames;
	/**
	 * Maps each category name shown in the picker to its server id; submit looks up the id by the
	 * text currently in tvType.
	 */
	private Map<String, String> typeIds;
	private ResourcesTypes resourcesTypes;
	/**
	 * Index into typeNames of the chosen category; kept in step with the picker's selection.
	 */
	private int selectedTypeIndex;
	/**
	 * Position of the step slot whose editor was last opened; -1 means no edit is pending, so a
	 * deletion result is ignored.
	 */
	private int editingStepIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views must be bound before initData, because initData writes into them and attaches
		// listeners.
		initViews();
		initData();
	}

	private void initViews() {
		setContentView(R.layout.publisher_onreviews);
		View headView = findViewById(R.id.header);
		tvTitle = (TextView) headView.findViewById(R.id.tv_title);
		btnMenu = (RelativeLayout) headView.findViewById(R.id.btn_menu);
		etTitle = (EditText) findViewById(R.id.et_title);
		etAward = (EditText) findViewById(R.id.et_award);
		etSampleNum = (EditText) findViewById(R.id.et_sampleNum);
		tvStopTime = (TextView) findViewById(R.id.tv_stopTime);
		etDescription = (EditText) findViewById(R.id.et_discription);
		gridView = (GridView) findViewById(R.id.gv);
		btnRelease = (Button) findViewById(R.id.btn_release);
		llTopTip = (LinearLayout) findViewById(R.id.ll_top_tip);
		llTip = (LinearLayout) findViewById(R.id.ll_tip);
		llType = (LinearLayout) findViewById(R.id.ll_type);
		tvType = (TextView) findViewById(R.id.tv_type);
		if (mSVProgressHUD == null) {
			mSVProgressHUD = new SVProgressHUD(this);
		}
	}

	@SuppressWarnings("unchecked")
	private void initData() {
		// The launching Intent may carry an existing task and its steps for editing; both are
		// absent when creating a new one.
		users = getUsers(this);
		Intent intent = getIntent();
		boostId = intent.getStringExtra("boostId");
		steps = (List<OnLineSteps>) intent.getSerializableExtra("OnLineSteps");
		boost = (APOnLineBoost) intent.getSerializableExtra("APOnLineBoost");
		moduleType = intent.getStringExtra("moduleType");
		if (typePicker == null) {
			typePicker = new OptionsPickerView(this);
		}
		// Category selection stays disabled until loadDictionaries gets a 200 reply, so the picker
		// is never shown with an empty list.
		tvType.setEnabled(false);
		if (typeNames == null) {
			typeNames = new ArrayList<String>();
		}
		loadDictionaries();
		tvTitle.setText(getResources().getString(R.string.onreviews));
		// The e-commerce module hides the tip rows and the category row, matching checkInput and
		// submit, which skip the category there.
		if(moduleType != null && moduleType.equals("ECOMMERCE")){
			tvTitle.setText(getResources().getString(R.string.electricity));
			llTopTip.setVisibility(View.GONE);
			llTip.setVisibility(View.GONE);
			llType.setVisibility(View.GONE);
		}
		if (boost != null) {
			etTitle.setText(boost.title);
			// The stored award is in hundredths (submit multiplies by 100), so it is divided back
			// by 100 to two places for display.
			etAward.setText(String.valueOf(DecimalMath.divideToString(
					boost.award, 100.0, 2)));
			etSampleNum.setText(String.valueOf(boost.sampleNum));
			tvStopTime.setText(String.valueOf(longToDate(boost.stopTime)));
			etDescription.setText(boost.description);
			// Seeds stopDate so the time picker opens at the task's current end time instead of
			// the default.
			stopDate = new Date(boost.stopTime);
		} else {
			boost = new APOnLineBoost();
		}
		// 未设置时长的步骤默认一小时
		if (steps != null && moduleType == null){
			for(int m=0;m<steps.size();m++){
				if (steps.get(m).duration == null) {
					steps.get(m).duration = 3600;
				}
			}
		}
		btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(PublisherOnReviewsActivity.this);
			}
		});
		stepsAdapter = new StepsAdapter();
		gridView.setAdapter(stepsAdapter);
		// Blocks the soft keyboard on the stop-time field; the value can only come from the time
		// picker.
		tvStopTime.setInputType(InputType.TYPE_NULL);
		timePicker = new TimePickerView(this, Type.ALL);
		timePicker.setCyclic(true);
		timePicker.setCancelable(true);
		timePicker.setOnTimeSelectListener(new OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Date time) {
				String date = getTime(time);
				// A picked time is accepted only between 24 hours and 30 days from now; anything
				// else shows a message and leaves stopDate and the field unchanged.
				if (time.getTime() < TimeUtils.currentMillis()) {
					ToastUtils.showMessage(PublisherOnReviewsActivity.this,
							"任务结束时间不能早于当前时间");
					return;
				}
				if (time.getTime() < TimeUtils.currentMillis() + 24
						* 60 * 60 * 1000) {
					ToastUtils.showMessage(PublisherOnReviewsActivity.this,
							"任务时间最短需要24小时");
					return;
				}
				// The 30-day limit is 2,592,000,000 ms, which exceeds the int maximum of
				// 2,147,483,647, so the 24L literal makes the product long.
				if (time.getTime() > TimeUtils.currentMillis()
						+ 24L * 60 * 60 * 1000 * 30) {
					ToastUtils.showMessage(PublisherOnReviewsActivity.this,
							"任务时间最长只能30天");
					return;
				}
				stopDate = time;
				tvStopTime.setText(date);
			}
		});
		tvStopTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyboardUtils.hideKeyboard(PublisherOnReviewsActivity.this);
				// With no end time chosen yet, the picker opens three days ahead (259,200,000 ms,
				// which still fits in an int).
				if (stopDate == null) {
					timePicker.setTime(new Date(System.currentTimeMillis()
							+ 3 * 24 * 60 * 60 * 1000));
				} else {
					timePicker.setTime(stopDate);
				}
				pickingTime = true;
				timePicker.show();
			}
		});
		etAward.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String temp = s.toString().trim();
				// When the text is not a valid decimal, it is cut to two digits after the dot, so
				// "3.456" becomes "3.45" with the cursor moved to the end. The setText call fires
				// this watcher again, but the shortened text no longer has more than two decimals,
				// so it is not cut again.
				if (!RegexUtils.isValidDecimal(temp)) {
					int posDot = temp.indexOf(".");

					if (posDot != -1) {
						int dotLen = temp.substring(posDot + 1).length();
						if (dotLen > 2) {
							temp = temp.substring(0, posDot + 3);
							etAward.setText(temp);
							etAward.setSelection(temp.length());
						}
					}
					// 小数点在首位
					if (0 == posDot) {
						etAward.setText("");
					}
				}
			}
		});
		btnRelease.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyboardUtils.hideKeyboard(PublisherOnReviewsActivity.this);
				submit();
			}
		});
		tvType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyboardUtils.hideKeyboard(PublisherOnReviewsActivity.this);
				// Reopens the picker on the current choice, which loadDictionaries may have set to
				// the edited task's category.
				typePicker.setSelectOptions(selectedTypeIndex);
				typePicker.show();
			}
		});
		typePicker.setOnoptionsSelectListener(new OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int index1, int index2, int index3) {
				tvType.setText(typeNames.get(index1));
				selectedTypeIndex = index1;
			}
		});
	}

	/**
	 * Requests the ONLINE_BOOST dictionary, passing the type list as a JSON array, and fills
	 * typeNames, typeIds and the picker from the reply. The progress dialog is dismissed whatever
	 * the response code.
	 */
	private void loadDictionaries() {
		if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("请稍候...");
		}
		Map<String, String> map = new HashMap<String, String>();
		String[] types = { "ONLINE_BOOST" };
		map.put("type", new Gson().toJson(types));
		getResultData("/publishers/resources/dictionaries", map, new DataBackCallback() {

			@Override
			public void onDataBackListener(String resultInfo, int code) {
				if (code == 200) {
					tvType.setEnabled(true);
					Gson gson = new Gson();
					try {
						// A malformed body is only logged; resourcesTypes then stays as it was,
						// and no list is built when it is null.
						resourcesTypes = gson.fromJson(resultInfo, ResourcesTypes.class);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
					if (resourcesTypes != null) {
						if (typeIds == null) {
							typeIds = new HashMap<String, String>();
						} else {
							typeIds.clear();
						}
						selectedTypeIndex = 0;
						// Finds the edited task's category position: the counter grows for each
						// entry before the match and stops at the match. For example, if the third
						// entry's id equals boost.typeId, the index ends at 2. With no typeId, or
						// no match, the first entry is used.
						boolean isFound = false;
						if(resourcesTypes.ONLINE_BOOST != null){
							for (int i = 0; i < resourcesTypes.ONLINE_BOOST.size(); i++) {
								typeNames.add(resourcesTypes.ONLINE_BOOST.get(i).name);
								typeIds.put(resourcesTypes.ONLINE_BOOST.get(i).name, resourcesTypes.ONLINE_BOOST.get(i).id);
								if (boost != null && !TextUtils.isEmpty(boost.typeId)) {
									if (resourcesTypes.ONLINE_BOOST.get(i).id.equals(boost.typeId)) {
										isFound = true;
									}
									if (!isFound) {
										selectedTypeIndex++;
									}
								}
							}
						}
						if (!isFound) {
							selectedTypeIndex = 0;
						}
						// Writes the chosen category back into boost. An empty list makes
						// typeNames.get throw; the catch swallows this, leaving the label and the
						// picker unset.
						try {
							tvType.setText(typeNames.get(selectedTypeIndex));
							boost.typeName = typeNames.get(selectedTypeIndex);
							boost.typeId = typeIds.get(boost.typeName);
							typePicker.setPicker(typeNames);
							typePicker.setCyclic(false);
							typePicker.setCancelable(true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
					mSVProgressHUD.dismiss();
				}
			}
		});
	}

	/**
	 * Checks required fields in a fixed order and shows a message for only the first empty one.
	 * The category is required only for online tasks, that is when moduleType is empty.
	 */
	private boolean checkInput() {
		String title = etTitle.getText().toString().trim();
		String award = etAward.getText().toString().trim();
		String sampleNum = etSampleNum.getText().toString().trim();
		String endTime = tvStopTime.getText().toString();
		String discription = etDescription.getText().toString();

		if (title == null || title.equals("")) {
			ToastUtils.showMessage(this, "标题不能为空");
		} else if (sampleNum == null || sampleNum.equals("")) {
			ToastUtils.showMessage(this, "人数不能为空");
		} else if (award == null || award.equals("")) {
			ToastUtils.showMessage(this, "报酬不能为空");
		} else if (endTime == null || endTime.equals("")) {
			ToastUtils.showMessage(this, "活动结束时间不能为空");
		} else if (discription == null || discription.equals("")) {
			ToastUtils.showMessage(this, "任务描述不能为空");
		} else if (TextUtils.isEmpty(tvType.getText().toString())
				&& TextUtils.isEmpty(moduleType)) {
			ToastUtils.showMessage(this, "分类不能为空");
		} else {
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 comes from openStepEditor, and result code 2 is what the step editor
		// returns. A null step means the step being edited should be removed; otherwise the step
		// replaces the edited slot, or is appended when that slot is the trailing add cell (index
		// equal to the list size).
		if (requestCode == 1 && resultCode == 2) {
			OnLineSteps step = (OnLineSteps) data
					.getSerializableExtra("OnLineSteps");
			if (step == null) {
				if (editingStepIndex != -1) {
					removeStep(editingStepIndex);
					editingStepIndex = -1;
				}
			} else {
				if (steps == null) {
					steps = new ArrayList<OnLineSteps>();
				}
				if (editingStepIndex != -1 && editingStepIndex < steps.size()) {
					steps.set(editingStepIndex, step);
				} else {
					steps.add(step);
				}
				stepsAdapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Runs the remaining checks, builds the form map and sends it. It is also re-entered after a
	 * successful re-login on a 403 reply, so it rebuilds everything from the current views each
	 * time.
	 */
	private void submit() {
		if (!checkInput())
			return;

		if (!RegexUtils.isValidDecimal(etAward.getText().toString().trim())) {
			ToastUtils.showMessage(this, "请输入正确的报酬");
			return;
		}

		String token = getToken();
		HttpRequester httpRequester = new HttpRequester();

		// The award is sent in hundredths: "1.25" becomes 125, and anything under 10 (below 0.1)
		// is refused.
		final int award = (int) DecimalMath.multiply2(
				Double.parseDouble(etAward.getText().toString().trim()), 100.0);
		if (award < 10) {
			ToastUtils.showMessage(this, "任务报酬不能低于0.1元");
			return;
		}
		String title = etTitle.getText().toString();
		if (isContains(title)) {
			ToastUtils.showMessage(this, "标题中不能包含\" ' \\ 符号");
			return;
		}
		try {
			// A sample count of zero is refused. Text that fails to parse is only logged here, and
			// the raw text is still sent in the map.
			int sampleNum = Integer.parseInt(etSampleNum.getText().toString().trim());
			if (sampleNum == 0) {
				ToastUtils.showMessage(this, "请填写正确的人数");
				return;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("sampleNum", etSampleNum.getText().toString().trim());
		map.put("award", String.valueOf(award));
		map.put("title", title);
		if (TextUtils.isEmpty(moduleType)) {
			// Category id is looked up by the visible label, since typeIds is keyed by name.
			map.put("typeId", typeIds.get(tvType.getText().toString()));
		}
		String resultInfo = etDescription.getText().toString();
		String mSystem = System.getProperty("line.separator");// 获取系统的换行符
		if (isContains(resultInfo)) {
			ToastUtils.showMessage(this, "描述中不能包含\" ' \\ 符号");
			return;
		}
		LogUtils.logError("resultInfo", resultInfo);
		// Each line separator becomes a literal backslash followed by n; the four backslashes in
		// the source give two in the regex replacement, which yields one in the output.
		resultInfo = resultInfo.replaceAll(mSystem, "\\\\n");
		map.put("description", resultInfo);
		LogUtils.logError("resultInfo  replaceAll", resultInfo);

		// Compared against the field's placeholder text, which the field holds until a time is
		// picked.
		if(tvStopTime.getText().toString().equals("任务结束时间")){
			ToastUtils.showMessage(this, "任务结束时间不能为空");
			return;
		}
		map.put("stopTime", String.valueOf(StringToLong(tvStopTime.getText()
				.toString())));
		String json = getStepsJson();
		// The null check comes first so steps.size() is not reached when there are no steps.
		if (json == null || steps.size() == 0){
			ToastUtils.showMessage(this, "任务步骤不能为空");
			return;
		}
		boolean isHasCommit = false;
		// At least one step must ask the worker to submit text or a picture, checked as commitText
		// or commitPic equal to "YES".
		for(int i = 0;i < steps.size(); i++){
			if(steps.get(i).commitText.equals("YES")|| steps.get(i).commitPic.equals("YES")){
				isHasCommit = true;
				break;
			}
			else{
				isHasCommit = false;
			}
		}
		if(!isHasCommit){
			ToastUtils.showMessage(this, "任务步骤中至少有一个需提交资料");
			return;
		}
		map.put("procedures", json);
		// Disabled during the request to block double submission; each callback path re-enables it
		// except the re-login path, which returns early and leaves it to the retried submit.
		btnRelease.setEnabled(false);
		btnRelease.setText("正在提交，请稍候...");
		// An existing task id means a PUT update, which answers 204; otherwise a POST create
		// answers 200 with the new id.
		if (boostId != null) {
			String url = "";
			// 区分类型
			if (null != moduleType) {
				url = "/publishers/ecommerces/" + boostId + "/updates";
			} else {
				url = "/publishers/onlineboosts/" + boostId + "/updates";
			}
			httpRequester.putRequest(PublisherOnReviewsActivity.this, url, map,
					token, new ResultCallback() {
				@Override
				public void onBackListener(String resultInfo, int code) {
					if (code == 204) {
						// Closes any payment screen still open from an earlier attempt before a
						// fresh one is started for the updated task.
						for (Activity activity : ActivityStack.getInstance().activities) {
							if (activity instanceof PayTaskActivity) {
								((PayTaskActivity) activity)
										.finish((PayTaskActivity) activity);
							}
						}
						Intent intent = new Intent();
						intent.putExtra("taskId", boostId);
						intent.putExtra("type", "ONLINEBOOST");
						intent.putExtra("taskTitle", etTitle.getText()
								.toString());
						// payMoney is award times sample count in hundredths, so 1.50 for 10
						// people sends 150 × 10 = 1500.
						intent.putExtra(
								"payMoney",
								(award * Integer.parseInt(etSampleNum.getText()
										.toString().trim())));
										if (moduleType != null) {
											intent.putExtra("type", moduleType);
											intent.putExtra(
													"title",
													getResources()
													.getString(
															R.string.electricity));
										} else {
											intent.putExtra("type", "ONLINEBOOST");
											intent.putExtra("title",
													getResources()
													.getString(R.string.onreviews));
										}
										intent.setClass(
												PublisherOnReviewsActivity.this,
												PayTaskActivity.class);
										startActivityForResult(intent, 3);

										finish(PublisherOnReviewsActivity.this);
									} else if (code == 403) {
										try {
											JSONObject result = new JSONObject(
													resultInfo);
											int errCode = result.getInt("code");
											if (errCode == 2) {
												LoginHelper
												.login(PublisherOnReviewsActivity.this,
														false, null, null,
														new LoginListener() {
													@Override
													public void onLoginListener(
															String resultInfo,
															int code) {
														if (code == 200) {
															setToken(resultInfo);
															submit();
														}
													}
												});
												return;
											} else if (errCode == 3) {
												String msg = result
														.getString("msg");
												ToastUtils.showMessage(
														PublisherOnReviewsActivity.this,
														msg);
											}
										} catch (JSONException e) {
											ToastUtils.showMessage(
													PublisherOnReviewsActivity.this,
													getResources().getString(
															R.string.dialog_error));
										}
									} else if (code == 500) {
										ToastUtils
										.showMessage(
												PublisherOnReviewsActivity.this,
												getResources()
												.getString(
														R.string.dialog_error));
									} else if (code == 0) {
										ToastUtils
										.showMessage(
												PublisherOnReviewsActivity.this,
												getResources().getString(
														R.string.dialog_net_tip));
									}
									btnRelease.setEnabled(true);
									btnRelease.setText("发布");
								}
							});
		} else {
			String url = "";
			// 区分类型
			if (null != moduleType) {
				url = "/publishers/ecommerces";
			} else {
				url = "/publishers/onlineboosts";
			}
			httpRequester.postRequest(this, url, map, token, new ResultCallback() {
				@Override
				public void onBackListener(String resultInfo, int code) {
					// The new task id is read from the reply body and becomes the payment screen's
					// taskId. If it cannot be parsed, nothing opens and the button is re-enabled
					// below.
					if (code == 200) {
						Intent intent;
						String orderId = "";
						try {
							orderId = new JSONObject(resultInfo).getString("id");
							intent = new Intent();
							intent.putExtra("taskId", orderId);
							if (moduleType != null) {
								intent.putExtra("type", moduleType);
								intent.putExtra(
										"title",
										getResources().getString(
												R.string.electricity));
							} else {
								intent.putExtra("type", "ONLINEBOOST");
								intent.putExtra("title", getResources()
										.getString(R.string.onreviews));
							}
							intent.putExtra("taskTitle", etTitle.getText()
									.toString());
							intent.putExtra(
									"payMoney",
									(award * Integer
											.parseInt(etSampleNum.getText()
													.toString().trim())));
							intent.setClass(PublisherOnReviewsActivity.this,
									PayTaskActivity.class);
							startActivityForResult(intent, 3);
							finish(PublisherOnReviewsActivity.this);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if (code == 403) {
						try {
							JSONObject result = new JSONObject(resultInfo);
							int errCode = result.getInt("code");
							if (errCode == 2) {
								LoginHelper.login(PublisherOnReviewsActivity.this,
										false, null, null, new LoginListener() {
									@Override
									public void onLoginListener(String resultInfo,
											int code) {
										if (code == 200) {
											setToken(resultInfo);
											submit();
										}
									}
								});
								return;
							} else if (errCode == 3) {
								String msg = result.getString("msg");
								ToastUtils.showMessage(
										PublisherOnReviewsActivity.this, msg);
							}
						} catch (JSONException e) {
							ToastUtils.showMessage(
									PublisherOnReviewsActivity.this,
									getResources().getString(R.string.dialog_error));
						}
					} else if (code == 500) {
						ToastUtils.showMessage(PublisherOnReviewsActivity.this,
								getResources().getString(R.string.dialog_error));
					} else if (code == 0) {
						ToastUtils.showMessage(PublisherOnReviewsActivity.this,
								getResources().getString(R.string.dialog_net_tip));
					}
					btnRelease.setEnabled(true);
					btnRelease.setText("发布");
				}
			});
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Re-enables submission when the activity returns to the foreground.
		btnRelease.setEnabled(true);
	}

	/**
	 * Ignores an out-of-range position, for example a deletion result whose slot no longer exists.
	 */
	private void removeStep(int position) {
		if (steps != null && position < steps.size()) {
			steps.remove(position);
			stepsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows one cell per step plus a trailing add cell, capped at five cells in total.
	 */
	class StepsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// No steps gives a single add cell; 3 steps give 4 cells, the last being the add cell;
			// 5 or more give exactly 5 cells, so no add cell is shown.
			if (steps == null) {
				return 1;
			} else {
				if (steps.size() < 5) {
					return steps.size() + 1;
				} else {
					return 5;
				}
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reuses the recycled cell's views through its tag, so each branch below must reset
			// every background, colour and listener it uses.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(PublisherOnReviewsActivity.this.getApplicationContext(), R.layout.item_online_addbutton, null);
				holder = new ViewHolder();
				holder.tvCount = (TextView) convertView.findViewById(R.id.tv_count);
				holder.tvAdd = (TextView) convertView.findViewById(R.id.tv_add);
				holder.ibDelete = (ImageButton) convertView.findViewById(R.id.ib_delete);
				holder.llCount = (LinearLayout) convertView.findViewById(R.id.ll_count);
				holder.divider = convertView.findViewById(R.id.line);
				convertView.setTag(holder);
			} else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tvCount.setText("第 " + (position + 1) + " 步");
			if (steps != null) {
				// A position past the end of the list is the add cell; earlier positions are
				// existing steps, which can be edited or deleted.
				if (position >= steps.size()) {
					bindAddButton(holder, position);
					// add
					holder.tvAdd.setText("添 加");
				} else {
					holder.llCount.setBackground(getResources().getDrawable(R.drawable.online_button_solid));
					holder.tvAdd.setTextColor(getResources().getColor(R.color.general));
					holder.divider.setBackgroundColor(getResources().getColor(R.color.line));
					holder.ibDelete.setImageDrawable(getResources().getDrawable(R.drawable.delete));
					// Clears the add listener a recycled add cell may still carry, so tapping a
					// step row does not open a blank editor.
					holder.llCount.setOnClickListener(null);
					holder.tvAdd.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens the editor with the existing step so its values can be
							// changed; the result replaces this slot.
							openStepEditor(steps.get(position), position);
						}
					});
					holder.ibDelete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							removeStep(position);
						}
					});
					// modify
					holder.tvAdd.setText("修 改");
				}
			} else {
				holder.tvAdd.setText("添 加");
				bindAddButton(holder, position);
			}
			return convertView;
		}

		@SuppressLint("NewApi")
		private void bindAddButton(ViewHolder holder, final int position) {
			holder.llCount.setBackground(getResources().getDrawable(R.drawable.online_button_add_solid));
			holder.tvAdd.setTextColor(getResources().getColor(R.color.nodataTip));
			holder.divider.setBackgroundColor(getResources().getColor(R.color.nodataTip));
			holder.ibDelete.setImageDrawable(getResources().getDrawable(R.drawable.add));
			holder.llCount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openStepEditor(null, position);
				}
			});
			holder.tvAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openStepEditor(null, position);
				}
			});
			holder.ibDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openStepEditor(null, position);
				}
			});
		}

		/**
		 * Records which slot is being edited, so onActivityResult knows whether to replace, append
		 * or delete. It then starts the editor with request code 1, the 1-based step number, the
		 * module type and, when editing, the existing step.
		 */
		protected void openStepEditor(OnLineSteps step, int pos) {
			if(steps != null && steps.size() > 5){
				ToastUtils.showMessage(PublisherOnReviewsActivity.this, "最多只能添加五步");
				return;
			}
			editingStepIndex = pos;
			Intent intent = new Intent(PublisherOnReviewsActivity.this, PublisherOnLineCountActivity.class);
			LogUtils.logDebug(String.valueOf(pos));
			intent.putExtra("count", pos+1);
			intent.putExtra("type", moduleType);
			if (step != null) {
				Bundle b = new Bundle();
				b.putSerializable("OnLineSteps", step);
				intent.putExtras(b);
			}
			startActivityForResult(intent, 1);
		}

		class ViewHolder {
			TextView tvCount, tvAdd;
			ImageButton ibDelete;
			LinearLayout llCount;
			View divider;
		}
	}

	/**
	 * Serialises the whole step list as the procedures parameter; returns null when there are no
	 * steps, which submit treats as missing steps.
	 */
	private String getStepsJson() {
		if (steps != null) {
			Gson gson = new Gson();
			return gson.toJson(steps);
		} else {
			return null;
		}
	}
}
