/*
 * Shows the two certification options, company and group, with the current user's certification
 * state, and routes taps to the matching certification screen. createContentView binds the views,
 * onViewsReady sets the title and click handlers, and onResume re-reads the user each time the
 * screen returns to redraw the status text and choose which option is enabled. Tapping the user's
 * own type either opens that form directly or first loads the published resources and passes them
 * along, while choosing the other type clears the stored status. When a screen opened with loaded
 * resources returns result 1, this screen closes too.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.entity.APResources;
import cn.tm.taskmall.view.SVProgressHUD;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

/**
 * 我的认证
 */
public class ApproveActivity extends BaseMenuDetailActivity implements OnClickListener {

	private LinearLayout       companyLayout;

	private LinearLayout       groupLayout;

	private TextView           agreementView;

	private TextView           companySuccessView;

	private TextView           groupSuccessView;

	private TextView           companyPerfectView;

	private TextView           groupPerfectView;

	private ImageView          companyImage;

	private ImageView          groupImage;

	private TextView           companyText;

	private TextView           groupText;

	/**
	 * Last resources fetched through navigateTo; the value is kept between taps, so a failed parse
	 * reuses the earlier value, which is null before the first success.
	 */
	private APResources        resources;

	@Override
	public View createContentView() {
		View view = View.inflate(this, R.layout.activity_approve, null);
		companyLayout = (LinearLayout) view.findViewById(R.id.ll_company);
		groupLayout = (LinearLayout) view.findViewById(R.id.ll_group);
		agreementView = (TextView) view.findViewById(R.id.tv_agreement);
		agreementView.setText(Html.fromHtml(getResources().getString(R.string.agreement)));
		companySuccessView = (TextView) view.findViewById(R.id.tv_approve_company_success);
		groupSuccessView = (TextView) view.findViewById(R.id.tv_approve_group_success);
		companyPerfectView = (TextView) view.findViewById(R.id.tv_company_perfect);
		groupPerfectView = (TextView) view.findViewById(R.id.tv_group_perfect);
		companyImage = (ImageView) view.findViewById(R.id.iv_company_img);
		groupImage = (ImageView) view.findViewById(R.id.iv_group_img);
		companyText = (TextView) view.findViewById(R.id.tv_company_text);
		groupText = (TextView) view.findViewById(R.id.tv_group_text);
		// The indicator is created only when the base class has not already provided one.
		if (mSVProgressHUD == null) {
			mSVProgressHUD = new SVProgressHUD(this);
		}
		return view;
	}

	@Override
	public void onViewsReady() {
		super.onViewsReady();
		titleView.setText("我的认证");
		agreementView.setOnClickListener(this);
		companyLayout.setOnClickListener(this);
		groupLayout.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume, so changes made in the certification screens show as soon as
		// the user returns.
		users = getUsers(this);
		// Both status lines are hidden first, so a line left visible from an earlier resume
		// disappears when the user is missing or has neither type.
		companySuccessView.setVisibility(View.GONE);
		groupSuccessView.setVisibility(View.GONE);
		if (users == null) {
			return;
		}
		// Company type: the group option is disabled unless the company request failed or has no
		// status, which lets the user try the other type.
		if ("COMPANY".equals(users.authType)) {
			groupLayout.setEnabled(false);
			groupImage.setEnabled(false);
			groupText.setEnabled(false);
			companySuccessView.setVisibility(View.VISIBLE);
			if ("PENDING".equals(users.authStatus)) {// 等待中
				companySuccessView.setText("认证中，请耐心等待");
				companySuccessView.setTextColor(getResources().getColor(
					R.color.light_textcolor));
			} else if ("SUCCESS".equals(users.authStatus)) {// 认证成功
				companySuccessView.setText("恭喜您，认证成功，点击发布合作");
				companySuccessView.setTextColor(getResources().getColor(
					R.color.nodataTip));
			} else if ("FAILURE".equals(users.authStatus)) {
				companySuccessView.setText("认证失败，点击查看详情");
				companySuccessView.setTextColor(Color.parseColor("#f45a5a"));
				groupLayout.setEnabled(true);
				groupImage.setEnabled(true);
				groupText.setEnabled(true);
			} else if (TextUtils.isEmpty(users.authStatus)) {
				groupLayout.setEnabled(true);
				groupImage.setEnabled(true);
				groupText.setEnabled(true);
			}
			// companyPerfectView appears only when publishResource is YES.
			if ("YES".equals(users.publishResource)) {
				companyPerfectView.setVisibility(View.VISIBLE);
			}

		} else if ("GROUP".equals(users.authType)) {
			// Mirror of the company branch, with the two options swapped.
			companyLayout.setEnabled(false);
			companyImage.setEnabled(false);
			companyText.setEnabled(false);
			groupSuccessView.setVisibility(View.VISIBLE);
			if ("PENDING".equals(users.authStatus)) {// 等待中
				groupSuccessView.setText("认证中，请耐心等待");
				groupSuccessView.setTextColor(getResources().getColor(
					R.color.light_textcolor));
			} else if ("SUCCESS".equals(users.authStatus)) {// 认证成功
				groupSuccessView.setText("恭喜您，认证成功，点击发布合作");
				groupSuccessView.setTextColor(getResources()
					.getColor(R.color.nodataTip));
			} else if ("FAILURE".equals(users.authStatus)) {
				groupSuccessView.setText("认证失败，点击查看详情");
				groupSuccessView.setTextColor(Color.parseColor("#f45a5a"));
				companyLayout.setEnabled(true);
				companyImage.setEnabled(true);
				companyText.setEnabled(true);
			} else if (TextUtils.isEmpty(users.authStatus)) {
				companyLayout.setEnabled(true);
				companyImage.setEnabled(true);
				companyText.setEnabled(true);
			}
			if ("YES".equals(users.publishResource)) {
				groupPerfectView.setVisibility(View.VISIBLE);
			}
		}
		// && binds tighter than ||, so this reads as (group line visible and showing the failure
		// text) or (company line visible and showing it); the status is set only in memory, with
		// no setUsers call.
		if (groupSuccessView.getVisibility() == View.VISIBLE
			&& "认证失败，点击查看详情".equals(groupSuccessView.getText().toString())
			|| companySuccessView.getVisibility() == View.VISIBLE
			&& "认证失败，点击查看详情".equals(companySuccessView.getText().toString())) {
			users.authStatus = "FAILURE";
		}
	}

	@Override
	public void onClick(View v) {
		// The user is read afresh on each tap; with no signed-in user the login flow starts
		// instead.
		users = getUsers(this);
		if (null == users) {
			Login();
			return;
		}
		switch (v.getId()) {
		case R.id.ll_company:
			// Own type: navigateTo may fetch resources first and then opens the form for a result.
			if ("COMPANY".equals(users.authType)) {
				navigateTo(CompanyApproveActivity.class);
			} else {
				// Switching type: the status is cleared and saved before the other form opens, so
				// the next onResume takes the empty-status branch and enables both options.
				users.authStatus = null;
				setUsers(users);
				startActivity(new Intent(this, CompanyApproveActivity.class));
			}
			break;
		case R.id.ll_group:
			if ("GROUP".equals(users.authType)) {
				navigateTo(GroupApproveActivity.class);
			} else {
				users.authStatus = null;
				setUsers(users);
				startActivity(new Intent(this, GroupApproveActivity.class));
			}
			break;
		case R.id.tv_agreement:
			Intent intent = new Intent(this, InnerHTMLActivity.class);
			intent.putExtra("title", "用户协议");
			// Fixed handbook page, shown in the in-app HTML screen with the title passed
			// alongside.
			String url = "https://wap.shop.example/#/app_resources_handbook";
			intent.putExtra("url", url);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void navigateTo(final Class<?> target) {
		Map<String, String> params = new HashMap<String, String>();
		// With no published resource there is nothing to load, so the form opens directly and not
		// for a result.
		if (TextUtils.isEmpty(users.resourceId)) {// 还没有发布资源
			startActivity(new Intent(this, target));
		} else {
			params.put("resourceId", users.resourceId == null ? "" : users.resourceId);
			mSVProgressHUD.showWithStatus("请稍候...");
			// The indicator is dismissed for any response; only 200 goes on to the form, so any
			// other code leaves the user on this screen.
			getResultData("/publishers/resources", params, new DataBackCallback() {

				@Override
				public void onDataBackListener(String json, int code) {
					if (code == 200) {
						onResourcesLoaded(json, target);
					}
					mSVProgressHUD.dismiss();
				}
			});
		}
	}

	private void onResourcesLoaded(String json, Class<?> target) {
		Gson g = new Gson();
		// An empty body or a parse error leaves resources as it was, and the form still opens with
		// that value.
		if (!TextUtils.isEmpty(json)) {
			try {
				resources = g.fromJson(json, APResources.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		Intent i = new Intent(this, target);
		Bundle b = new Bundle();
		b.putSerializable("APResources", resources);
		i.putExtras(b);
		// Request code 2 ties this launch to onActivityResult.
		startActivityForResult(i, 2);
	}

	// 返回结果，结束当前页面
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the launch from onResourcesLoaded uses request code 2; when that screen reports 1,
		// this screen closes as well.
		if (requestCode == 2 && resultCode == 1) {
			finish(this);
		}
	}
}
