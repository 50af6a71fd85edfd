/*
 * Shows the point balance passed in the launching Intent under "pointNum" and lets the user
 * exchange a whole number of those points, posted to /accounts/points/transformations. The text
 * watcher trims the input to its digit part and enables the exchange button only for non-empty,
 * non-zero text. A click disables the button and calls exchangePoints, whose reply callback turns
 * it back on. A 204 reply lowers and redisplays the local balance, and a 403 with code 2 logs in
 * again, stores the new token and retries the same exchange.
 */
package cn.tm.taskmall.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.DialogUtils;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.RegexUtils;
import cn.tm.taskmall.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExChangeActivity extends BaseActivity {
	/* 样式控件 */
	private TextView titleTextView;
	private RelativeLayout menuLayout;
	private TextView numberTextView;
	private EditText exchangeEditText;
	private Button exchangeButton;

	/* 数据 */
	private int pointNum;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setViews();
		setListeners();
	}

	private void setViews() {
		setContentView(R.layout.activity_exchange);
		titleTextView = (TextView) findViewById(R.id.tv_title);
		menuLayout = (RelativeLayout) findViewById(R.id.btn_menu);
		numberTextView=(TextView) findViewById(R.id.tv_number);
		exchangeEditText=(EditText) findViewById(R.id.et_number);
		exchangeButton=(Button) findViewById(R.id.btn_exchange);
		
	}

	/**
	 * Besides wiring listeners, this reads the balance from the Intent extra "pointNum" (0 when
	 * absent) and marks the application's SDK as loaded; it must run after setViews because it
	 * writes into the views found there.
	 */
	private void setListeners() {
		((DataApplication) getApplication()).setSdkLoaded(true);
		pointNum=getIntent().getIntExtra("pointNum", 0);
		titleTextView.setText("兑换");
		numberTextView.setText(String.valueOf(pointNum));
		menuLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(ExChangeActivity.this);
			}
		});
		exchangeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled before the request so a second tap cannot send a duplicate exchange;
				// the request callback enables it again.
				exchangeButton.setEnabled(false);
				exchangePoints();
			}
		});
		exchangeEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// When the trimmed text fails RegexUtils.isDigits it is cut back to what precedes
				// the first '.', with the cursor moved to its end; e.g. "12.5" becomes "12".
				String amount = s.toString().trim();
				if (!RegexUtils.isDigits(amount)) {
					exchangeEditText.setText(amount.substring(0,
							amount.indexOf(".")));
					exchangeEditText.setSelection(amount.substring(0,
							amount.indexOf(".")).length());
				}
				// A lone "0" or "." is cleared, and that setText runs this watcher again with
				// empty text, which disables the button; any other non-empty value enables it.
				if (!amount.equals("")) {
					if (amount.equals("0") || ".".equals(amount)) {
						exchangeEditText.setText("");
					} else {
						exchangeButton.setEnabled(true);
					}

				} else {
					exchangeButton.setEnabled(false);
				}
				
			}
		});
	}
	//猫豆兑换成余额
	private void exchangePoints() {
		final String exchangeNum = exchangeEditText.getText().toString().trim();
		// Empty input returns at once, before any request, so the button stays disabled from the
		// click.
		if (exchangeNum.equals("") || exchangeNum ==null) {
			return;
		}
		HttpRequester http=new HttpRequester();
		String token=getToken();
		final int exchangeCount;
		// Text too large for an int, e.g. "99999999999", throws NumberFormatException and gets the
		// same toast as an amount above the balance; both return with the button still disabled.
		try {
			exchangeCount=Integer.parseInt(exchangeNum);
		} catch (NumberFormatException e) {
			ToastUtils.showMessage(ExChangeActivity.this, "兑换数量不能大于当前拥有数");
			return;
		}
		// Checked against the local balance only, e.g. 300 owned and 500 asked is refused before
		// any request is made.
		if (pointNum < exchangeCount) {
			ToastUtils.showMessage(ExChangeActivity.this, "兑换数量不能大于当前拥有数");
			return;
		}
		Map<String, String> params=new HashMap<String, String>();
		// The trimmed text is sent, not the parsed int, so the server gets exactly what was typed.
		params.put("pointNum", exchangeNum);
		http.postRequest(ExChangeActivity.this, "/accounts/points/transformations", params, token, new HttpRequester.ResultCallback() {
			
			@Override
			public void onBackListener(String result,int status) {//204
				// 204 is success: the local balance drops by the exchanged count, e.g. 300 minus
				// 120 shows 180, without reloading it from the server.
				if (status == 204) {
					pointNum-=exchangeCount;
					numberTextView.setText(String.valueOf(pointNum));
					DialogUtils.showDialog(ExChangeActivity.this, 
							"恭喜您，"+exchangeCount+"个猫豆兑换成功，报酬￥"+DecimalMath.divideToString(exchangeCount,100.0,2)+"元已入账",null);
					exchangeButton.setEnabled(true);
				}else if(status == 403){//服务的拒绝请求的
					try {
						JSONObject json = new JSONObject(result);
						int code = json.getInt("code");
						// Code 2: log in again and, only on status 200, store the returned token
						// and call exchangePoints again, which rereads the field and repeats every
						// check.
						if (code == 2) {//token无效
							LoginHelper.login(ExChangeActivity.this, false, null, null, new LoginHelper.LoginListener() {
								
								@Override
								public void onLoginListener(String result, int status) {
									if (status == 200) {
										setToken(result);
										exchangePoints();
									}
								}
							});
						}else if(code == 3){
							String msg = json.getString("msg");
							ToastUtils.showMessage(ExChangeActivity.this,msg);
						}
							
					} catch (JSONException e) {
						ToastUtils.showMessage(ExChangeActivity.this,getResources().getString(R.string.dialog_error));
					}
				}else if (status == 500) {
					ToastUtils.showMessage(ExChangeActivity.this,getResources().getString(R.string.dialog_error));
				}else if (status == 0) {
					ToastUtils.showMessage(ExChangeActivity.this,getResources().getString(R.string.dialog_net_tip));
				}
				// Runs for every status, so the button returns after any reply, including ones not
				// handled above.
				exchangeButton.setEnabled(true);
			}
		});
		
	}
}
