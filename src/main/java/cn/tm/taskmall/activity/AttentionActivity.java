/*
 * Shows the user's follow list. onResume fetches it with getFollows, and parseFollows turns the
 * JSON into allFollows with a synthetic admin entry prepended. populateIndividuals then puts the
 * INDIVIDUAL entries into a pinyin-sorted list, while updateHeaders fills the admin header and the
 * company list inside the company header. allFollows stays the unfiltered source, and each
 * keystroke in the search box re-runs populateIndividuals on a filtered copy of it. Taps on the
 * admin header, an individual row or a company row go through openChat, which opens ChatActivity
 * only after its chat-info request succeeds.
 */
package cn.tm.taskmall.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.entity.ChatUsersInfo;
import cn.tm.taskmall.entity.Follows;
import cn.tm.taskmall.view.CircleImageView;
import cn.tm.taskmall.view.PinYinComparator;
import cn.tm.taskmall.view.SearchEditText;
import cn.tm.taskmall.view.SideBar;
import cn.tm.taskmall.view.adapter.SortAdapter;
import cn.tm.taskmall.view.utils.PinYin;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("NewApi")
public class AttentionActivity extends BaseActivity {

    /**
     * sortListView holds the individual follows plus up to two header views; companyListView is
     * found inside companyHeader, not in the activity layout.
     */
    private ListView sortListView,companyListView;
    private View companyHeader;
    private SideBar sideBar;
    private TextView dialogView;
    private SortAdapter sortAdapter;
    /**
     * allFollows is the full parsed list and the source for every search; individualFollows and
     * companyFollows are created once and then cleared and refilled in place, so the adapters
     * built over them are only notified.
     */
    private List<Follows> companyFollows,individualFollows,allFollows;
    private CompanyAdapter companyAdapter;
    private RelativeLayout searchLayout;
	private SearchEditText searchView;
    private TextView cancelButton;
    
    private RelativeLayout menuButton, rightButton;
    private ImageView rightIcon;
    private TextView titleView;
    
    /**
     * Admin header row, inflated from the same item layout the company rows use; it is attached to
     * sortListView only while the shown data contains an ADMIN entry.
     */
    private View adminHeader;
    private CircleImageView adminAvatar;
    private TextView adminTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        initViews();
        bindListeners();
    }

    private void initViews() {
    	
        setContentView(R.layout.activity_attention);
        
        menuButton = (RelativeLayout) findViewById(R.id.btn_menu);
        titleView = (TextView) findViewById(R.id.tv_title);
        rightButton = (RelativeLayout) findViewById(R.id.btn_right);
        // mRight is inherited from BaseActivity; the text search button is hidden below so the
        // right icon shows in its place.
        mRight = (TextView) findViewById(R.id.tv_search);
        rightIcon = (ImageView) findViewById(R.id.iv_right);
        searchLayout = (RelativeLayout) findViewById(R.id.btn_searchtext);
		searchView = (SearchEditText) findViewById(R.id.sv);
        cancelButton = (TextView) findViewById(R.id.tv_cancel);
        sortListView = (ListView) findViewById(R.id.lv_sort);
        companyHeader = View.inflate(this, R.layout.attention_company_header, null);
        companyListView = (ListView) companyHeader.findViewById(R.id.lv_company);
        sideBar = (SideBar) findViewById(R.id.side_bar);
        dialogView = (TextView) findViewById(R.id.dialog);
        
        adminHeader = View.inflate(this, R.layout.layout_lv_item, null);
        adminAvatar = (CircleImageView) adminHeader.findViewById(R.id.iv_nickimage);
        adminTitle = (TextView) adminHeader.findViewById(R.id.title);
        
        // The side bar shows the currently touched letter in this overlay TextView.
        sideBar.setmTextView(dialogView);
    }
    
    private void bindListeners() {
        rightButton.setVisibility(View.VISIBLE);
        mRight.setVisibility(View.GONE);
        rightIcon.setVisibility(View.VISIBLE);
        rightIcon.setBackground(getResources().getDrawable(R.drawable.my_follow2));
        
        titleView.setText("关注列表");
        adminAvatar.setImageResource(R.drawable.admin_head);

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(AttentionActivity.this);
            }
        });
        
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Stays unclickable until onResume re-enables it, so a second tap before
            	// MyFollowActivity appears cannot start it twice.
            	rightButton.setClickable(false);
                Intent intent = new Intent(AttentionActivity.this, MyFollowActivity.class);
                startActivity(intent);
            }
        });
        
        searchView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	// Filtering runs on every change, including when the text is cleared, which
            	// restores the full list.
            	filterFollows(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Closing the search bar hides it and the keyboard but leaves the typed text, so
            	// the current filter stays applied.
            	KeyboardUtils.hideKeyboard(AttentionActivity.this);
                searchLayout.setVisibility(View.GONE);
                rightButton.setVisibility(View.VISIBLE);
            }
        });
        
        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// One-shot guard: only the first tap opens a chat, and onResume or a failed request
            	// resets the flag so a second chat cannot stack on top while the first is opening.
            	if(isItemClicked && (view == adminHeader || position >= sortListView.getHeaderViewsCount())) {
	            	isItemClicked =false;
                    if (view == adminHeader) {
                    	// the tapped row is the admin header
                    	openChat("00000000000000000000000000000000");
                    } else {
    	                // Adapter positions count header views, so the header count is subtracted;
    	                // with both admin and company headers present, position 2 maps to index 0
    	                // of individualFollows.
    	                Follows selectedFollow = individualFollows.get(position - sortListView.getHeaderViewsCount());
    	                openChat(selectedFollow.uid);
                    }
                }
            }
        });
        
        companyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // CompanyAdapter.getItem returns null, so the row is read from companyFollows by
                // position; this path does not consult isItemClicked.
                Follows selectedFollow = companyFollows.get(position);
                openChat(selectedFollow.uid);
            }
        });
        
        sideBar.setLetterSelectedListener(letterListener);
    }
    
    /**
     * Jumps the list to the first individual whose sort letter matches; getPositionBySelection
     * returns -1 when no row has that letter, and then the side bar's choice falls back to the
     * previous one.
     */
    private SideBar.OnLetterSelectedListener letterListener = new SideBar.OnLetterSelectedListener() {
        @Override
        public void onLetterSelected(String letter) {
            int position = sortAdapter.getPositionBySelection(letter.charAt(0));
            LogUtils.logInfo("position---> " + position);
            if (position == -1) {
                sideBar.chooseIndex = sideBar.oldChoode;
            } else {
                // Offset by the header count for the same reason as in the row click handler.
                sortListView.setSelection(position + sortListView.getHeaderViewsCount());
            }
        }
    };

    /**
     * A follow matches when its nickname contains the key or PinYin.getPinYin(nickname) starts
     * with it, both case-sensitive. An empty key passes allFollows itself, so the admin header
     * stays; a non-empty key keeps the admin entry only if its nickname matches, otherwise
     * updateHeaders drops the admin header.
     */
    private void filterFollows(String searchKey) {
    	List<Follows> filterFollowList = new ArrayList<Follows>();
    	
        if (TextUtils.isEmpty(searchKey)) {
        	filterFollowList = allFollows;
        } else {
        	filterFollowList.clear();
            for (Follows follow : allFollows) {
                String nickname = follow.nickname;
                LogUtils.logInfo(nickname);
                LogUtils.logInfo(String.valueOf(nickname.indexOf(searchKey.toString()) != -1));
                LogUtils.logInfo(String.valueOf(PinYin.getPinYin(nickname)));
                LogUtils.logInfo(String.valueOf(PinYin.getPinYin(nickname).startsWith(searchKey.toString())));
                if (nickname.indexOf(searchKey.toString()) != -1 ||
                		PinYin.getPinYin(nickname).startsWith(searchKey.toString())) {
                	filterFollowList.add(follow);
                }
            }
        }
        populateIndividuals(filterFollowList);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume; a 404 is parsed like a 200, which with an empty or non-JSON
        // body leaves only the admin entry, and any other code keeps the list as it was.
        getFollows(null, new DataBackCallback() {

			@Override
			public void onDataBackListener(String returnedString, int returnedCode) {
				if (returnedCode == 200 || returnedCode == 404) {
					parseFollows(returnedString);
				} 
			}
		});
        // Returning from ChatActivity or MyFollowActivity lands here, which re-arms the row taps
        // and the right button that were disabled on click.
        isItemClicked = true;
        rightButton.setClickable(true);
    }
    
    /**
     * allFollows is cleared first so a failed parse leaves an empty list instead of stale entries;
     * a successful parse replaces the list object with Gson's result.
     */
    protected void parseFollows(String result) {
    	if (allFollows == null) {
    		allFollows = new ArrayList<Follows>();
    	} else {
    		allFollows.clear();
    	}
        if (!result.equals("")) {
            Gson gson = new Gson();
            try {
                allFollows = gson.fromJson(result, new TypeToken<List<Follows>>() {}.getType());
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        /**
         * add admin follow entity.
         */
        Follows admin = new Follows();
        admin.nickname = "管理员";
        admin.type = "ADMIN";
        // Inserted at index 0 on every parse, so the unfiltered list always contains an ADMIN
        // entry for updateHeaders.
        allFollows.add(0, admin);
    	
        populateIndividuals(allFollows);
    }
    
    /**
     * individualFollows is refilled before updateHeaders changes the header count, and sort
     * letters are set before sorting; the SortAdapter is created once over individualFollows and
     * later calls only notify it.
     */
    private void populateIndividuals(List<Follows> dataList) {
    	if (individualFollows == null) {
    		individualFollows = new ArrayList<Follows>();
    	} else {
    		individualFollows.clear();
    	}
    	if (dataList != null) {
	    	for (int i = 0; i < dataList.size(); i++) {
	    		Follows follows = dataList.get(i);
	    		// Only INDIVIDUAL entries go into the sorted list; ADMIN and COMPANY entries are
	    		// shown through the headers instead.
	    		if (follows.type.equals("INDIVIDUAL")) {
	    			individualFollows.add(follows);
	    		}
	    	}
    	}
    	updateHeaders(dataList);
    	
        for (int i = 0; i < individualFollows.size(); i++) {
            // Each individual gets the upper-cased first character of its pinyin as sort letter
            // before the list is sorted with PinYinComparator.
            String firstLetter = PinYin.getPinYin(individualFollows.get(i).nickname).substring(0, 1).toUpperCase();
            individualFollows.get(i).setSortLetter(firstLetter);
        }

        Collections.sort(individualFollows, new PinYinComparator());
        
        if (sortAdapter == null) {
            sortAdapter = new SortAdapter<Follows>(this, individualFollows);
            sortListView.setAdapter(sortAdapter);
        } else {
        	sortAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Requests the chat info for uid and starts ChatActivity only on a 200 response whose body
     * parses, passing uid as an extra and the info under chatInfo; any failure re-arms
     * isItemClicked so another tap can retry.
     */
    private void openChat(final String uid) {
    	getNotifications(uid, new DataBackCallback() {

			@Override
			public void onDataBackListener(String returnedString, int returnedCode) {
				ChatUsersInfo info = returnedCode == 200 ? parseChatUsersInfoData(returnedString) : null;
				if(info != null) {
					// A non-null adminId marks the conversation as the admin one, so type and
					// display name are overridden before the info is passed on.
					if(info.adminId != null){
						info.type = "ADMIN";
						info.toNickname = "管理员";
					}
					Intent intent = new Intent(AttentionActivity.this, ChatActivity.class);
					Bundle bundle = new Bundle();
					intent.putExtra("uid", uid);
					bundle.putSerializable("chatInfo", info);
					intent.putExtras(bundle);
					LogUtils.logDebug("uid ---> " + uid);
					startActivity(intent);
				} else {
					isItemClicked = true;
				}
			}
		});
    }
    
    /**
     * Receives the same list as populateIndividuals, so during a search the headers follow the
     * filtered data.
     */
    private void updateHeaders(List<Follows> followList) {
    	if (followList != null) {
    		for (int i = 0; i < followList.size(); i++) {
    			if (followList.get(i).type.equals("ADMIN")) {
    				adminTitle.setText(followList.get(i).nickname);
    				// Removing before adding keeps the header from being attached twice across
    				// repeated calls.
    				sortListView.removeHeaderView(adminHeader);
    				sortListView.addHeaderView(adminHeader);
    				break;
    			} else if (i == followList.size() - 1){
    				sortListView.removeHeaderView(adminHeader);
    			}
    		}
    	} 
    	// An empty list skips the loop, so the admin header is removed here instead.
    	if (followList == null || followList.size() == 0) {
			sortListView.removeHeaderView(adminHeader);
		}
    	
    	if (companyFollows == null) {
    		companyFollows = new ArrayList<Follows>();
    	} else {
    		companyFollows.clear();
    	}
    	// Re-added after the admin header on each call, so the order is admin header then company
    	// header, giving a header count of 2 with an admin entry and 1 without.
    	sortListView.removeHeaderView(companyHeader);
    	sortListView.addHeaderView(companyHeader);
    	
    	if (followList != null) {
	    	for (int i = 0; i < followList.size(); i++) {
	    		Follows follows = followList.get(i);
	    		if (follows.type.equals("COMPANY")) {
	    			companyFollows.add(follows);
	    		}
	    	}
    	}
    	// The company adapter reads companyFollows directly, so after the refill a notify is
    	// enough.
    	if (companyAdapter == null) {
        	companyAdapter = new CompanyAdapter();
            companyListView.setAdapter(companyAdapter);
    	} else {
    		companyAdapter.notifyDataSetChanged();
    	}
    }

    /**
     * Adapter for the company rows inside companyHeader; getItem and getItemId return fixed
     * placeholders, so callers index companyFollows themselves.
     */
    class CompanyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return companyFollows.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are inflated once and reused through the ViewHolder tag, so findViewById runs
            // only for new rows.
            if (convertView == null) {
            	convertView = LayoutInflater.from(AttentionActivity.this).inflate(R.layout.layout_lv_item, null);
            	holder = new ViewHolder();
            	holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.avatarView = (CircleImageView) convertView.findViewById(R.id.iv_nickimage);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            Follows follows = companyFollows.get(position);
            holder.titleView.setText(follows.nickname);
            if (follows.portrait != null) {
				// A new BitmapUtils is built for each bound row with the company default head as
				// the load-failure image; a null portrait shows that default directly.
				BitmapUtils bitmapUtils = new BitmapUtils(AttentionActivity.this);
				bitmapUtils.configDefaultLoadFailedImage(R.drawable.company_defaulthead);
				bitmapUtils.display(holder.avatarView, follows.portrait);
			} else {
				holder.avatarView.setImageDrawable(getResources().getDrawable(R.drawable.company_defaulthead));
			}
            
            return convertView;
        }

        class ViewHolder {
        	TextView titleView;
        	CircleImageView avatarView;
        }
    }
}
