/*
 * Shows the chosen types as tags with a delete icon, followed by two extra cells: "添加" (add) and
 * "清空" (clear). With n entries, positions 0 to n-1 are data, n is add and n+1 is clear. A null
 * list gives add at 0 and clear at 1. Tapping a delete icon removes that entry from the list and
 * redraws. This adapter sets no handler on the add and clear cells themselves.
 */
package cn.tm.taskmall.view.adapter;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.entity.ResourcesTypes;

import java.util.List;

/**
 * 擅长领域
 */
public class ServiceAdapter extends BaseAdapter{
    private List<ResourcesTypes.Types> mData;
    private Context context;

    public void setData(List<ResourcesTypes.Types> mData) {
        this.mData = mData;
    }

    public List<ResourcesTypes.Types> getData() {
        return mData;
    }

    public ServiceAdapter(Context context,List<ResourcesTypes.Types> mData){
        this.context=context;
        this.mData=mData;
    }

    @Override
    public int getCount() {
        // For example, three entries give a count of 5, and a null list gives 2.
        return mData==null?2:mData.size()+2;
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
        ViewHolder holder;
        if(convertView==null){
            convertView=View.inflate(context,R.layout.item_service,null);
            holder=new ViewHolder();
            holder.type= (TextView) convertView.findViewById(R.id.tv_type);
            holder.del= (ImageView) convertView.findViewById(R.id.iv_del);
            convertView.setTag(holder);
        }else{
            holder= (ViewHolder) convertView.getTag();
        }
        // The text colour is reset on every bind because the clear cell changes it and views are
        // recycled.
        holder.type.setTextColor(context.getResources().getColor(R.color.write));
        // The position is a data entry only when it is inside the list; otherwise it is one of the
        // two trailing cells.
        if(mData!=null&&mData.size()>position){
            if(Build.VERSION.SDK_INT>=16){
                holder.type.setBackground(context.getResources().getDrawable(R.drawable.btn_screening_check));
            } else {
                holder.type.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_screening_check));
            }
            holder.del.setOnClickListener(new DelClickListener(position));
            holder.del.setVisibility(View.VISIBLE);
            holder.type.setText(mData.get(position).name);//显示数据
        }else{
            holder.del.setVisibility(View.GONE);
            // The position == 0 test covers a null list. For a non-null list the add cell sits at
            // index size, which is also 0 when the list is empty.
            if(position==0||(mData!=null&&position==mData.size())){//显示添加按钮
                holder.type.setText("添加");
                if(Build.VERSION.SDK_INT>=16){
                    holder.type.setBackground(context.getResources().getDrawable(R.drawable.btn_service_add));
                } else {
                    holder.type.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_service_add));
                }
            }else{//显示清空数据
                // The clear cell is the only one drawn in the general colour; the others keep the
                // colour set above.
                holder.type.setTextColor(context.getResources().getColor(R.color.general));
                holder.type.setText("清空");
                if(Build.VERSION.SDK_INT>=16){
                    holder.type.setBackground(context.getResources().getDrawable(R.drawable.btn_service_clear));
                } else {
                    holder.type.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_service_clear));
                }
            }
            // Removes any delete listener left from an earlier bind of this recycled view.
            holder.del.setOnClickListener(null);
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
            // Removes the entry by index in place, so the list must be mutable. The add and clear
            // cells move up one position.
            mData.remove(position);
            notifyDataSetChanged();
        }
    }
    class ViewHolder{
        TextView type;
        ImageView del;
    }
}
