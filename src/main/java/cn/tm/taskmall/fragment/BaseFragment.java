/*
 * Template base for support-library fragments. onCreate caches the host activity in a field,
 * onCreateView hands view building to the subclass's createView, and onActivityCreated then calls
 * the loadData hook, which is empty by default.
 */
package cn.tm.taskmall.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {
	public Activity activity;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity=getActivity();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return createView();
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This runs after onCreateView, so loadData can use the views that createView built.
		loadData();
	}
	public abstract View createView();

	public void loadData(){

	}
}
