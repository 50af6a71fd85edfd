/*
 * Shows a titled alert with one confirm button, and on confirm closes screens according to a type
 * string. Each type maps to a group of activity classes, and the context is finished only if it is
 * an instance of one of them, mostly through the finish(activity) overload. A null type closes
 * DialogActivity or TopUpActivity contexts instead. "change" opens login before finishing
 * MainActivity, and an unknown type only dismisses the dialog.
 */
package cn.tm.taskmall.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import cn.tm.R;
import cn.tm.taskmall.activity.BaseActivity;
import cn.tm.taskmall.activity.DialogActivity;
import cn.tm.taskmall.activity.ErrandsDetailActivity;
import cn.tm.taskmall.activity.FamousDetailActivity;
import cn.tm.taskmall.activity.GuessDetailActivity;
import cn.tm.taskmall.activity.LoginActivity;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.activity.OnReviewsDetailActivity;
import cn.tm.taskmall.activity.OtherDetailActivity;
import cn.tm.taskmall.activity.PErrandsActivity;
import cn.tm.taskmall.activity.PFamousActivity;
import cn.tm.taskmall.activity.POnLineBoostActivity;
import cn.tm.taskmall.activity.POtherActivity;
import cn.tm.taskmall.activity.PublisherErrandActivity;
import cn.tm.taskmall.activity.PublisherFamousActivity;
import cn.tm.taskmall.activity.PublisherOnReviewsActivity;
import cn.tm.taskmall.activity.PublisherOtherActivity;
import cn.tm.taskmall.activity.QuestionNumberActivity;
import cn.tm.taskmall.activity.QuestionnaireDetailActivity;
import cn.tm.taskmall.activity.SplashActivity;
import cn.tm.taskmall.activity.TopUpActivity;
import cn.tm.taskmall.activity.TransitionActivity;

/**
 * 对话框的工具类
 */
public class DialogUtils {

	/**
	 * 显示提示框，点击确定后根据type关闭对应页面
	 */
	public static void showDialog(final Context context, String message,
			final String type) {
		// The context must be an Activity that can show a window, because the builder takes both
		// its theme and the title string from it.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.dialog_title));
		builder.setMessage(message);
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Types are compared with equals, so case matters. A type that is not
						// listed here only dismisses the dialog and closes nothing.
						if (type != null) {
							if (type.equals("inquiry")) {
								// Each check is a separate if, so a context that is an instance of
								// more than one listed class is finished once for each match.
								if (context instanceof QuestionnaireDetailActivity) {
									QuestionnaireDetailActivity activity = (QuestionnaireDetailActivity) context;
									activity.finish(activity);
								}
								if (context instanceof QuestionNumberActivity) {
									QuestionNumberActivity activity = (QuestionNumberActivity) context;
									activity.finish(activity);
								}
							} else if (type.equals("guess")) {
								if (context instanceof GuessDetailActivity) {
									GuessDetailActivity activity = (GuessDetailActivity) context;
									activity.finish(activity);
								}
							} else if (type.equals("famous")) {
								if (context instanceof PublisherFamousActivity) {
									PublisherFamousActivity activity = (PublisherFamousActivity) context;
									activity.finish(activity);
								}
								if (context instanceof PFamousActivity) {
									PFamousActivity activity = (PFamousActivity) context;
									activity.finish(activity);
								}
								if (context instanceof FamousDetailActivity) {
									FamousDetailActivity activity = (FamousDetailActivity) context;
									activity.finish(activity);
								}
							} else if (type.equals("online")) {
								if (context instanceof PublisherOnReviewsActivity) {
									PublisherOnReviewsActivity activity = (PublisherOnReviewsActivity) context;
									activity.finish(activity);
								}
								if (context instanceof POnLineBoostActivity) {
									POnLineBoostActivity activity = (POnLineBoostActivity) context;
									activity.finish(activity);
								}
								if (context instanceof OnReviewsDetailActivity) {
									OnReviewsDetailActivity activity = (OnReviewsDetailActivity) context;
									activity.finish(activity);
								}
							} else if (type.equals("errands")) {
								if (context instanceof PublisherErrandActivity) {
									PublisherErrandActivity activity = (PublisherErrandActivity) context;
									activity.finish(activity);
								}
								if (context instanceof ErrandsDetailActivity) {
									ErrandsDetailActivity activity = (ErrandsDetailActivity) context;
									activity.finish(activity);
								}
								if (context instanceof PErrandsActivity) {
									PErrandsActivity activity = (PErrandsActivity) context;
									activity.finish(activity);
								}
							} else if (type.equals("other")) {
								if (context instanceof PublisherOtherActivity) {
									PublisherOtherActivity activity = (PublisherOtherActivity) context;
									activity.finish(activity);
								}
								if (context instanceof OtherDetailActivity) {
									OtherDetailActivity activity = (OtherDetailActivity) context;
									activity.finish(activity);
								}
								if (context instanceof POtherActivity) {
									POtherActivity activity = (POtherActivity) context;
									activity.finish(activity);
								}
							} else if (type.equals("change")) {
								// Login is started before MainActivity finishes, so the login
								// screen takes its place.
								if (context instanceof MainActivity) {
									MainActivity activity = (MainActivity) context;
									Intent intent = new Intent();
									intent.setClass(activity,
											LoginActivity.class);
									activity.startActivity(intent);
									activity.finish();
								}
							} else if (type.equals("error")) {
								if (context instanceof TransitionActivity) {
									TransitionActivity activity = (TransitionActivity) context;
									activity.finish(activity);
								}
								if (context instanceof SplashActivity) {
									SplashActivity activity = (SplashActivity) context;
									activity.finish(activity);
								}
							} else if (type.equals("deviceIdError")) {
								// MainActivity gets the plain finish, and any BaseActivity also
								// gets finish(base), so a MainActivity that extends BaseActivity
								// goes through both.
								if (context instanceof MainActivity) {
									((MainActivity) context).finish();
								}
								if (context instanceof BaseActivity) {
									BaseActivity base = (BaseActivity) context;
									base.finish(base);
								}
							}
						} else {
							// With a null type only these two screens are closed; any other
							// context just sees the dialog dismissed.
							if (context instanceof DialogActivity) {
								DialogActivity activity = (DialogActivity) context;
								activity.finish(activity);
							}
							if (context instanceof TopUpActivity) {
								TopUpActivity activity = (TopUpActivity) context;
								activity.finish(activity);
							}
						}
					}
				});
		android.app.AlertDialog dialog = builder.create();
		// Back can cancel the dialog, which skips the confirm handler and closes no page, while
		// taps outside the dialog do nothing.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
}
