/*
 * Shows project-experience entries as rows with a title and a description and, when built in
 * delete mode, a delete icon on each row. Tapping the icon removes nothing here. It opens
 * DialogActivity with the row's position and entry id, started for a result with request code 2
 * from the hosting ExperienceActivity, which then handles the deletion. Each row's child views are
 * cached in a ViewHolder stored as the view's tag.
 */
package cn.tm.taskmall.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.activity.DialogActivity;
import cn.tm.taskmall.activity.ExperienceActivity;
import cn.tm.taskmall.entity.ResourceProject;

import java.util.List;

/**
 * 项目经验 适配器
 */

public class ProjectExperienceAdapter extends BaseAdapter {

    private List<ResourceProject> mResourceProjects;
    private Context context;
    /**
     * Fixed at construction and has no setter, so every row either shows the delete icon or hides
     * it for the adapter's whole life.
     */
    private boolean isDel;

    public List<ResourceProject> getResourceProjects() {
        return mResourceProjects;
    }

    /**
     * Only swaps the list reference and does not call notifyDataSetChanged, so the caller must do
     * that before the list redraws.
     */
    public void setResourceProjects(List<ResourceProject> mResourceProjects) {
        this.mResourceProjects = mResourceProjects;
    }

    public ProjectExperienceAdapter(Context context, List<ResourceProject> mResourceProjects,boolean isDel) {
        this.context = context;
        this.mResourceProjects = mResourceProjects;
        this.isDel=isDel;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so getView never indexes into a null list.
        return mResourceProjects == null ? 0 : mResourceProjects.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem and getItemId return no real data, so callers read entries through
        // getResourceProjects() by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_project_experience, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.tv_project_title);
            holder.description = (TextView) convertView.findViewById(R.id.tv_description);
            holder.del= (ImageView) convertView.findViewById(R.id.iv_del);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.title.setText(mResourceProjects.get(position).title);
        holder.description.setText(mResourceProjects.get(position).description);
        // Both branches set visibility because a recycled row may still carry the previous row's
        // state.
        if(isDel){
            holder.del.setVisibility(View.VISIBLE);
            // A new listener is made on every bind so it captures this row's current position, not
            // the position the recycled view was first built for.
            holder.del.setOnClickListener(new ProjectExperienceAdapter.DelClickListener(position));
        }else{
            holder.del.setVisibility(View.GONE);
        }
        return convertView;
    }

    class DelClickListener implements View.OnClickListener {

        private int position;

        public DelClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, DialogActivity.class);
            intent.putExtra("type","RESOURCES");
            intent.putExtra("dialogType", "DEL_ENTER");
            intent.putExtra("position", position);
            // The id is read from the list when the icon is clicked, not when the row was bound.
            intent.putExtra("experienceId", mResourceProjects.get(position).id);
            // Only an ExperienceActivity context can start the dialog, so under any other context
            // the tap does nothing.
            if(context instanceof ExperienceActivity) {
                ((ExperienceActivity) context).startActivityForResult(intent, 2);
            }
        }
    }


    class ViewHolder {

        TextView title;
        TextView description;
        ImageView del;

    }
}
