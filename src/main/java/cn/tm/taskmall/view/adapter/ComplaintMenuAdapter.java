/*
 * Shows an array of strings as a menu, one item_complaint_menu row per string, with the text in
 * tv_menu.
 */
package cn.tm.taskmall.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.tm.R;

public class ComplaintMenuAdapter extends ArrayAdapter<String> {

	private LayoutInflater inflater;
	private String[] data;

	public ComplaintMenuAdapter(Context context, String[] objects) {
		// -1 is passed as the layout resource because getView is overridden and never uses the
		// superclass layout.
		super(context, -1, objects);
		data = objects;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView menu;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_complaint_menu, null);
			menu = (TextView) convertView.findViewById(R.id.tv_menu);
			// The TextView itself is the tag, so a recycled row needs no holder class.
			convertView.setTag(menu);
		} else {
			menu = (TextView) convertView.getTag();
		}
		menu.setText(data[position]);

		return convertView;
	}
}
