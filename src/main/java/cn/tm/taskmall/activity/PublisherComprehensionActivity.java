/*
 * Static screen titled "发布任务" that shows the publisher_comprehension layout. The back button and
 * the menu area both close it through the inherited finish(Activity) call, so neither of them
 * navigates anywhere else.
 */
package cn.tm.taskmall.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;

public class PublisherComprehensionActivity extends BaseActivity {
	private TextView titleText;// 标题文本
	private RelativeLayout menuLayout;// 菜单按钮，点击关闭当前界面
	private Button backButton;// 点击返回上一个界面

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publisher_comprehension);
		titleText = (TextView) this.findViewById(R.id.tv_title);
		menuLayout = (RelativeLayout) this.findViewById(R.id.btn_menu);
		backButton = (Button) this.findViewById(R.id.btn_canback);
		titleText.setText("发布任务");
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(PublisherComprehensionActivity.this);
			}
		});
		menuLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(PublisherComprehensionActivity.this);
			}
		});

	}
}
