/*
 * Collects a top-up amount and opens TopUpActivity with it as the "money" string extra, using
 * request code 4. updateNextState keeps the request button enabled only for a positive whole
 * number, and it re-checks the text on every edit and on resume. When TopUpActivity returns result
 * code 4, the result and its data are passed on to this screen's caller and this screen closes.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.RegexUtils;

/**
 * 充值引导页面
 * 
 */
public class TopUpGuideActivity extends BaseActivity {

	private TextView titleView;
	private EditText moneyInput;
	private RelativeLayout menuLayout;
	private Button requestButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();
		initListeners();
	}

	private void initViews() {
		setContentView(R.layout.activity_topup_guide);

		titleView = (TextView) findViewById(R.id.tv_title);
		moneyInput = (EditText) findViewById(R.id.et_money);
		menuLayout = (RelativeLayout) findViewById(R.id.btn_menu);
		requestButton = (Button) findViewById(R.id.btn_request);
	}

	private void initListeners() {
		titleView.setText("充值");

		menuLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(TopUpGuideActivity.this);
			}
		});

		moneyInput.addTextChangedListener(new TextWatcher() {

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
				updateNextState(s.toString());
			}
		});

		requestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// setClickable(false) blocks a second launch; updateNextState restores
				// clickability when the screen resumes with a valid amount.
				requestButton.setClickable(false);
				Intent i = new Intent();
				i.putExtra("money", moneyInput.getText().toString());
				i.setClass(TopUpGuideActivity.this, TopUpActivity.class);
				startActivityForResult(i, 4);
			}
		});
	}

	/**
	 * Empty text, text that RegexUtils.isDigits rejects, zero, and numbers too large for int all
	 * disable the button, e.g. "0", or "99999999999" whose failed parse gives 0; "007" parses to 7
	 * and enables it.
	 */
	protected void updateNextState(String text) {

		if (TextUtils.isEmpty(text)) {
			requestButton.setEnabled(false);
		} else {

			if (RegexUtils.isDigits(text.toString())) {
				int value;
				try {
					value = Integer.parseInt(text.toString());
				} catch (NumberFormatException e) {
					value = 0;
				}
				if (value > 0) {
					requestButton.setEnabled(true);
					requestButton.setClickable(true);
				} else {
					requestButton.setEnabled(false);
				}
			} else {
				requestButton.setEnabled(false);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateNextState(moneyInput.getText().toString());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a finished payment from TopUpActivity, with code 4 on both sides, is passed on; any
		// other result, such as a back press, leaves this screen open.
		if (requestCode == 4 && resultCode == 4) {
			setResult(4, data);
			finish(TopUpGuideActivity.this);
		}
	}
}
