/*
 * Shows types as radio buttons that each toggle their entry's isSelected flag, so several types
 * can be picked at once. The selection lives in the list entries, and getData() returns them to
 * read the result.
 */
package cn.tm.taskmall.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import cn.tm.R;
import cn.tm.taskmall.entity.ResourcesTypes;

import java.util.List;

/**
 * 找团队筛选
 */
public class ScreeningAdapter extends BaseAdapter{

    private List<ResourcesTypes.Types> mData;
    private Context context;

    public List<ResourcesTypes.Types> getData() {
        return mData;
    }

    /**
     * Does not notify, so the caller must call notifyDataSetChanged after replacing the list.
     */
    public void setData(List<ResourcesTypes.Types> mData) {
        this.mData = mData;
    }

    public ScreeningAdapter(Context context,List<ResourcesTypes.Types> mData){
        this.mData=mData;
        this.context=context;
    }

    @Override
    public int getCount() {
        return mData==null?0:mData.size();
    }

    @Override
    public Object getItem(int position) {
        // Always returns null, so selection is read from getData() rather than through getItem.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The RadioButton itself is stored as the tag, so no holder class is needed.
        RadioButton holder;
        if(convertView==null){
            convertView=View.inflate(context,R.layout.item_screening,null);
            holder= (RadioButton) convertView.findViewById(R.id.rb_type);
            convertView.setTag(holder);
        }else{
            holder= (RadioButton) convertView.getTag();
        }
        // The checked state is set from the model on each bind. A radio button cannot uncheck
        // itself, so a second tap unchecks it only because the flag is flipped and the redraw
        // reapplies it.
        holder.setChecked(mData.get(position).isSelected);
        holder.setText(mData.get(position).name);
        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mData.get(position).isSelected=!mData.get(position).isSelected;
                notifyDataSetChanged();
            }
        });
        return convertView;
    }
}
