/*
 * Adapter over a list of Follows already ordered by sort letter, despite the type parameter:
 * getView and the letter lookups cast each item. Each row is a LinearLayout holding a letter
 * header and an inflated item layout with nickname and avatar, and the header shows only on the
 * first row of each group. getPositionBySelection lets an index bar jump to the first row of a
 * letter.
 */
package cn.tm.taskmall.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.entity.Follows;
import cn.tm.taskmall.view.CircleImageView;

import com.lidroid.xutils.BitmapUtils;

import java.util.List;

/**
 * 按拼音首字母分组的关注列表：每组第一条上方显示字母
 */
public class SortAdapter<T> extends BaseAdapter {

	private Context context;
	private List<T> list;

	public SortAdapter(Context context, List<T> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private String getSortLetter(int position) {
		// The cast throws ClassCastException if the list holds anything other than Follows.
		return ((Follows) list.get(position)).getSortLetter();
	}

	/**
	 * 首字母为 letter 的第一条的位置，没有则 -1
	 */
	public int getPositionBySelection(char letter) {
		for (int i = 0; i < list.size(); i++) {
			String sortLetter = getSortLetter(i);
			// Linear scan comparing only the first char; null or empty letters never match. E.g.
			// letters A, A, B and 'B' give 2.
			if (sortLetter != null && sortLetter.length() > 0 && sortLetter.charAt(0) == letter) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is built only for a fresh view; recycled rows reuse the holder stored in the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			holder.letterView = new TextView(context);
			int padding = (int) (6 * context.getResources().getDisplayMetrics().density);
			holder.letterView.setPadding(padding * 2, padding / 2, padding, padding / 2);
			holder.letterView.setBackgroundColor(0xffeeeeee);
			layout.addView(holder.letterView);
			View item = LayoutInflater.from(context).inflate(R.layout.layout_lv_item, layout, false);
			holder.titleView = (TextView) item.findViewById(R.id.title);
			holder.avatarView = (CircleImageView) item.findViewById(R.id.iv_nickimage);
			layout.addView(item);
			convertView = layout;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Follows follows = (Follows) list.get(position);
		// Compared with the previous row's letter below; e.g. A, A, B shows the header at rows 0
		// and 2. A null letter always shows the header, with empty text.
		String letter = follows.getSortLetter();
		// 每组的第一条显示字母
		if (position == 0 || letter == null || !letter.equals(getSortLetter(position - 1))) {
			holder.letterView.setText(letter);
			holder.letterView.setVisibility(View.VISIBLE);
		} else {
			holder.letterView.setVisibility(View.GONE);
		}
		holder.titleView.setText(follows.nickname);
		// Without a portrait the default image is set, so a recycled row does not keep another
		// user's picture.
		if (follows.portrait != null) {
			new BitmapUtils(context).display(holder.avatarView, follows.portrait);
		} else {
			holder.avatarView.setImageResource(R.drawable.head_portrait);
		}
		return convertView;
	}

	class ViewHolder {
		TextView letterView;
		TextView titleView;
		CircleImageView avatarView;
	}
}
