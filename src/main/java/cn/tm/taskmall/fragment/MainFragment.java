/*
 * Hosts the app's five main tabs in a NoScrollViewPager driven by a bottom RadioGroup. createView
 * inflates the layout and finds the group, the pager and the badge text. loadData, which the base
 * class runs after that, builds the five pagers in a fixed order and wires the listeners. Checking
 * a button moves the pager, and selecting a page calls that tab's onShow.
 */
package cn.tm.taskmall.fragment;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.activity.DataApplication;
import cn.tm.taskmall.base.BasePager;
import cn.tm.taskmall.base.HomePage;
import cn.tm.taskmall.base.MyDataPager;
import cn.tm.taskmall.base.PublishMenu;
import cn.tm.taskmall.base.ReceivePager;
import cn.tm.taskmall.base.ResourcesFragment;
import cn.tm.taskmall.entity.Users;
import cn.tm.taskmall.view.NoScrollViewPager;

import java.util.ArrayList;

public class MainFragment extends BaseFragment {
	public RadioGroup radioGroup;
	public RadioButton myRadioButton;
	public NoScrollViewPager viewPager;
	private ArrayList<BasePager> tabs;
	public TextView redRoundText;
	private Users user;
	@Override
	public View createView() {
		View view=View.inflate(activity,R.layout.fragment_content, null);
		radioGroup=(RadioGroup) view.findViewById(R.id.rg_group);
		myRadioButton=(RadioButton) view.findViewById(R.id.rb_my);
		viewPager=(NoScrollViewPager) view.findViewById(R.id.vp_content);
		redRoundText=(TextView) view.findViewById(R.id.tv_redRound);
		return view;
	}

	@Override
	public void loadData() {
		String title=null;
		// Intent extras are read only while user is still null; once a user is held, later calls
		// leave title null and show the home tab in the plain way.
		if(user==null){
			Intent intent = activity.getIntent();
			user=((DataApplication)activity.getApplication()).getCurrentUser();
			title=intent.getStringExtra("title");
			intent.getIntExtra("award", -1);
		}
		radioGroup.setVisibility(View.VISIBLE);
		radioGroup.check(R.id.rb_home);
		// A fresh list is built on each call, and its order fixes the indices used by the radio
		// switch and the getters: 0 home, 1 publish, 2 receive, 3 my, 4 resources.
		tabs=new ArrayList<BasePager>();
		tabs.add(new HomePage(activity));
		tabs.add(new PublishMenu(activity));
		tabs.add(new ReceivePager(activity));
		tabs.add(new MyDataPager(activity));
		tabs.add(new ResourcesFragment(activity));
		viewPager.setAdapter(new TabPagerAdapter());
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
				HomePage homePage=getHomeTab();
				//不管切换到哪个都清理掉广告的自动轮播
				if(homePage.autoScrollTask!=null){
					homePage.handler.removeCallbacks(homePage.autoScrollTask);
				}
				switch (checkId) {
				case R.id.rb_home:
					if(homePage.slidePager!=null){
						homePage.slidePager.setAdapter(null);
						homePage.slideIndex=300;
					}
					// Passing false jumps to the page without the scroll animation.
					viewPager.setCurrentItem(0,false);
					break;
				case R.id.rb_release:
					viewPager.setCurrentItem(1,false);
					break;
				case R.id.rb_receive:
					viewPager.setCurrentItem(2,false);
					break;
				case R.id.rb_my:
					viewPager.setCurrentItem(3,false);
					break;
				case R.id.rb_resources:
					viewPager.setCurrentItem(4,false);
					break;
				default:
					break;
				}
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				// onShow runs on each page selection, so a tab refreshes every time it becomes the
				// current page.
				BasePager basePager = tabs.get(position);
				basePager.onShow();
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		if(title!= null){
			// With a title extra, the home tab is asked to select page 11 instead of running its
			// plain onShow.
			getHomeTab().selectPage(11);
		}else{
			// The pager starts at item 0 without firing onPageSelected, so the home tab's onShow
			// has to be called directly here.
			tabs.get(0).onShow();
		}
	}

	class TabPagerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return tabs.size();
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are keyed by their root view, because instantiateItem returns that view
			// itself.
			return view==object;
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			BasePager basePager = tabs.get(position);
			// Adds the pager's own rootView, so the same view is reused if the page is
			// instantiated again after destroyItem removed it.
			container.addView(basePager.rootView);
			return basePager.rootView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
	}
	/**
	 * Each getter casts the entry at a fixed index; tabs is null until loadData runs, and
	 * reordering the list would break these casts.
	 */
	public HomePage getHomeTab(){
		return (HomePage) tabs.get(0);
	}
	public PublishMenu getReleaseTab(){
		return (PublishMenu) tabs.get(1);
	}
	public ReceivePager getReceiveTab(){
		return (ReceivePager) tabs.get(2);
	}
	public MyDataPager getMyTab(){
		return (MyDataPager) tabs.get(3);
	}
	public ResourcesFragment getResourcesTab() {return (ResourcesFragment) tabs.get(4);}
}
