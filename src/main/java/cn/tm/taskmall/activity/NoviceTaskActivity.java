/*
 * Shows the novice-task screen through BaseMenuDetailActivity's createContentView and onViewsReady
 * hooks, with the menu button hidden and the current user reloaded and stored again. Either button
 * closes the screen. One first writes MyPager under the jumpPager preference, and the other first
 * opens CashActivity.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import cn.tm.R;
import cn.tm.taskmall.util.PreferencesUtils;

public class NoviceTaskActivity extends BaseMenuDetailActivity implements View.OnClickListener {

	private Button btnJumpMy;
	private Button btnJumpCash;
	
	@Override
	public View createContentView() {
		View view = View.inflate(this, R.layout.activity_novicetask, null);
		btnJumpMy = (Button) view.findViewById(R.id.btn_jump_my);
		btnJumpCash = (Button) view.findViewById(R.id.btn_jump_cash);
		return view;
	}

	@Override
	public void onViewsReady() {
		super.onViewsReady();
		titleView.setText("新手任务");
		menuButton.setVisibility(View.GONE);
		users = getUsers(this);
		setUsers(users);
		btnJumpMy.setOnClickListener(this);
		btnJumpCash.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_jump_my:
			PreferencesUtils.putString(this, "jumpPager", "MyPager");
			break;
		case R.id.btn_jump_cash:
			startActivity(new Intent(this, CashActivity.class));
			break;
		default:
			break;
		}
		// Runs for every click, so both buttons, and any other view routed here, close this
		// screen.
		finish(this);
	}

}
