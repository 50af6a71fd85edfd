/*
 * Lists resource projects with title, description, validity period, a publish marker and a refresh
 * action. The period comes from BaseActivity.longToDate for both start and stop times, keeping the
 * text before the first space of each, and a zero stopTime shows a fixed long-term label instead.
 * Projects in "EDITING" status show the publish marker and no refresh button. Refresh is also
 * hidden when the adapter's isRefresh flag is set or the user's authenticator is "NO". Otherwise a
 * click calls PCompanyResourceActivity.refreshProject(false, position). The context must be a
 * BaseActivity.
 */
package cn.tm.taskmall.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.activity.BaseActivity;
import cn.tm.taskmall.activity.PCompanyResourceActivity;
import cn.tm.taskmall.entity.ResourceProject;
import cn.tm.taskmall.entity.Users;
import cn.tm.taskmall.util.DateUtils;

import java.util.List;

public class ProjectAdapter extends BaseAdapter {

	private Context context;
	private List<ResourceProject> mResourceProjects;
	private Users users;
	/**
	 * When true, refresh buttons are hidden on every row.
	 */
	private boolean isRefresh;

	public List<ResourceProject> getResourceProjects() {
		return mResourceProjects;
	}

	public void setResourceProjects(List<ResourceProject> resourceProjects) {
		mResourceProjects = resourceProjects;
	}

	public ProjectAdapter(Context context,
			List<ResourceProject> ResourceProjects, boolean isRefresh) {
		this.context = context;
		mResourceProjects = ResourceProjects;
		this.isRefresh = isRefresh;
		// Read once, and later used for the authenticator check.
		users = ((BaseActivity) context).getUsers((BaseActivity) context);
	}

	@Override
	public int getCount() {
		return mResourceProjects == null ? 0 : mResourceProjects.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_project, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView
					.findViewById(R.id.tv_project_title);
			holder.description = (TextView) convertView
					.findViewById(R.id.tv_description);
			holder.date = (TextView) convertView.findViewById(R.id.tv_date);
			holder.publish = (ImageView) convertView
					.findViewById(R.id.iv_publisher);
			holder.refresh = (TextView) convertView
					.findViewById(R.id.tv_refresh);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.title.setText(mResourceProjects.get(position).title);
		holder.description
				.setText(mResourceProjects.get(position).description);
		// A zero stop time marks a project with no end date.
		if (mResourceProjects.get(position).stopTime != 0) {
			String startDate = ((BaseActivity) context)
					.longToDate(mResourceProjects.get(position).startTime);
			String stopDate = ((BaseActivity) context)
					.longToDate(mResourceProjects.get(position).stopTime);
			// Each converted time is cut at its first space and the two parts are joined with a
			// hyphen.
			holder.date.setText(DateUtils.substring(startDate, 0,
					startDate.indexOf(" "))
					+ "-"
					+ DateUtils.substring(stopDate, 0, stopDate.indexOf(" ")));
		} else {
			holder.date.setText("长期有效");
		}
		// Reset first because a recycled row may have had refresh hidden.
		holder.refresh.setVisibility(View.VISIBLE);
		if ("EDITING"
				.equals(mResourceProjects.get(position).status)) {
			holder.publish.setVisibility(View.VISIBLE);
			holder.refresh.setVisibility(View.GONE);
		} else {
			holder.publish.setVisibility(View.GONE);
		}
		
		// Checked after the status rule, so it can only hide refresh further, never show it again.
		if (isRefresh||"NO".equals(users.authenticator)) {
			holder.refresh.setVisibility(View.GONE);
		} else {
			holder.refresh.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only a PCompanyResourceActivity host reacts; under other hosts the click
					// does nothing.
					if (context instanceof PCompanyResourceActivity)
						((PCompanyResourceActivity) context).refreshProject(
								false, position);
				}
			});
		}
		return convertView;
	}

	class ViewHolder {
		TextView title;
		TextView description;
		TextView date;
		ImageView publish;
		TextView refresh;
	}
}
