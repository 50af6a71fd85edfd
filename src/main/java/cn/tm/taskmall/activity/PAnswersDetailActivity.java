/*
 * Shows one answer to an asking at a time, taken from a list passed in the launching intent, and
 * lets the user page through it, mark it satisfactory, complain about it, send a follow-up
 * question with pictures, remind the answerer or send a tip. refreshAnswerView redraws every
 * widget for currentPosition, and onClick dispatches the buttons, whose labels also serve as the
 * current mode. When the right button runs past the end, loadMoreAnswers appends the next page to
 * the same list. onActivityResult folds the results of DialogActivity, camera and gallery back
 * into that list. The list is handed back with result code 6 when leaving through the back key or
 * the menu button.
 */
package cn.tm.taskmall.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.AudioPlayer;
import cn.tm.taskmall.util.DateUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.TimeUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.APUsersAnswers;
import cn.tm.taskmall.entity.Images;
import cn.tm.taskmall.entity.Recorder;
import cn.tm.taskmall.fragment.AskingExtras;
import cn.tm.taskmall.view.CircleImageView;
import cn.tm.taskmall.view.ListViewToScrollView;
import cn.tm.taskmall.view.MyGridView;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.adapter.AddAskingExtrasAdapter;
import cn.tm.taskmall.view.adapter.AdditionsAdapter;
import cn.tm.taskmall.view.adapter.ComplaintMenuAdapter;
import cn.tm.taskmall.view.adapter.OnLineSetpsAdapter;
import cn.tm.taskmall.view.adapter.RecorderAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.BitmapUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The answers list and currentPosition form the shared state that every handler reads. The left
 * and right buttons switch between paging labels and follow-up labels ("取消"/"提交"), and onClick
 * decides what to do by comparing those texts.
 */
@SuppressLint("NewApi")
public class PAnswersDetailActivity extends BaseMenuDetailActivity implements OnClickListener {
	/**
	 * Comes in under the "APUsersAnswers" extra, grows as loadMoreAnswers appends pages, has its
	 * entries edited in place by the click and result handlers, and goes back to the caller as the
	 * result.
	 */
	private List<APUsersAnswers> answers;
	private Button adoptedButton;
	private Button leftButton;
	private Button rightButton;
	private TextView nicknameView;
	private MyGridView answerPicGrid;
	private OnLineSetpsAdapter answerPicAdapter;
	private ImageView adoptIcon;
	private TextView descView;
	private ListViewToScrollView additionsList;
	private ListViewToScrollView addAskingList;
	private ListViewToScrollView voiceList;
	/**
	 * Inserted into every request path and dialog intent built here.
	 */
	private String askingId;
	/**
	 * The asking status read from the intent; loadMoreAnswers overwrites it with the status filter
	 * it sends, so after the first load it no longer holds the original value.
	 */
	private String status;
	private PopupWindow complaintPopup;
	/**
	 * Index into answers. The right button raises it to answers.size() for a moment before loading
	 * more, and it steps back when nothing new arrives.
	 */
	private int currentPosition;
	private TextView dateView;
	private AdditionsAdapter additionsAdapter;
	private View additionsLine;
	private View voiceLine;
	private Button payTourButton;
	private RecorderAdapter recorderAdapter;
	/**
	 * The same list instance is given to RecorderAdapter, so it is cleared and refilled in place,
	 * never replaced.
	 */
	private List<Recorder> recorders = new ArrayList<Recorder>();
	private TextView addAskingDescView;
	/**
	 * "EXECUTORS" (any case) means the viewer answered the asking; otherwise the publisher's
	 * controls are shown.
	 */
	private String taskType;
	private LinearLayout addAskingLayout;
	private LinearLayout adoptedLayout;
	private boolean addAskingMode;
	private EditText answerEdit;
	private MyGridView addAskingGrid;
	private OnLineSetpsAdapter addAskingPicAdapter;
	/**
	 * Grid slot the user tapped in the follow-up picture grid; uploadImageFile places the uploaded
	 * URL at this index.
	 */
	private int picIndex;
	/**
	 * Draft follow-up created fresh each time "我要追问" is tapped. It collects text and picture URLs
	 * and is appended to the answer's askingExtras once the submit dialog reports success.
	 */
	private AskingExtras askingExtras;
	private CircleImageView headImage;
	private String publisherId;
	private String showType;
	private AddAskingExtrasAdapter addAskingExtrasAdapter;
	private TextView remindText;
	private LinearLayout remindLayout;
	private ScrollView scrollView;

	/**
	 * Inflates the detail layout, binds every widget field used below, and creates the progress
	 * HUD used while requests run.
	 */
	@Override
	public View createContentView() {
		View view = View.inflate(this, R.layout.activity_panswer_detail, null);
		headImage = (CircleImageView) view.findViewById(R.id.iv_nickimage);
		dateView = (TextView) view.findViewById(R.id.tv_date);
		nicknameView = (TextView) view.findViewById(R.id.tv_nickname);
		adoptIcon = (ImageView) view.findViewById(R.id.iv_adopt);
		descView = (TextView) view.findViewById(R.id.tv_desc);
		addAskingDescView = (TextView) view.findViewById(R.id.tv_add_asking_desc);
		answerPicGrid = (MyGridView) view.findViewById(R.id.gv);
		additionsList = (ListViewToScrollView) view.findViewById(R.id.lv_additions);
		voiceList = (ListViewToScrollView) view.findViewById(R.id.lv_voice);
		addAskingList = (ListViewToScrollView) view.findViewById(R.id.lv_add_asking);
		additionsLine = view.findViewById(R.id.additions_line);
		voiceLine = view.findViewById(R.id.voice_line);
		addAskingLayout = (LinearLayout) view.findViewById(R.id.ll_add_asking);
		adoptedLayout = (LinearLayout) view.findViewById(R.id.ll_adopted);
		adoptedButton = (Button) view.findViewById(R.id.btn_adopted);
		payTourButton = (Button) view.findViewById(R.id.btn_paytour);
		leftButton = (Button) view.findViewById(R.id.btn_answers_detail_left);
		rightButton = (Button) view.findViewById(R.id.btn_answers_detail_right);
		addAskingGrid = (MyGridView) view.findViewById(R.id.gv_add_asking);
		answerEdit = (EditText) view.findViewById(R.id.et_add_answers);
		remindText = (TextView) view.findViewById(R.id.tv_chuoyixia);
		remindLayout = (LinearLayout) view.findViewById(R.id.ll_chuoyixia);
		scrollView = (ScrollView) view.findViewById(R.id.sc);
		mSVProgressHUD = new SVProgressHUD(this);
		return view;
	}

	/**
	 * Reads all launch extras, draws the first answer, then wires the click handlers. The
	 * menu-button handler and the picture-grid handler are attached here because they do not
	 * depend on the current answer.
	 */
	@Override
	public void onViewsReady() {
		Intent intent = getIntent();
		answers = (List<APUsersAnswers>) intent.getSerializableExtra("APUsersAnswers");
		currentPosition = intent.getIntExtra("currentPosition", 0);
		askingId = intent.getStringExtra("askingId");
		status = intent.getStringExtra("status");
		taskType = intent.getStringExtra("taskType");
		addAskingMode = intent.getBooleanExtra("isAddAsking", false);
		publisherId = intent.getStringExtra("publisherId");
		showType = intent.getStringExtra("ShowType");
		// The value of "stop" is not used; only whether it was sent, with -1 meaning absent, and
		// its presence resets the paging counter stop to 0.
		int _stop = intent.getIntExtra("stop", -1);
		// A publisher opening an answer flagged isAddition "YES" sends a notification request
		// before anything is drawn.
		if (taskType == null && answers.get(currentPosition).isAddition.equals("YES")) {
			notifyAskingUser();
		}
		if (_stop != -1) {
			stop = 0;
		}
		refreshAnswerView();
		adoptedButton.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		selectUsersView.setOnClickListener(this);
		remindLayout.setOnClickListener(this);
		payTourButton.setOnClickListener(this);

		// Pauses audio and returns result code 6. In follow-up mode the bundle stays empty, so the
		// caller gets no list back.
		menuButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LogUtils.logInfo("APUsersAnswers  --> " + answers.size());
				AudioPlayer.pause();
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				if (!addAskingMode) {
					bundle.putSerializable("APUsersAnswers", (Serializable) answers);
				}
				intent.putExtras(bundle);
				PAnswersDetailActivity.this.setResult(6, intent);
				finish(PAnswersDetailActivity.this);
			}
		});
		// Slots past the existing pictures act as the "add" slot and open the camera or gallery
		// sheet; a tap on an existing picture opens it zoomed. Example: with 3 pictures, tapping
		// position 3 gives pics_num = 9 - 3 = 6 more images allowed; with 9 pictures, tapping
		// position 9 only shows the limit message.
		addAskingGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				picIndex = position;
				// Re-reads the adapter's current pictures so the limit check sees uploads that
				// have already finished.
				askingExtras.pics = addAskingPicAdapter.getOnlineSteps();
				int pics_num = 9;
				if (askingExtras.pics != null && position >= askingExtras.pics.length) {
					if (askingExtras.pics.length >= 9) {
						ToastUtils.showMessage(PAnswersDetailActivity.this, "最多上传9张图片");
						return;
					} else {
						pics_num = 9 - askingExtras.pics.length;
					}
				}
				if (askingExtras.pics == null) {
					setTheme(R.style.ActionSheetStyleIOS7);
					showActionSheet(new String[] { "拍照", "从相册选取" }, pics_num);
				} else if (position == askingExtras.pics.length) {
					setTheme(R.style.ActionSheetStyleIOS7);
					showActionSheet(new String[] { "拍照", "从相册选取" }, pics_num);
				} else {
					Intent intent = new Intent(PAnswersDetailActivity.this, ZoomActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("uri", askingExtras.pics);
					intent.putExtra("position", position);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Unlike the menu button, the back key always puts the answers list in the result, even in
	 * follow-up mode, and then leaves normal back handling to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("APUsersAnswers", (Serializable) answers);
			intent.putExtras(bundle);
			PAnswersDetailActivity.this.setResult(6, intent);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Redraws every part of the page for answers[currentPosition]. Adapters are created on the
	 * first call and reused afterwards by swapping their data. The left button is disabled at
	 * position 0, while the right button is never disabled, because running past the end triggers
	 * a load.
	 */
	@SuppressLint("NewApi")
	private void refreshAnswerView() {
		remindLayout.setVisibility(View.GONE);
		leftButton.setEnabled(true);
		if (currentPosition == 0) {
			leftButton.setEnabled(false);
		}
		titleView.setText(answers.get(currentPosition).nickname + "的回答");
		nicknameView.setText(answers.get(currentPosition).nickname);
		// Keeps only the text before the first space in the formatted addTime string.
		dateView.setText(DateUtils.substring(longToDate(answers.get(currentPosition).addTime), 0, longToDate(answers.get(currentPosition).addTime).indexOf(" ")));
		if (answers.get(currentPosition).portrait != null) {
			// A new BitmapUtils is built on each refresh; a failed load shows the default
			// head_portrait.
			BitmapUtils bitmapUtils = new BitmapUtils(this);
			bitmapUtils.configDefaultLoadFailedImage(R.drawable.head_portrait);
			bitmapUtils.display(headImage, answers.get(currentPosition).portrait);
		} else {
			headImage.setImageDrawable(getResources().getDrawable(R.drawable.head_portrait));
		}
		descView.setText(answers.get(currentPosition).answer);
		// The first answer decides whether the adapter is created. Later answers reuse it, and the
		// grid is only hidden or shown.
		if (answerPicAdapter == null) {
			if (answers.get(currentPosition).commitPic != null) {
				answerPicGrid.setVisibility(View.VISIBLE);
				answerPicAdapter = new OnLineSetpsAdapter(this, answers.get(currentPosition).commitPic, "OK");
				answerPicGrid.setAdapter(answerPicAdapter);
			} else {
				answerPicGrid.setVisibility(View.GONE);
			}
		} else {
			if (answers.get(currentPosition).commitPic == null) {
				answerPicGrid.setVisibility(View.GONE);
			} else {
				answerPicGrid.setVisibility(View.VISIBLE);
			}
			answerPicAdapter.setStatus("OK");
			answerPicAdapter.setOnLineSteps(answers.get(currentPosition).commitPic);
			answerPicAdapter.notifyDataSetChanged();
		}
		// Executors see only the adopted mark, with no adopt or complaint buttons; publishers get
		// the full button logic in updateButtonState.
		if ("EXECUTORS".equalsIgnoreCase(taskType)) {
			adoptedButton.setVisibility(View.GONE);
			selectUsersView.setVisibility(View.GONE);
			if ("ADOPTED".equals(answers.get(currentPosition).status)) {
				adoptIcon.setVisibility(View.VISIBLE);
			} else {
				adoptIcon.setVisibility(View.GONE);
			}
		} else {
			updateButtonState();
		}
		// If the adapter already exists and the new answer has no additions, the old adapter stays
		// attached but hidden. Setting the nickname afterwards covers both branches.
		if (additionsAdapter == null) {
			if (answers.get(currentPosition).additions != null && answers.get(currentPosition).additions.size() > 0) {
				additionsList.setVisibility(View.VISIBLE);
				additionsLine.setVisibility(View.VISIBLE);
				additionsAdapter = new AdditionsAdapter(this, answers.get(currentPosition).additions, answers.get(currentPosition).nickname);
				additionsList.setAdapter(additionsAdapter);
			} else {
				additionsList.setVisibility(View.GONE);
				additionsLine.setVisibility(View.GONE);
			}

		} else {
			if (answers.get(currentPosition).additions != null && answers.get(currentPosition).additions.size() != 0) {
				additionsList.setVisibility(View.VISIBLE);
				additionsLine.setVisibility(View.VISIBLE);
				additionsAdapter = new AdditionsAdapter(this, answers.get(currentPosition).additions, answers.get(currentPosition).nickname);
				additionsList.setAdapter(additionsAdapter);
			} else {
				additionsLine.setVisibility(View.GONE);
				additionsList.setVisibility(View.GONE);
			}
			additionsAdapter.setNickName(answers.get(currentPosition).nickname);
			additionsAdapter.notifyDataSetChanged();
		}
		// The follow-up thread list is always attached, even when askingExtras is null; the
		// adapter receives whatever the answer holds.
		if (addAskingExtrasAdapter == null) {
			addAskingExtrasAdapter = new AddAskingExtrasAdapter(this, answers.get(currentPosition).askingExtras, answers.get(currentPosition).portrait, answers.get(currentPosition).nickname, null);
			addAskingList.setAdapter(addAskingExtrasAdapter);
		} else {
			addAskingExtrasAdapter.setApUsersAnswers(answers.get(currentPosition).askingExtras);
			addAskingExtrasAdapter.setName(answers.get(currentPosition).nickname);
			addAskingExtrasAdapter.setPortrait(answers.get(currentPosition).portrait);
			addAskingExtrasAdapter.notifyDataSetChanged();
		}
		// recorders is cleared here and then refilled for the current answer, so the previous
		// answer's audio does not stay in the list.
		recorders.clear();
		// Each audio URL becomes a Recorder with 0 as its first argument.
		if (answers.get(currentPosition).commitAudio != null) {
			voiceLine.setVisibility(View.VISIBLE);
			voiceList.setVisibility(View.VISIBLE);
			for (int j = 0; j < answers.get(currentPosition).commitAudio.length; j++) {
				recorders.add(new Recorder(0, answers.get(currentPosition).commitAudio[j]));
			}
		} else {
			voiceLine.setVisibility(View.GONE);
			voiceList.setVisibility(View.GONE);
		}
		if (recorderAdapter == null) {
			recorderAdapter = new RecorderAdapter(PAnswersDetailActivity.this, recorders, "sel");
			voiceList.setAdapter(recorderAdapter);
		} else {
			// notifyDataSetChanged is enough here because the adapter holds the same recorders
			// list that was just refilled.
			recorderAdapter.notifyDataSetChanged();
		}
		
		// Complaint "NONE" means no complaint has been filed yet. Any other value greys out and
		// disables the complaint button, and onResume and onActivityResult repeat this check.
		if ("NONE".equals(answers.get(currentPosition).complaint)) {
			selectUsersView.setEnabled(true);
			selectUsersView.setClickable(true);
			selectUsersView.setTextColor(getResources().getColor(R.color.general));
		} else {
			selectUsersView.setClickable(false);
			selectUsersView.setEnabled(false);
			selectUsersView.setTextColor(Color.parseColor("#cccccc"));
		}

		// Re-attached on every refresh; the handler reads currentPosition when tapped, so it
		// always zooms the answer on screen.
		answerPicGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(PAnswersDetailActivity.this, ZoomActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("uri", answers.get(currentPosition).commitPic);
				intent.putExtra("position", position);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		// Returns to the top for the new answer and re-enables the paging buttons that onClick
		// disabled while switching.
		scrollView.smoothScrollTo(0, 0);
		leftButton.setClickable(true);
		rightButton.setClickable(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AudioPlayer.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AudioPlayer.release();
	}

	/**
	 * Sets the adopt button and adopted icon from the answer's satisfied flag, then lets the
	 * asking status and follow-up mode override that. Example: satisfied "YES" shows "取消满意回答" and
	 * the icon; for a FINISHED, ADOPTED or CLOSED asking, both buttons are hidden and the icon
	 * follows the answer's own ADOPTED status.
	 */
	protected void updateButtonState() {
		if ("YES".equals(answers.get(currentPosition).satisfied)) {
			adoptIcon.setVisibility(View.VISIBLE);
			adoptedButton.setBackground(getResources().getDrawable(R.drawable.btn_answers_adddesc_selector));
			adoptedButton.setTextColor(getResources().getColor(R.color.write));
			adoptedButton.setText("取消满意回答");
		} else {
			adoptedButton.setBackground(getResources().getDrawable(R.drawable.btn_enabled_selector));
			adoptedButton.setText("选为满意回答");
			adoptIcon.setVisibility(View.GONE);
			adoptedButton.setTextColor(getResources().getColor(R.color.write));
		}
		if ("FINISHED".equals(status) || "ADOPTED".equals(status) || "CLOSED".equals(status)) {
			adoptedButton.setVisibility(View.GONE);
			selectUsersView.setVisibility(View.GONE);
			if ("ADOPTED".equals(answers.get(currentPosition).status)) {
				adoptIcon.setVisibility(View.VISIBLE);
			} else {
				adoptIcon.setVisibility(View.GONE);
			}
		} else {
			selectUsersView.setVisibility(View.VISIBLE);
			adoptedButton.setVisibility(View.VISIBLE);
		}
		// Hidden by default and shown again only by the follow-up branch below.
		addAskingDescView.setVisibility(View.GONE);
		// In follow-up mode an adopted answer counts its ANSWER-type extras and sums their
		// awardPoint. Example: two replies with points 0 and 0 give num 2 and points 0, so the tip
		// button appears; a total of 5 hides it. No replies at all leads to the remind check.
		if (addAskingMode && "ADOPTED".equals(answers.get(currentPosition).status)) {
			if (answers.get(currentPosition).askingExtras != null && !answers.get(currentPosition).askingExtras.isEmpty()) {
				int askinExtrasPoint = 0;
				int askinExtrasNum = 0;
				for (int j = 0; j < answers.get(currentPosition).askingExtras.size(); j++) {
					if ("ANSWER".equals(answers.get(currentPosition).askingExtras.get(j).type)) {
						askinExtrasNum++;
						askinExtrasPoint += answers.get(currentPosition).askingExtras.get(j).awardPoint;
					}
				}
				if (askinExtrasNum > 0) {
					if (askinExtrasPoint == 0) {
						payTourButton.setVisibility(View.VISIBLE);
					} else {
						payTourButton.setVisibility(View.GONE);
					}
					adoptedLayout.setVisibility(View.VISIBLE);
					selectUsersView.setVisibility(View.GONE);
					remindLayout.setVisibility(View.GONE);
				} else {
					payTourButton.setVisibility(View.GONE);
					// With no replies, the remind prompt depends on the first extra only. An
					// empty askingExtras list is handled like a null one.
					if ("YES".equals(answers.get(currentPosition).askingExtras.get(0).isRemind)) {
						adoptedLayout.setVisibility(View.VISIBLE);
						selectUsersView.setVisibility(View.GONE);
						remindLayout.setVisibility(View.VISIBLE);
						Drawable drawable = getResources().getDrawable(R.drawable.chuoyixia);
						drawable.setBounds(0, 0, (int) getResources().getDimension(R.dimen.x44), (int) getResources().getDimension(R.dimen.x36));
						remindText.setCompoundDrawables(null, null, drawable, null);
						remindText.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.x15));
						remindText.setText(answers.get(currentPosition).nickname + "还未回答，戳一下TA");
					}
				}
			} else {
				payTourButton.setVisibility(View.GONE);
				adoptedLayout.setVisibility(View.VISIBLE);
				remindLayout.setVisibility(View.GONE);
				selectUsersView.setVisibility(View.GONE);
			}
			// The adopt button is relabelled "我要追问". onClick compares this exact text to open the
			// follow-up form instead of toggling satisfaction.
			adoptedButton.setVisibility(View.VISIBLE);
			adoptedButton.setText("我要追问");
			addAskingDescView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Dispatches by view id; the paging buttons are disabled at the start of their cases and
	 * re-enabled by refreshAnswerView, loadMoreAnswers, the early returns or onResume.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A left button showing "取消" leaves the follow-up form and restores the paging labels
		// without changing position. Otherwise it steps back one answer.
		case R.id.btn_answers_detail_left:
			if (recorders != null && !"取消".equals(leftButton.getText().toString())) {
				recorders.clear();
			}
			leftButton.setClickable(false);
			rightButton.setClickable(false);
			if ("取消".equals(leftButton.getText().toString())) {
				leftButton.setText("上一条");
				rightButton.setText("下一条");
				adoptedLayout.setVisibility(View.VISIBLE);
				addAskingLayout.setVisibility(View.GONE);
				if (currentPosition == 0) {
					leftButton.setEnabled(false);
				} else {
					leftButton.setEnabled(true);
					leftButton.setClickable(true);
				}
				rightButton.setClickable(true);
				leftButton.setTextColor(getResources().getColor(R.color.light_textcolor));
				leftButton.setBackground(getResources().getDrawable(R.drawable.btn_answers_detail_enabled_selector));
				rightButton.setBackground(getResources().getDrawable(R.drawable.btn_answers_detail_enabled_selector));
				rightButton.setTextColor(getResources().getColor(R.color.general));
			} else {
				// Relies on the left button being disabled at position 0 in paging mode.
				currentPosition--;
				refreshAnswerView();
			}
			break;
		case R.id.btn_answers_detail_right:
			// The audio list is cleared only when a next answer already exists locally; when a
			// page must be loaded, it is kept until the refresh that follows.
			if (recorders != null && !"提交".equals(rightButton.getText().toString()) && currentPosition + 1 < answers.size()) {
				recorders.clear();
			}
			leftButton.setClickable(false);
			rightButton.setClickable(false);
			if ("提交".equals(rightButton.getText().toString())) {

				// An empty text box counts as no text, so a follow-up made only of pictures
				// passes, and one with neither text nor pictures is rejected.
				String content = "".equals(answerEdit.getText().toString()) ? null : answerEdit.getText().toString();
				if (content != null) {
					// The draft keeps the raw text. Only the copy sent to the dialog is escaped
					// below.
					askingExtras.content = content;
					String lineSeparator = System.getProperty("line.separator");
					// Backslash and both quote characters are refused. Otherwise every line
					// separator becomes a literal backslash followed by n, so "a", newline, "b" is
					// sent as the four characters a \ n b.
					if (content.contains("\\") || content.contains("\"") || content.contains("'")) {
						leftButton.setClickable(true);
						rightButton.setClickable(true);
						ToastUtils.showMessage(this, "回答中不能包含\" ' \\ 符号");
						return;
					} else {
						content = content.replaceAll(lineSeparator, "\\\\n");
					}
				} else {
					leftButton.setClickable(true);
					rightButton.setClickable(true);
					if (askingExtras.pics == null || askingExtras.pics.length == 0) {
						ToastUtils.showMessage(this, "内容不能为空");
						return;
					}
				}
				// DialogActivity submits the follow-up; request code 2 with result code 3 is
				// handled in onActivityResult as success.
				Intent intent = new Intent(PAnswersDetailActivity.this, DialogActivity.class);
				intent.putExtra("type", "ASKING");
				intent.putExtra("dialogType", "ASKING_EXTRAS");
				intent.putExtra("askingId", askingId);
				intent.putExtra("toUid", answers.get(currentPosition).uid);
				intent.putExtra("pics", askingExtras.pics);
				intent.putExtra("publisherId", publisherId);
				intent.putExtra("ShowType", showType);
				if (content != null) {
					intent.putExtra("content", content);
				}
				startActivityForResult(intent, 2);
			} else {
				// Moves forward one answer. Stepping past the end asks for the next page of 10:
				// with start 0 and stop 10, the window becomes start 10, stop 20. For an ADOPTED
				// asking the window is reset to 0–10, nothing is requested, and the position steps
				// back with a message.
				currentPosition++;
				leftButton.setBackground(getResources().getDrawable(R.drawable.btn_answers_detail_enabled_selector));
				rightButton.setBackground(getResources().getDrawable(R.drawable.btn_answers_detail_enabled_selector));

				if (currentPosition == answers.size()) {
					if (status != null && "ADOPTED".equals(status)) {
						start = 0;
						stop = 10;
					} else {
						start = stop;
						stop += 10;
					}
					if (!"ADOPTED".equals(status)) {
						loadMoreAnswers();
					} else {
						leftButton.setClickable(true);
						rightButton.setClickable(true);
						currentPosition--;
						ToastUtils.showMessage(PAnswersDetailActivity.this, "没有更多数据了");
					}
				} else {
					refreshAnswerView();
				}
			}
			break;
		// The label toggles between "投诉" and "取消" and serves as the open/closed state of the
		// complaint popup.
		case R.id.tv_selUsers:
			if (selectUsersView.getText().toString().equals("投诉")) {
				selectUsersView.setText("取消");
				showComplaintMenu(0, -(int) getResources().getDimension(R.dimen.x8));
			} else {
				selectUsersView.setText("投诉");
				if (complaintPopup != null && complaintPopup.isShowing()) {
					complaintPopup.dismiss();
				}
				complaintPopup = null;
			}
			break;
		// Reminds the answerer of the first follow-up. The layout stays unclickable until a
		// response arrives, and 204 is treated as success.
		case R.id.ll_chuoyixia:
			if (answers.get(currentPosition).askingExtras != null) {
				remindLayout.setClickable(false);
				String answerId = answers.get(currentPosition).askingExtras.get(0).id;
				reminds("/executors/askings/" + askingId + "/extras/" + answerId + "/reminds", answers.get(currentPosition).uid, new DataBackCallback() {

					@Override
					public void onDataBackListener(String results, int responseCode) {
						if (responseCode == 204) {
							ToastUtils.showMessage(PAnswersDetailActivity.this, "已发站内信提示用户");
						}
						remindLayout.setClickable(true);
					}
				});
			}
			break;
		// Tips the answerer for the first ANSWER-type follow-up through DialogActivity with
		// request code 1. If none is found, the button stays unclickable until onResume re-enables
		// it.
		case R.id.btn_paytour:
			payTourButton.setClickable(false);
			Intent intent = new Intent(PAnswersDetailActivity.this, DialogActivity.class);
			intent.putExtra("type", "PlayTour");
			String extraId = null;
			if (answers.get(currentPosition).askingExtras != null) {
				for (int j = 0; j < answers.get(currentPosition).askingExtras.size(); j++) {
					if ("ANSWER".equals(answers.get(currentPosition).askingExtras.get(j).type)) {
						extraId = answers.get(currentPosition).askingExtras.get(j).id;
						break;
					}
				}
			}
			if (TextUtils.isEmpty(extraId)) {
				ToastUtils.showMessage(this, "未查询到对方信息");
				return;
			}
			intent.putExtra("extraId", extraId);
			intent.putExtra("toUid", answers.get(currentPosition).uid);
			intent.putExtra("askingId", askingId);
			startActivityForResult(intent, 1);
			break;
		// In follow-up mode this opens the compose form with a fresh draft and an empty picture
		// adapter. Otherwise it toggles satisfaction on the server and, on 204, flips the local
		// satisfied flag and redraws the buttons. The HUD is dismissed whatever the response code.
		case R.id.btn_adopted:
			if (addAskingMode && "我要追问".equals(adoptedButton.getText().toString())) {
				askingExtras = null;
				askingExtras = new AskingExtras();
				adoptedLayout.setVisibility(View.GONE);
				addAskingLayout.setVisibility(View.VISIBLE);
				leftButton.setText("取消");
				leftButton.setBackground(getResources().getDrawable(R.drawable.btn_answers_cancel_selector));
				leftButton.setTextColor(getResources().getColor(R.color.general));
				rightButton.setText("提交");
				rightButton.setBackground(getResources().getDrawable(R.drawable.btn_enabled_selector));
				rightButton.setTextColor(getResources().getColor(R.color.write));
				leftButton.setClickable(true);
				rightButton.setClickable(true);
				leftButton.setEnabled(true);
				addAskingPicAdapter = new OnLineSetpsAdapter(this, null, null);
				addAskingGrid.setAdapter(addAskingPicAdapter);
			} else {
				mSVProgressHUD.showWithStatus("请稍候...");
				if ("YES".equals(answers.get(currentPosition).satisfied)) {
					deleteSatisfactionsAnswers(askingId, answers.get(currentPosition).uid, new DataBackCallback() {
						@Override
						public void onDataBackListener(String results, int responseCode) {
							if (responseCode == 204) {
								answers.get(currentPosition).satisfied = "NO";
								updateButtonState();
							}
							mSVProgressHUD.dismiss();
						}
					});
				} else {
					String url = "/publishers/askings/" + askingId + "/satisfactions/answers";
					Map<String, String> data = new HashMap<String, String>();
					data.put("uid", answers.get(currentPosition).uid);
					Payments(url, data, new DataBackCallback() {
						@Override
						public void onDataBackListener(String results, int responseCode) {
							if (responseCode == 204) {
								answers.get(currentPosition).satisfied = "YES";
								updateButtonState();
							}
							mSVProgressHUD.dismiss();
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Sends an update with no body to the publisher's per-user path for this asking; the response
	 * is ignored.
	 */
	private void notifyAskingUser() {
		String url = "/publishers/askings/" + askingId + "/users/" + answers.get(currentPosition).uid;
		Map<String, String> data = null;
		putResultData(url, data, new DataBackCallback() {
			@Override
			public void onDataBackListener(String results, int responseCode) {
			}
		});
	}

	/**
	 * Picks the path by role and rewrites status into the filter it sends. Executors always send
	 * FINISHED; publishers send COMMITTED when status is null or already COMMITTED, and FINISHED
	 * for any other value. The caller has already advanced start and stop.
	 */
	private void loadMoreAnswers() {
		String url = "";
		if (taskType != null && taskType.equalsIgnoreCase("EXECUTORS")) {
			url = "/executors/askings/" + askingId + "/answers";
			status = "FINISHED";
		} else {
			url = "/publishers/askings/" + askingId + "/answers";
			if (status == null) {
				status = "COMMITTED";
			} else if (!"COMMITTED".equals(status)) {
				status = "FINISHED";
			}
		}
		getData(url, status, new DataBackCallback() {

			@Override
			public void onDataBackListener(String results, int responseCode) {
				// A parse failure is only logged and leaves answers unchanged, so it is handled
				// like an empty page by the position check below.
				if (!TextUtils.isEmpty(results)) {
					Gson gson = new Gson();
					List<APUsersAnswers> apUsersAnswers = null;
					try {
						apUsersAnswers = gson.fromJson(results, new TypeToken<List<APUsersAnswers>>() {
						}.getType());
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
					if (apUsersAnswers != null) {
						answers.addAll(apUsersAnswers);
					}
					// Redraws only if the appended page reaches the position the right button
					// moved to.
					if (currentPosition < answers.size()) {
						refreshAnswerView();
					}
				} else {
					// An empty response rolls the window back. Example: stop 20 becomes 10, so the
					// next tap again asks for start 10, stop 20.
					stop -= 10;
					LogUtils.logInfo("status--> " + status);
					if ("ADOPTED".equals(status)) {
						start = 0;
						stop = 10;
						status = "FINISHED";
					}
				}
				// When nothing new was loaded the position steps back, because the right button
				// already moved it one past the end.
				if (currentPosition >= answers.size()) {
					currentPosition -= 1;
					ToastUtils.showMessage(PAnswersDetailActivity.this, "没有更多回答了");
				}
				leftButton.setClickable(true);
				rightButton.setClickable(true);

				mSVProgressHUD.dismiss();
			}
		});
	}

	/**
	 * Builds the complaint popup under the complaint button. The four labels map by index to the
	 * four complaint codes, and a choice opens DialogActivity with request code 3. Any touch on
	 * the popup content, a key on its list, or a dismissal resets the button label to "投诉".
	 */
	private void showComplaintMenu(int x, int y) {
		View view = getLayoutInflater().inflate(R.layout.complaint_pop_menu, null, false);
		ListView listView = (ListView) view.findViewById(R.id.lv_menu);
		final String[] complaintsType = { "ABUSED", "SENSITIVE", "EROTIC_VIOLENCE", "PERFUNCTORY" };
		ComplaintMenuAdapter adapter = new ComplaintMenuAdapter(this, new String[] { "侮辱言语", "政治敏感", "色情暴力", "胡乱回答" });
		listView.setAdapter(adapter);
		complaintPopup = new PopupWindow(view);
		// The popup's height is the measured list height plus x9; its width is a fixed x150.
		complaintPopup.setHeight(measureListViewHeight(listView) + (int) getResources().getDimension(R.dimen.x9));
		complaintPopup.setWidth((int) getResources().getDimension(R.dimen.x150));
		complaintPopup.setFocusable(true);
		complaintPopup.setOutsideTouchable(true);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(PAnswersDetailActivity.this, DialogActivity.class);
				intent.putExtra("type", "ASKING");
				intent.putExtra("dialogType", "COMPLAINTS");
				intent.putExtra("askingId", askingId);
				intent.putExtra("complaintsType", complaintsType[position]);
				intent.putExtra("uid", answers.get(currentPosition).uid);
				startActivityForResult(intent, 3);
			}
		});
		complaintPopup.showAsDropDown(selectUsersView, x, y);
		// Returns true only when it actually closed a showing popup; otherwise the touch passes
		// on.
		complaintPopup.getContentView().setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean dismiss = false;
				selectUsersView.setText("投诉");
				if (complaintPopup != null && complaintPopup.isShowing()) {
					complaintPopup.setFocusable(false);
					complaintPopup.dismiss();
					complaintPopup = null;
					dismiss = true;
				}
				return dismiss;
			}
		});
		complaintPopup.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				selectUsersView.setText("投诉");
			}
		});
		// Returns false so the key event keeps its normal handling after the popup closes.
		listView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				selectUsersView.setText("投诉");
				if (complaintPopup != null && complaintPopup.isShowing()) {
					complaintPopup.setFocusable(false);
					complaintPopup.dismiss();
					complaintPopup = null;
				}
				return false;
			}
		});
	}

	/**
	 * Measures each item with unspecified size (measure(0, 0)), sums the heights and adds one
	 * divider between each pair. Example: 4 items of 40 px with a 1 px divider give 160 + 3 = 163.
	 * A list with no adapter measures 0.
	 */
	private int measureListViewHeight(ListView listView) {
		int totalHeight = 0;
		ListAdapter adapter = listView.getAdapter();
		if (adapter != null) {
			for (int i = 0, len = adapter.getCount(); i < len; i++) {
				View listViewItem = adapter.getView(i, null, listView);
				listViewItem.measure(0, 0);
				totalHeight += listViewItem.getMeasuredHeight();
			}
			totalHeight += listView.getDividerHeight() * (adapter.getCount() - 1);
		}
		return totalHeight;
	}

	/**
	 * Runs after each dialog returns. It re-enables the tip and paging buttons, resets the
	 * complaint label and state from the current answer, and closes any popup left open.
	 */
	@Override
	protected void onResume() {
		payTourButton.setClickable(true);
		super.onResume();
		selectUsersView.setText("投诉");
		if ("NONE".equals(answers.get(currentPosition).complaint)) {
			selectUsersView.setEnabled(true);
			selectUsersView.setClickable(true);
			selectUsersView.setTextColor(getResources().getColor(R.color.general));
		} else {
			selectUsersView.setClickable(false);
			selectUsersView.setEnabled(false);
			selectUsersView.setTextColor(Color.parseColor("#cccccc"));
		}
		if (complaintPopup != null && complaintPopup.isShowing()) {
			complaintPopup.setFocusable(false);
			complaintPopup.dismiss();
			complaintPopup = null;
		}
		leftButton.setClickable(true);
		rightButton.setClickable(true);
	}

	/**
	 * Request 1 / result 2: the tip succeeded. Request 2 / result 3: the follow-up was sent.
	 * Request 3 / result 3: the complaint status changed. Request 8: gallery picks. Request 7: a
	 * camera shot.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == 2) {
			if (data != null) {
				// Every ANSWER-type extra of the current answer gets the same pointNum, so
				// updateButtonState later sees a non-zero total and keeps the tip button hidden.
				int pointNum = data.getIntExtra("pointNum", 0);
				for (int j = 0; j < answers.get(currentPosition).askingExtras.size(); j++) {
					if ("ANSWER".equals(answers.get(currentPosition).askingExtras.get(j).type)) {
						answers.get(currentPosition).askingExtras.get(j).awardPoint = pointNum;
					}
				}
			}
			adoptedButton.setVisibility(View.VISIBLE);
			adoptedButton.setText("我要追问");
			addAskingDescView.setVisibility(View.VISIBLE);
			adoptedLayout.setVisibility(View.VISIBLE);
			selectUsersView.setVisibility(View.GONE);
			remindLayout.setVisibility(View.GONE);
			payTourButton.setVisibility(View.GONE);
			if (addAskingExtrasAdapter != null) {
				addAskingExtrasAdapter.notifyDataSetChanged();
			}
		} else if (requestCode == 2 && resultCode == 3) {
			// 刷新页面显示数据
			if (answers.get(currentPosition).askingExtras == null) {
				answers.get(currentPosition).askingExtras = new ArrayList<AskingExtras>();
			}
			answerEdit.setText("");
			askingExtras.addTime = TimeUtils.currentMillis();
			askingExtras.portrait = getUsers(PAnswersDetailActivity.this).portrait;
			askingExtras.nickname = getUsers(PAnswersDetailActivity.this).nickname;
			askingExtras.type = "ASK";
			answers.get(currentPosition).askingExtras.add(askingExtras);
			rightButton.setText("下一条");
			leftButton.setText("上一条");
			rightButton.setBackground(getResources().getDrawable(R.drawable.btn_answers_detail_enabled_selector));
			rightButton.setTextColor(getResources().getColor(R.color.general));
			adoptedLayout.setVisibility(View.VISIBLE);
			addAskingLayout.setVisibility(View.GONE);
			refreshAnswerView();
		} else if (requestCode == 3 && resultCode == 3) {
			String report = data.getStringExtra("status");
			answers.get(currentPosition).complaint = report;
			if ("NONE".equals(answers.get(currentPosition).complaint)) {
				selectUsersView.setEnabled(true);
				selectUsersView.setClickable(true);
				selectUsersView.setTextColor(getResources().getColor(R.color.general));
			} else {
				selectUsersView.setEnabled(false);
				selectUsersView.setClickable(false);
				selectUsersView.setTextColor(Color.parseColor("#cccccc"));
			}
		} else if (requestCode == 8) {
			if (data != null && resultCode == Activity.RESULT_OK) {
				// Uploads start at pathIndex; uploadImageFile chains through the remaining paths
				// one by one.
				mUploadImgPath = data.getStringArrayListExtra("select_result");
				if (mUploadImgPath != null && mUploadImgPath.size() > 0)
					uploadPicture(mUploadImgPath.get(pathIndex));
			}
		} else if (requestCode == 7) {
			if (hasSdcard()) {
				// The camera result is read from a fixed file name in external storage, and the
				// upload is skipped if that file does not exist.
				tempFile = new File(Environment.getExternalStorageDirectory(), "temp_photo.png");
				if (tempFile.exists()) {
					LogUtils.logDebug("拍照" + Uri.fromFile(tempFile));
					uploadPicture(tempFile.getPath());
				}
			} else {
				ToastUtils.showMessage(PAnswersDetailActivity.this, "未找到存储卡，无法存储照片！");
			}

		}
	}

	/**
	 * Shows the HUD unless it is already up, since chained uploads call this again while it is
	 * shown. It fetches an upload token of kind "ASKING_IMG" and uploads on 200; any other code
	 * just dismisses the HUD. An exception deletes the camera temp file.
	 */
	private void uploadPicture(final String path) {
		if(mSVProgressHUD!=null){
			if(!mSVProgressHUD.isShowing()){
				mSVProgressHUD.showWithStatus("正在上传图片...");
			}
		}
		try {
			LogUtils.logDebug("本地地址--->  " + path);
			getImageToken("ASKING_IMG", new DataBackCallback() {
				@Override
				public void onDataBackListener(String results, int responseCode) {
					if (responseCode == 200) {
						uploadImageFile(results, path);
					} else {
						mSVProgressHUD.dismiss();
					}
				}
			});

		} catch (Exception e) {
			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
		}
	}

	/**
	 * Uploads the file with the parsed token and a ".jpg" suffix. An empty result string means
	 * failure. On success, the returned URL is merged into the draft's pictures at picIndex, and
	 * the next selected path is uploaded.
	 */
	protected void uploadImageFile(String token, String path) {
		Gson gson = new Gson();
		Images images = null;
		try {
			images = gson.fromJson(token, Images.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

		upload(images, path, ".jpg", new DataBackCallback() {

			@Override
			public void onDataBackListener(String results, int responseCode) {
				if (!results.equals("")) {
					// Only the add slot is shown when the adapter holds a single item
					String[] temp;
					if (addAskingPicAdapter.getCount() == 1) {
						temp = new String[1];
					} else {
						// Grows the array by one only when the tapped slot is the adapter's last
						// and below 9. Example: pictures ["a","b"] with picIndex 2 as the last
						// slot give a 3-element array that ends as ["a","b",url]; a lower picIndex
						// replaces that picture instead.
						if (picIndex == addAskingPicAdapter.getCount() - 1 && picIndex < 9) {
							temp = new String[askingExtras.pics.length + 1];
						} else {
							temp = new String[askingExtras.pics.length];
						}
						for (int j = 0; j < askingExtras.pics.length; j++) {
							if (temp[j] == null) {
								temp[j] = askingExtras.pics[j];
							}
						}
					}
					// Index 9 would be past a nine-picture array, so the URL goes into the last
					// element instead.
					if (picIndex == 9) {
						temp[temp.length - 1] = results;
					} else {
						temp[picIndex] = results;
					}
					// Drops null slots so the stored array has only uploaded URLs in order.
					List<String> list = new ArrayList<String>();
					for (int j = 0; j < temp.length; j++) {
						if (temp[j] != null) {
							list.add(temp[j]);
						}
					}
					String[] pics = new String[list.size()];
					for (int j = 0; j < list.size(); j++) {
						pics[j] = list.get(j);
					}
					askingExtras.pics = pics;
					addAskingPicAdapter.setOnLineSteps(askingExtras.pics);
					addAskingPicAdapter.setStatus(null);
					addAskingPicAdapter.notifyDataSetChanged();

					// Each success moves both the path index and the slot index forward by one, so
					// a multi-image pick fills consecutive slots. The success message appears only
					// after the last path.
					if (pathIndex < mUploadImgPath.size() - 1) {
						pathIndex += 1;
						picIndex += 1;
						uploadPicture(mUploadImgPath.get(pathIndex));
					} else {
						ToastUtils.showMessage(PAnswersDetailActivity.this, "图片上传成功");
						if(mSVProgressHUD!=null){
							if(mSVProgressHUD.isShowing()){
								mSVProgressHUD.dismiss();
							}
						}
					}

				} else {
					ToastUtils.showMessage(PAnswersDetailActivity.this, "图片上传失败");
					if(mSVProgressHUD!=null){
						if(mSVProgressHUD.isShowing()){
							mSVProgressHUD.dismiss();
						}
					}
				}
			}
		});
	}
}
