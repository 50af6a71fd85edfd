/*
 * Base for detail screens. onCreate sets the shared layout and puts the subclass's
 * createContentView() result into the content frame. It then wires the back button and, if the
 * footer was bound, the phone-number tap, before calling the onViewsReady hook. Subclasses bind
 * footer and progress-timeline fields from their own inflated views with initFooter and
 * initDeatilProgresssHeader, then drive them with setFooterVisible, setProgressStep and
 * updateReceiveCountdown. The company-size helpers convert between option labels and S-prefixed
 * codes by list index.
 */
package cn.tm.taskmall.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.DateUtils;
import cn.tm.taskmall.util.TimeUtils;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.XListView;

import java.util.ArrayList;

@SuppressLint("NewApi")
public abstract class BaseMenuDetailActivity extends BaseActivity {
	
	public FrameLayout contentContainer;
	public TextView selectUsersView, telPhoneView, contactView;
	public LinearLayout resourceMenu,publisherLayout;
	public View footerView,footerLine;
	public ImageView resourceFollowIcon,znxIcon;
    public boolean flag;
    
    /**
     * Read only when the phone view is tapped, so it can be set any time after onCreate.
     */
    public String telPhone;
    
    public RelativeLayout menuButton;
    private ImageButton menuImageButton;
    public TextView titleView;
    
    public Button receiveButton;
    
    public TextView publisherDate;
    public TextView publisherTime;
    public TextView payDate;
    public TextView payTime;
    public TextView auditDate;
    public TextView auditTime;
    public TextView orderDate;
    public TextView orderTime;
    public TextView finishedDate;
    public TextView finishedTime;
    public LinearLayout orderLayout;
    public TextView publisherTitle;
    public TextView payTitle;
    public TextView auditTitle;
    public TextView orderTitle;
    public TextView finishedTitle;
    
    /**
     * Transition-state names matched by setProgressStep; PUBLISHER_KEY also selects the refund
     * countdown in updateReceiveCountdown.
     */
    public final String PUBLISHER_KEY = "publisher";
    public final String PAY_KEY = "pay";
    public final String AUDIT_KEY = "audit";
    public final String ACCEPT_KEY = "accept";
    public final String FINISHED_KEY = "finished";
    
    /**
     * Role value that selects the complaint countdown in updateReceiveCountdown.
     */
    public final String EXECUTOR_KEY = "EXECUTOR";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basemenudetail);

        titleView = (TextView) findViewById(R.id.tv_title);
        menuButton = (RelativeLayout) findViewById(R.id.btn_menu);
        menuImageButton = (ImageButton) findViewById(R.id.ib_menu);
        selectUsersView = (TextView) findViewById(R.id.tv_selUsers);

        contentContainer = (FrameLayout) findViewById(R.id.fl_content);
        resourceMenu = (LinearLayout) findViewById(R.id.ll_resource_menu);
        resourceFollowIcon = (ImageView) findViewById(R.id.iv_resource_follow);
        znxIcon = (ImageView) findViewById(R.id.iv_znx);
        // Created before createContentView runs, so subclasses can use the HUD while building
        // their content.
        mSVProgressHUD = new SVProgressHUD(this);
        
        contentContainer.removeAllViews();
        // createContentView runs here, so a subclass that wants the phone tap must call initFooter
        // inside it before the null check below.
        contentContainer.addView(createContentView());
        selectUsersView.setVisibility(View.GONE);
        
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(BaseMenuDetailActivity.this);
            }
        });

		// telPhoneView is still null unless initFooter ran during createContentView.
		if (telPhoneView != null) {
			telPhoneView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					telPhoneAlertDialog(telPhone);
				}
			});
		}
        // Subclass hook, called after every view and listener above is set up.
        onViewsReady();
    }
    
    public void onViewsReady() {}
    
    @Override
	protected void onResume() {
		super.onResume();
    }
    
    /**
	 * create content view
	 */
	public abstract View createContentView();
    
    /**
     * Every field is looked up in convertView, so it must be the inflated view that contains the
     * footer; ids missing from it leave their fields null.
     */
    public void initFooter(View convertView){
    	footerView = convertView.findViewById(R.id.footer);
		contactView = (TextView) convertView.findViewById(R.id.tv_contact);
		telPhoneView = (TextView) convertView.findViewById(R.id.tv_telPhone);
		footerLine = convertView.findViewById(R.id.line);
		receiveButton = (Button) convertView.findViewById(R.id.btn_receive);
    }
    
    /**
     * Binds the five timeline steps and resets each time to the --:-- placeholder; it must run
     * before setProgressStep, whose fields are null until then.
     */
    public void initDeatilProgresssHeader(View convertView){
    	publisherTitle = (TextView) convertView.findViewById(R.id.tv_progress_publisherTitle);
    	payTitle = (TextView) convertView.findViewById(R.id.tv_progress_payTitle);
    	auditTitle = (TextView) convertView.findViewById(R.id.tv_progress_auditTitle);
    	orderTitle = (TextView) convertView.findViewById(R.id.tv_progress_orderTitle);
    	finishedTitle = (TextView) convertView.findViewById(R.id.tv_progress_finishedTitle);
    	
    	publisherDate = (TextView) convertView.findViewById(R.id.tv_progress_publisherDate);
    	publisherTime = (TextView) convertView.findViewById(R.id.tv_progress_publisherTime);
    	payDate = (TextView) convertView.findViewById(R.id.tv_progress_payDate);
    	payTime = (TextView) convertView.findViewById(R.id.tv_progress_payTime);
    	auditDate = (TextView) convertView.findViewById(R.id.tv_progress_auditDate);
    	auditTime = (TextView) convertView.findViewById(R.id.tv_progress_auditTime);
    	orderDate = (TextView) convertView.findViewById(R.id.tv_progress_orderDate);
    	orderTime = (TextView) convertView.findViewById(R.id.tv_progress_orderTime);
    	finishedDate = (TextView) convertView.findViewById(R.id.tv_progress_finishedDate);
    	finishedTime = (TextView) convertView.findViewById(R.id.tv_progress_finishedTime);
    	orderLayout = (LinearLayout) convertView.findViewById(R.id.ll_order);
    	publisherLayout = (LinearLayout) convertView.findViewById(R.id.publisher_time);
    	
    	publisherTime.setText("--:--");
        payTime.setText("--:--");
        auditTime.setText("--:--");
        orderTime.setText("--:--");
        finishedTime.setText("--:--");
    }
    
    public void setProgressStep(String dateTime , String transitionState){
	    // Marks one step per call; a state matching no key changes nothing.
	    if (PUBLISHER_KEY.equals(transitionState)) {
	    	// Positions 5–10 and 11–16 of a yyyy-MM-dd HH:mm:ss string are its MM-dd and HH:mm
	    	// parts; the step's title, date and time then take the nodataTip color.
	    	publisherDate.setText(DateUtils.substring(dateTime, 5, 10));
	    	publisherTime.setText(DateUtils.substring(dateTime, 11, 16));
	    	
	    	publisherTitle.setTextColor(getResources().getColor(R.color.nodataTip));
	    	publisherDate.setTextColor(getResources().getColor(R.color.nodataTip));
	    	publisherTime.setTextColor(getResources().getColor(R.color.nodataTip));
	    	publisherDate.setBackground(getResources().getDrawable(R.drawable.press));
			
		}else if (PAY_KEY.equals(transitionState)) {
			payDate.setText(DateUtils.substring(dateTime, 5, 10));
			payTime.setText(DateUtils.substring(dateTime, 11, 16));
			
			payTitle.setTextColor(getResources().getColor(R.color.nodataTip));
			payDate.setTextColor(getResources().getColor(R.color.nodataTip));
			payTime.setTextColor(getResources().getColor(R.color.nodataTip));
			// The pay step gets the press marker instead of press_continue only when the screen
			// title equals the answers string.
			if(titleView.getText().toString().equals(getResources().getString(R.string.answers))){
				payDate.setBackground(getResources().getDrawable(R.drawable.press));
			}else{
				payDate.setBackground(getResources().getDrawable(R.drawable.press_continue));
			}
		} else if (AUDIT_KEY.equals(transitionState)) {
			auditDate.setText(DateUtils.substring(dateTime, 5, 10));
			auditTime.setText(DateUtils.substring(dateTime, 11, 16));
			
			auditTitle.setTextColor(getResources().getColor(R.color.nodataTip));
			auditDate.setTextColor(getResources().getColor(R.color.nodataTip));
			auditTime.setTextColor(getResources().getColor(R.color.nodataTip));
			
			auditDate.setBackground(getResources().getDrawable(R.drawable.press_continue));
		} else if (ACCEPT_KEY.equals(transitionState)) {
			orderDate.setText(DateUtils.substring(dateTime, 5, 10));
			orderTime.setText(DateUtils.substring(dateTime, 11, 16));
			
			orderTitle.setTextColor(getResources().getColor(R.color.nodataTip));
			orderDate.setTextColor(getResources().getColor(R.color.nodataTip));
			orderTime.setTextColor(getResources().getColor(R.color.nodataTip));
			
			orderDate.setBackground(getResources().getDrawable(R.drawable.press_continue));
		} else if (FINISHED_KEY.equals(transitionState)) {
			finishedDate.setText(DateUtils.substring(dateTime, 5, 10));
			finishedTime.setText(DateUtils.substring(dateTime, 11, 16));
			
			finishedTitle.setTextColor(getResources().getColor(R.color.nodataTip));
			finishedDate.setTextColor(getResources().getColor(R.color.nodataTip));
			finishedTime.setTextColor(getResources().getColor(R.color.nodataTip));
			
			finishedDate.setBackground(getResources().getDrawable(R.drawable.press_continue));
		} 
    }
    
    /**
     * Requires initFooter first; only the phone, contact and divider views change, while the
     * footer container and receive button keep their visibility.
     */
    public void setFooterVisible(boolean isVisible) {
		if (!isVisible) {
			telPhoneView.setVisibility(View.GONE);
			contactView.setVisibility(View.GONE);
			footerLine.setVisibility(View.GONE);
		} else {
			telPhoneView.setVisibility(View.VISIBLE);
			contactView.setVisibility(View.VISIBLE);
			footerLine.setVisibility(View.VISIBLE);
		}
	}
    
    /**
     * Disables the receive button and shows how long remains until a refund
     * (publisher, 6 days) or a complaint (executor, 3 days) is possible.
     */
    public void updateReceiveCountdown(long EXPIRYTIME, String ROLE) {
    	// The button is disabled whatever ROLE is; a ROLE matching neither key leaves its text
    	// unchanged.
    	receiveButton.setEnabled(false);
		if (ROLE.equals(PUBLISHER_KEY)) {
			// Remaining time is the window (518400000 ms = 6 × 86400000) plus EXPIRYTIME minus
			// now, shown in the largest unit that truncates to at least 1: days, then hours,
			// minutes, seconds. With 90000 ms left, days and hours are 0 and minutes is 1, so the
			// one-minute refund text is shown.
			int days = (int) ((518400000L + EXPIRYTIME - TimeUtils
					.currentMillis())
					/ 86400000L);
			if (days < 1) {
				// Each level re-reads TimeUtils.currentMillis, so the units come from slightly
				// different instants.
				days = (int) ((518400000L + EXPIRYTIME
						- TimeUtils.currentMillis()) / 3600000L);
				
				if (days < 1) {
					days = (int) ((518400000L + EXPIRYTIME
							- TimeUtils.currentMillis()) / 60000L);
					
					if (days < 1) {
						days = (int) ((518400000L + EXPIRYTIME
								- TimeUtils.currentMillis()) / 1000L);
						
						// A window that has already passed gives zero or negative seconds and
						// shows the ended text.
						if (days > 0) {
							receiveButton.setText( days + "秒后可退款");
						} else {
							receiveButton.setText("已结束");
						}
					} else {
						receiveButton.setText(days + "分钟后可退款");
					}
				} else {
					receiveButton.setText(days + "小时后可退款");
				}
			} else {
				receiveButton.setText(days + "天后可退款");
			}
		} else if (ROLE.equals(EXECUTOR_KEY)) {
			// Same cascade with the shorter window 259200000 ms = 3 × 86400000; with 7200000 ms
			// left, days is 0 and hours is 2.
			int days = (int) ((259200000L + EXPIRYTIME - TimeUtils
					.currentMillis())
					/ 86400000L);
			if (days < 1) {
				days = (int) ((259200000L + EXPIRYTIME
						- TimeUtils.currentMillis()) / 3600000L);
				
				if (days < 1) {
					days = (int) ((259200000L + EXPIRYTIME
							- TimeUtils.currentMillis()) / 60000L);
					
					if (days < 1) {
						days = (int) ((259200000L + EXPIRYTIME
								- TimeUtils.currentMillis()) / 1000L);
						
						if (days > 0) {
							receiveButton.setText(days + "秒后可投诉");
						} else {
							receiveButton.setText("已结束");
						}
					} else {
						receiveButton.setText(days + "分钟后可投诉");
					}
				} else {
					receiveButton.setText(days + "小时后可投诉");
				}
			} else {
				receiveButton.setText(days + "天后可投诉");
			}
		}
    }
    /**
     * Ends both the pull-to-refresh and the load-more indicators of the list.
     */
    public void stopListRefresh(XListView listView){
    	listView.stopRefresh();
		listView.stopLoadMore();
    }
    
    /**
     * get options of company size.
     */
    public ArrayList<String> getCompanySizeOptions() {
        // Index 0 is the please-choose prompt and indices 1–6 are the sizes; a new list is built
        // on every call, and its order defines the codes.
        ArrayList<String> list = new ArrayList<String>();
        list.add("请选择");
        list.add("1000人以下");
        list.add("1001-3000人");
        list.add("3001-5000人");
        list.add("5001-10000人");
        list.add("1万-3万人");
        list.add("3万人以上");
        return list;
    }
    
    /**
     * get code of company size.
     */
    public String companySizeToCode(String value) {
    	// Starts at index 1 so the prompt never gets a code; 1001-3000人 at index 2 becomes S2, and
    	// an unknown label returns an empty string.
    	String result = "";
        ArrayList<String> list = getCompanySizeOptions();
    	for(int i = 1; i < list.size(); i++){
    		if(list.get(i).equals(value)){
    			result = "S" + (i);
    			break;
    		}
    	}
    	return result;
    }
    
    /**
     * get options of company size by code.
     */
	public String codeToCompanySize(String string) {
		String result = "";
        ArrayList<String> list = getCompanySizeOptions();
        try {
        	// Drops the first character and uses the rest as the list index: S2 gives 1001-3000人
        	// and S0 gives the prompt. Non-numeric text yields an empty string, and any other
        	// exception, such as an out-of-range index, an empty code or null, is swallowed with
        	// the result still empty.
        	result = list.get(Integer.parseInt(string.substring(1)));
			
		} catch (NumberFormatException e) {
			e.printStackTrace();
			result = "";
		} catch (Exception e){
			
		}
		return result;
	}
    
}
