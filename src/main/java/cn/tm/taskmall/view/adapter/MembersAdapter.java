/*
 * Displays a member roster as rows of two text fields, and the last row is always a blank entry
 * row for adding a member. getCount reports one more row than the list holds, and getView picks
 * the row's mode by position. Member rows are read-only and carry a delete icon, while the entry
 * row is editable and carries an add icon. A click on the add icon validates the typed name and
 * phone, then checkMembers asks the server through the host BaseActivity and appends the member
 * only on a 204 reply. The context must be a BaseActivity, since it is cast on every request.
 */
package cn.tm.taskmall.view.adapter;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import cn.tm.R;
import cn.tm.taskmall.activity.BaseActivity;
import cn.tm.taskmall.entity.APResources;
import cn.tm.taskmall.entity.APResources.Members;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.RegexUtils;
import cn.tm.taskmall.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MembersAdapter extends BaseAdapter {

	/**
	 * Backing list, which may be null until the first member is accepted; checkMembers creates it
	 * then.
	 */
	private List<Members> mMembers;
	private Context context;

	public List<Members> getMembers() {
		return mMembers;
	}

	public void setMembers(List<Members> members) {
		mMembers = members;
	}

	public MembersAdapter(Context context, List<Members> members) {
		this.context = context;
		mMembers = members;
	}

	@Override
	public int getCount() {
		// The extra row is the entry row: with 3 members the count is 4 and position 3 is blank;
		// with a null list only the entry row at position 0 exists.
		return mMembers == null ? 1 : mMembers.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Rows are recycled, so both branches below set every field state (background, enabled,
		// text, icon, listener) to stop one row's mode from leaking into another.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_members, null);
			holder = new ViewHolder();
			holder.name = (EditText) convertView.findViewById(R.id.et_name);
			holder.phone = (EditText) convertView.findViewById(R.id.et_contact);
			holder.delOrAdd = (ImageView) convertView
					.findViewById(R.id.iv_add_or_del);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Entry-row case: the position just past the last member, or the only row when the list is
		// null.
		if ((mMembers != null && position == mMembers.size())
				|| mMembers == null) {
			holder.delOrAdd.setImageResource(R.drawable.contact_add);
			// setBackground exists from API 16; older versions fall back to setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= 16) {
				holder.phone
						.setBackground(context.getResources().getDrawable(
								R.drawable.edittext_bg_normal));
				holder.name.setBackground(context.getResources().getDrawable(
						R.drawable.edittext_bg_normal));
			} else {
				holder.phone.setBackgroundDrawable(context.getResources()
						.getDrawable(R.drawable.edittext_bg_normal));
				holder.name.setBackgroundDrawable(context.getResources()
						.getDrawable(R.drawable.edittext_bg_normal));
			}
			// A recycled member row would otherwise keep that member's text in the entry fields.
			holder.name.setText("");
			holder.phone.setText("");
			holder.name.setHint("姓名");
			holder.phone.setHint("请输入手机号码");
			holder.name.setEnabled(true);
			holder.phone.setEnabled(true);
			// The listener keeps this holder so validation and checkMembers read the fields of
			// this very row.
			holder.delOrAdd.setOnClickListener(new MembersImgClickListener(
					holder, "ADD", position));
		} else {
			// Member rows lose the edit background and are disabled, so they read as plain text.
			if (Build.VERSION.SDK_INT >= 16) {
				holder.phone.setBackground(null);
				holder.name.setBackground(null);
			} else {
				holder.phone.setBackgroundDrawable(null);
				holder.name.setBackgroundDrawable(null);
			}
			holder.phone.setEnabled(false);
			holder.name.setEnabled(false);
			holder.delOrAdd.setImageResource(R.drawable.contact_del);
			holder.name.setText(mMembers.get(position).name);
			// The phone field shows the member's username, which is the phone number sent to the
			// server on add.
			holder.phone.setText(mMembers.get(position).username);
			holder.delOrAdd.setOnClickListener(new MembersImgClickListener(
					holder, "DEL", position));
		}
		return convertView;
	}

	/**
	 * Sends the typed phone as "username" to the checks endpoint behind a progress HUD. The member
	 * is built from the field text as it stands when the reply arrives, not when the request was
	 * sent.
	 */
	private void checkMembers(final ViewHolder holder) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", holder.phone.getText().toString());
		((BaseActivity) context).mSVProgressHUD.showWithStatus("请稍候...");
		((BaseActivity) context).getResultData("/publishers/resources/members/checks", params, new BaseActivity.DataBackCallback() {
			@Override
			public void onDataBackListener(String datas, int statusCode) {
				// Only 204 counts as accepted; any other status just dismisses the HUD and adds
				// nothing.
				if (statusCode == 204) {
					Members mem = new APResources().new Members();
					mem.username = holder.phone.getText().toString();
					mem.name = holder.name.getText().toString();
					if (mMembers == null) {
						mMembers = new ArrayList<Members>();
						mMembers.add(mem);
					} else {
						mMembers.add(mem);
					}
					// Rebinding moves the entry row one position down and clears its fields for
					// the next member.
					notifyDataSetChanged();

				}

				((BaseActivity) context).mSVProgressHUD.dismiss();
			}
		});
	}

	class ViewHolder {
		EditText name;
		EditText phone;
		ImageView delOrAdd;

	}

	/**
	 * One listener per bound row; type is "ADD" or "DEL" and position is the row index at bind
	 * time.
	 */
	class MembersImgClickListener implements OnClickListener {

		private String type;
		private int position;
		private ViewHolder holder;

		public MembersImgClickListener(ViewHolder holder, String type,
				int position) {
			this.holder = holder;
			this.type = type;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			if ("DEL".equals(type)) {
				// Removal uses the bound position; notifyDataSetChanged rebinds every row so later
				// rows get listeners with their shifted positions.
				mMembers.remove(position);
				notifyDataSetChanged();
			} else {
				// Checks run in order (name empty, phone empty, phone format, name characters via
				// BaseActivity.isContains), and the first failure shows a toast and stops; only
				// input that passes all four reaches checkMembers.
				KeyboardUtils.hideKeyboard(context);
				if (TextUtils.isEmpty(holder.name.getText().toString())) {
					ToastUtils.showMessage(context, "请填写姓名");
				} else if (TextUtils.isEmpty(holder.phone.getText().toString())) {
					ToastUtils.showMessage(context, "请填写手机号码");
				} else if (!RegexUtils.isValidPhone(holder.phone.getText()
						.toString())) {
					ToastUtils.showMessage(context, "请填写正确手机号");
				} else if (((BaseActivity) context).isContains(holder.name
						.getText().toString())) {
					ToastUtils.showMessage(context, "姓名中不能包含\\\" ' \\\\符号");
				} else {
					checkMembers(holder);
				}
			}
		}

	}

}
