/*
 * Shows answer types as cells with an image and a name. The first cell is always labelled "全部"
 * with a bundled image, whatever that entry holds. Every other cell loads its entry's bigImgUrl
 * through xUtils BitmapUtils, with a failed-image placeholder, and shows its name.
 */
package cn.tm.taskmall.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.entity.APAnswersType;

import com.lidroid.xutils.BitmapUtils;

import java.util.List;

/**
 * 解答类型
 */
public class TypeAdapter extends BaseAdapter {
    private List<APAnswersType> mApAnswersTypes;
    private Context context;
    public TypeAdapter(Context context,List<APAnswersType> mApAnswersTypes){
        this.context=context;
        this.mApAnswersTypes=mApAnswersTypes;
    }
    @Override
    public int getCount() {
        // A null list gives no cells, so getView is never called to read from it.
        return mApAnswersTypes==null?0:mApAnswersTypes.size();
    }

    @Override
    public APAnswersType getItem(int position) {
        return mApAnswersTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView==null){
            convertView=View.inflate(context,R.layout.item_type,null);
            holder=new ViewHolder();
            holder.typeImg= (ImageView) convertView.findViewById(R.id.iv_type_img);
            holder.typeText= (TextView) convertView.findViewById(R.id.tv_type_text);
            convertView.setTag(holder);
        }else{
            holder= (ViewHolder) convertView.getTag();
        }
        APAnswersType apAnswersType=getItem(position);
        // Position 0 ignores the entry's name and image URL and always shows the bundled "all"
        // cell.
        if(position==0){//全部
            holder.typeImg.setImageDrawable(context.getResources().getDrawable(R.drawable.answers_type_big_all));
            holder.typeText.setText("全部");
        }else{
            // A new BitmapUtils is created on each bind of a non-first cell, and the failure
            // placeholder is set before display is called.
            BitmapUtils bitmapUtils = new BitmapUtils(context);
            bitmapUtils.configDefaultLoadFailedImage(R.drawable.failed);
            bitmapUtils.display(holder.typeImg,apAnswersType.bigImgUrl);
            holder.typeText.setText(apAnswersType.name);
        }
        return convertView;
    }
    class ViewHolder{
        ImageView typeImg;
        TextView typeText;
    }
}
