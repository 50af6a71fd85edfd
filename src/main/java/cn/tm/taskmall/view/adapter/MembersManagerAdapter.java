/*
 * Shows a read-only member list with avatar, display name, phone and markers, and optionally a
 * delete action. The member whose id equals uid is labelled as the administrator and can never be
 * deleted. The logged-in user, loaded once in the constructor through the host BaseActivity, gets
 * the self marker. isManager decides whether delete buttons appear and isDialog hides both delete
 * and self markers. A delete click hands the choice to a DialogActivity launched for a result, so
 * the list itself is not changed here.
 */
package cn.tm.taskmall.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.activity.BaseActivity;
import cn.tm.taskmall.activity.DialogActivity;
import cn.tm.taskmall.activity.ResourcesCardActivity;
import cn.tm.taskmall.entity.APResources.Members;
import cn.tm.taskmall.entity.Users;
import cn.tm.taskmall.view.CircleImageView;

import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class MembersManagerAdapter extends BaseAdapter {

	private List<Members> mMembers;
	private Context context;
	/**
	 * When true, every row except the administrator's shows a delete button.
	 */
	private boolean isManager;
	/**
	 * Overrides the other flags: delete and self markers are hidden on all rows.
	 */
	private boolean isDialog;
	/**
	 * Id of the member shown with the administrator label.
	 */
	private String uid;
	private Users users;

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setManager(boolean isManager) {
		this.isManager = isManager;
	}

	public List<Members> getMembers() {
		return mMembers;
	}

	public void setMembers(List<Members> members) {
		mMembers = members;
	}

	public MembersManagerAdapter(Context context, List<Members> members,
			boolean isManager, boolean isDialog, String uid) {
		this.context = context;
		mMembers = members;
		this.isManager = isManager;
		this.isDialog = isDialog;
		this.uid = uid;
		// Read once here, so the self marker follows the user at construction time.
		users = ((BaseActivity) context).getUsers((BaseActivity) context);
	}

	@Override
	public int getCount() {
		return mMembers == null ? 0 : mMembers.size();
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
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_members_manager,
					null);
			holder = new ViewHolder();
			holder.head = (CircleImageView) convertView
					.findViewById(R.id.iv_head);
			holder.contactName = (TextView) convertView
					.findViewById(R.id.tv_contact_name);
			holder.self = (ImageView) convertView.findViewById(R.id.iv_self);
			holder.contact = (TextView) convertView
					.findViewById(R.id.tv_contact);
			holder.del = (TextView) convertView.findViewById(R.id.tv_del);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A new BitmapUtils per bind, with the default portrait as the load-failure image; a null
		// portrait sets the default directly.
		if (mMembers.get(position).portrait != null) {
			BitmapUtils utils = new BitmapUtils(
					context);
			utils.configDefaultLoadFailedImage(R.drawable.head_portrait);
			utils.display(holder.head, mMembers.get(position).portrait);
		} else {
			holder.head.setImageResource(R.drawable.head_portrait);
		}
		if(mMembers.get(position).id.equals(uid)){
			holder.contactName.setText("管理员");
		}else{
			holder.contactName.setText(mMembers.get(position).name);
		}
		holder.contact.setText(mMembers.get(position).username);
		// Selected rows are shown in the tip colour; both branches set colours because recycled
		// rows keep the previous ones.
		if (mMembers.get(position).isSelected) {
			holder.contactName.setTextColor(context.getResources().getColor(
					R.color.nodataTip));
			holder.contact.setTextColor(context.getResources().getColor(
					R.color.nodataTip));
		} else {
			holder.contactName.setTextColor(context.getResources().getColor(
					R.color.dark_black));
			holder.contact.setTextColor(context.getResources().getColor(
					R.color.dark_textcolor));
		}
		if (users.id.equals(mMembers.get(position).id)) {
			holder.self.setVisibility(View.VISIBLE);
		} else {
			holder.self.setVisibility(View.GONE);
		}
		// The else pairs with the outer if (isManager): non-managers get INVISIBLE, which keeps
		// the button's space, while the administrator's row for a manager gets GONE.
		if (isManager)
			if (mMembers.get(position).id.equals(uid)) {
				holder.del.setVisibility(View.GONE);
				holder.contactName.setText("管理员");
			} else {
				holder.del.setVisibility(View.VISIBLE);
				holder.del.setOnClickListener(new MembersDelClickListener(
						position));
			}
		else
			holder.del.setVisibility(View.INVISIBLE);
		// Applied last so it overrides every earlier visibility choice.
		if (isDialog) {
			holder.del.setVisibility(View.GONE);
			holder.self.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ViewHolder {
		TextView contactName;
		TextView contact;
		CircleImageView head;
		TextView del;
		ImageView self;
	}

	class MembersDelClickListener implements OnClickListener {

		private int position;

		public MembersDelClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent it = new Intent(context, DialogActivity.class);
			it.putExtra("type", "RESOURCES");
			it.putExtra("dialogType", "DEL_MEMBER");
			// Position and member id travel with the intent so the returned result can identify
			// which row to remove.
			it.putExtra("position", position);
			it.putExtra("uid", mMembers.get(position).id);
			// Launched only when the host is a ResourcesCardActivity, which receives the result
			// under request code 4; under any other host the click does nothing.
			if (context instanceof ResourcesCardActivity) {
				it.putExtra("isProject", true);
				((ResourcesCardActivity) context).startActivityForResult(it, 4);
			}
		}
	}

}
