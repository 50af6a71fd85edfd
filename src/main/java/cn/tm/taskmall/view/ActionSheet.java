/*
 * Builds a new bottom-anchored dialog on each showMenu call, with one centered row per added title
 * and a red cancel row at the end. Titles, the listener and the outside-touch flag are only stored
 * until then, so changes made after a menu is shown appear the next time showMenu is called.
 * Clicking any row dismisses the dialog. Only title rows reach the listener, which receives the
 * row's index.
 */
package cn.tm.taskmall.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 底部弹出的选项菜单，最下面是“取消”
 */
public class ActionSheet {

	public interface MenuItemClickListener {
		void onItemClick(int position);
	}

	private Context context;
	private List<String> items = new ArrayList<String>();
	private MenuItemClickListener listener;
	private boolean cancelableOutside;

	public ActionSheet(Context context) {
		this.context = context;
	}

	public void addItems(String... titles) {
		items.addAll(Arrays.asList(titles));
	}

	public void setItemClickListener(MenuItemClickListener listener) {
		this.listener = listener;
	}

	public void setCancelableOnTouchMenuOutside(boolean cancelable) {
		cancelableOutside = cancelable;
	}

	public void showMenu() {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		float density = context.getResources().getDisplayMetrics().density;
		int padding = (int) (8 * density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		// Runs items.size() + 1 times, and the extra pass builds the cancel row, e.g. two titles
		// give rows 0 and 1 plus cancel at 2.
		for (int i = 0; i <= items.size(); i++) {
			final int position = i;
			TextView item = new TextView(context);
			item.setGravity(Gravity.CENTER);
			item.setTextSize(16);
			item.setPadding(0, padding + padding / 2, 0, padding + padding / 2);
			item.setBackgroundColor(Color.WHITE);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// A 1px top margin between title rows shows as a thin divider against the transparent
			// window, and the cancel row is set apart by a full padding gap.
			lp.topMargin = i == items.size() ? padding : 1;
			if (i < items.size()) {
				item.setText(items.get(i));
				item.setTextColor(0xff007aff);
			} else {
				item.setText("取消");
				item.setTextColor(0xffff3b30);
			}
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// The cancel row's position equals items.size(), so clicking it only closes
					// the menu and the listener gets no callback.
					if (position < items.size() && listener != null) {
						listener.onItemClick(position);
					}
				}
			});
			layout.addView(item, lp);
		}
		dialog.setContentView(layout);
		dialog.setCanceledOnTouchOutside(cancelableOutside);
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.show();
	}
}
