/*
 * Shows one published question (问答) and lets its publisher edit and resubmit it, pay for it or,
 * when started with a "type" extra, post an addition made of a description and pictures.
 * onViewsReady reads the question entity from the intent, wires the listeners and calls refreshUi,
 * which redraws the sections from the shared answers entity and the editing flag. State changes
 * update answers or editing first and then call refreshUi again. submit sends either a PUT of the
 * edited question or a POST of the addition, and calls itself again after a forced re-login.
 * Pictures go through startImageUpload and uploadImage, which upload the selected local files one
 * at a time and merge each returned URL into the pics array of the question or the addition.
 */
package cn.tm.taskmall.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.RegexUtils;
import cn.tm.taskmall.util.TimeUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.APAnswers;
import cn.tm.taskmall.entity.APAnswersType;
import cn.tm.taskmall.entity.Additions;
import cn.tm.taskmall.entity.Images;
import cn.tm.taskmall.view.MyGridView;
import cn.tm.taskmall.view.OptionsPickerView;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.adapter.OnLineSetpsAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布问答界面
 */
@SuppressLint("NewApi")
public class PAnswersActivity extends BaseMenuDetailActivity {

    private TextView titleText,typeText,descText,awardText;
    private EditText titleInput,descInput,awardInput,addDescInput;
    private LinearLayout awardLayout,rejectReasonLayout,descLayout,addDescLayout,buttonLayout,switchLayout,imgLayout;
    private Button leftButton,rightButton;
    private MyGridView picGrid,addPicGrid;
    private OnLineSetpsAdapter picAdapter,addPicAdapter;
    /**
     * False shows read-only text. The 修改 button sets it true and a successful save sets it false,
     * and refreshUi picks text views or inputs by it.
     */
    private boolean editing;//是否在编辑状态
    private List<String> imagePaths = new ArrayList<String>();
    /**
     * uploadIndex is the slot the next uploaded URL is written to. A grid tap sets it to the
     * tapped position, and each chained upload of a multi-selection advances it by one.
     */
    private int selectedPosition,uploadIndex;
    private String askingId;//问答ID
    private OptionsPickerView<String> typePicker; //分类选择器
    private TextView reasonText; //驳回原因
    private View headerView,reasonLine,imgLine,descLine;
    private List<APAnswersType> typeList; //分类列表
    /**
     * Index into typeNames. loadTypes resets it to -1 until a type with the question's typeId is
     * found, and the picker listener sets it to the chosen row.
     */
    private int selectedTypeIndex = 0; //选中的分类
    private ArrayList<String> typeNames;
    /**
     * Maps a type name to its id. loadTypes builds it, so it stays null until types load, and
     * submit treats null as no type chosen.
     */
    private Map<String,String> typeIdMap;
    /**
     * Non-null when the caller passed a "type" extra. It switches the layout, the right button and
     * submit from editing or paying to posting an addition.
     */
    private String requestType; //补充问答的标识
    private APAnswers answers; //问答实体
    /**
     * Created only in addition mode. It collects the pictures and description sent with the
     * addition and is appended to answers.additions after a successful post.
     */
    private Additions addAdditions = null; //补充问答的实体
    private TextView questionTipView,typeTipView,awardTipView,descTipView,imgTipView; //说明
    private ImageView iconImage,switchImage; //问答状态标识，匿名开关图标
    private TextView switchText; //问答是否匿名的开关
    /**
     * Toggled by the switch icon and sent as isAnonymity YES or NO when an edit is saved.
     */
    private boolean anonymous;  //是否匿名
	@Override
	public View createContentView() {
		// The views are bound to fields here. Everything else in the class reads these fields, so
		// this must run before onViewsReady.
		View v = View.inflate(PAnswersActivity.this, R.layout.activity_panswers, null);
		headerView = v.findViewById(R.id.header); //补充问答时隐藏的布局
		questionTipView = (TextView) v.findViewById(R.id.tv_title_tip);
		typeTipView = (TextView) v.findViewById(R.id.tv_type_tip);
		awardTipView = (TextView) v.findViewById(R.id.tv_award_tip);
		descTipView = (TextView) v.findViewById(R.id.tv_desc_tip);
		imgTipView = (TextView) v.findViewById(R.id.tv_img_tip);
		titleInput = (EditText) v.findViewById(R.id.et_title);
		titleText = (TextView) v.findViewById(R.id.tv_title);
		typeText = (TextView) v.findViewById(R.id.tv_type);
		descText = (TextView) v.findViewById(R.id.tv_desc);
		awardText = (TextView) v.findViewById(R.id.tv_award);
		awardLayout = (LinearLayout) v.findViewById(R.id.ll_award);
		awardInput = (EditText) v.findViewById(R.id.et_award);
		picGrid = (MyGridView) v.findViewById(R.id.gv);
		descInput = (EditText) v.findViewById(R.id.et_discription);
		leftButton = (Button) v.findViewById(R.id.btn_answers_detail_left);
		rightButton = (Button) v.findViewById(R.id.btn_answers_detail_right);
		rejectReasonLayout = (LinearLayout) v.findViewById(R.id.ll_reject_reason);
		descLayout = (LinearLayout) v.findViewById(R.id.ll_desc);
		buttonLayout = (LinearLayout) v.findViewById(R.id.ll_btn);
		reasonText = (TextView) v.findViewById(R.id.tv_reason);
		reasonLine = v.findViewById(R.id.reason_line);
		addDescLayout = (LinearLayout) v.findViewById(R.id.ll_add_desc);
		addDescInput = (EditText) v.findViewById(R.id.et_add_discription);
		addPicGrid = (MyGridView) v.findViewById(R.id.gv_add);
		switchText = (TextView) v.findViewById(R.id.tv_switch);
		switchLayout = (LinearLayout) v.findViewById(R.id.ll_switch);
		imgLayout = (LinearLayout) v.findViewById(R.id.ll_img);
		switchImage = (ImageView )v.findViewById(R.id.iv_switch);
		descLine = v.findViewById(R.id.desc_line);
		imgLine = v.findViewById(R.id.img_line);
		iconImage = (ImageView) v.findViewById(R.id.iv_icon);
		
		// Initialises the base detail header from this view before its order and publisher
		// sections and payDate are touched below.
		initDeatilProgresssHeader(v);

		// The HUD is created once and reused by startImageUpload while pictures upload.
		if (mSVProgressHUD == null) {
			mSVProgressHUD = new SVProgressHUD(PAnswersActivity.this);
		}
		
		//隐藏下面两个布局（工单和发单者信息）
		orderLayout.setVisibility(View.GONE);
		publisherLayout.setVisibility(View.GONE);
		payDate.setBackground(getResources().getDrawable(R.drawable.nopress));
		
		if (mSVProgressHUD == null) {
            mSVProgressHUD = new SVProgressHUD(this);
        }
		return v;
	}

	@Override
	public void onViewsReady() {
		// users holds the current account. Its remainingMoney decides whether the pay dialog
		// offers a top-up, and onResume reloads it.
		users = ((DataApplication) getApplication()).getCurrentUser();
		titleView.setText(getResources().getString(R.string.answers)); //标题栏标题
		// The picker and its name list exist from the start but stay empty until loadTypes fills
		// them.
		typePicker = new OptionsPickerView<String>(this);
		typeNames = new ArrayList<String>();
		
		//获取从列表页传递过来的值，补充问答标识，问答id，问答详情
		Intent intent = getIntent();
		// Any non-null "type" extra selects addition mode; its value is not read beyond that.
		requestType = intent.getStringExtra("type");
		askingId = intent.getStringExtra("askingId");
		// Addition mode hides the question header and the left button and relabels the right
		// button. refreshUi still runs afterwards and can relabel it again by status.
		if (requestType != null) {
		    addAdditions = new Additions();
		    addDescLayout.setVisibility(View.VISIBLE); //显示补充问答界面
		    headerView.setVisibility(View.GONE); //首部问答详情布局隐藏
		    leftButton.setVisibility(View.GONE); //隐藏左边按钮
		    rightButton.setText("发布");
        }else{ //否则为付款
            rightButton.setText("付款");
            addDescLayout.setVisibility(View.GONE); //隐藏补充问答界面
        }
		// answers must be set before refreshUi and the listeners below, which read it without a
		// null check.
		answers = (APAnswers) intent.getSerializableExtra("APAnswers");
		
		refreshUi(); //刷新详情数据
		
		// Back hands answers.status, which a payment may have changed, back to the caller with
		// result code 1.
		menuButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("status", answers.status);
                setResult(1, intent);
                finish(PAnswersActivity.this);
            }
        });
		
		//问答匿名的开关
		switchImage.setOnClickListener(new View.OnClickListener() {
            
            // Flips anonymous and keeps the label and icon in step. The value only reaches the
            // server when submit saves an edit.
            @Override
            public void onClick(View v) {
                //根据匿名与否刷新开关图标
                if (!anonymous) {
                    switchText.setText("开");
                    anonymous = true;
                    switchImage.setImageResource(R.drawable.publisher_answers_switch_open);
                }else{
                    switchText.setText("关");
                    anonymous = false;
                    switchImage.setImageResource(R.drawable.publisher_answers_switch_close);
                }
            }
        });
		
		//保存 修改按钮
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // In edit mode the button saves. It first copies the grid's current URL list into
			    // answers.pics so that submit sends the pictures as shown.
			    if(editing){ //编辑状态则保存 否则为修改
			        answers.pics = picAdapter.getOnlineSteps();
			        submit(); //提交修改
			    }else{
			        // Entering edit mode seeds the switch from the saved isAnonymity and disables
			        // the right button. It loads types so that the picker and typeIdMap exist
			        // before saving, then redraws in edit mode.
			        editing = true;
			        //编辑状态时根据是否匿名刷新开关按钮
			        if ("YES".equals(answers.isAnonymity)) {
			            switchText.setText("开");
			            anonymous = true;
			            switchImage.setImageResource(R.drawable.publisher_answers_switch_open);
			        }else{
			            switchText.setText("关");
			            anonymous = false;
			            switchImage.setImageResource(R.drawable.publisher_answers_switch_close);
			        }
			        rightButton.setEnabled(false);
			        loadTypes(); //加载分类
			        refreshUi(); //刷新界面
			    }
			}
		});
		//右侧按钮（补充问答的发布和付款）
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Clickability comes back in onResume after the payment dialog returns. In
			    // addition mode, submit's early returns and the server callback also restore it.
			    rightButton.setClickable(false); //防止重复点击
			    if (requestType != null) {
			        // The addition's pictures are taken from its own grid, not from answers.pics.
			        addAdditions.pics = addPicAdapter.getOnlineSteps();
			        submit(); //提交补充问答
                }else{ //跳转至付款页面
                    Intent intent = new Intent(PAnswersActivity.this, DialogActivity.class);
                    intent.putExtra("type", "ASKING"); //ASKING代表问答的标识
                    // A balance below the award opens the dialog in top-up mode, otherwise in pay
                    // mode. The outcome comes back under request code 2 in onActivityResult.
                    if (users.remainingMoney < answers.award) {
                        intent.putExtra("dialogType", "TopUp"); //TopUp代表余额不足 充值
                    }else{
                        intent.putExtra("dialogType", "payTask"); //发布问答
                    }
                    intent.putExtra("pager", "detail");
                    intent.putExtra("askingId", askingId);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("APAnswers", answers);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 2);
                }
			}
		});
		
		//报酬文本输入监听，最多保留两位小数
		awardInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Only text that RegexUtils rejects is rewritten. "3.14159" has posDot 1, so
				// substring(0, 4) keeps "3.14" and the caret moves to its end. A leading dot such
				// as ".5" clears the field. setText re-enters this watcher, which then finds at
				// most two decimals and changes nothing.
				String ts = s.toString().trim();
				if (!RegexUtils.isValidDecimal(ts)) {
					int posDot = ts.indexOf(".");
					if (posDot != -1) {
						String stringDouble = ts.substring(posDot + 1);
						if (stringDouble.length() > 2) {
							String ss = ts.substring(0, posDot + 3);
							awardInput.setText(ts.substring(0, posDot + 3));
							awardInput.setSelection(ss.length());
						}
					}
					if (posDot == 0) {
						awardInput.setText("");
					}
				}
			}
		});
		
		//分类框点击选择
		typeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 选中问题分类，设置选择
				typePicker.setSelectOptions(selectedTypeIndex);
				typePicker.show();
			}
		});
		//分类的选择监听
		typePicker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				// Stores the chosen name on answers and looks its id up through typeIdMap. The try
				// absorbs an index or map that loadTypes has not filled yet.
				selectedTypeIndex = options1;
				try {
					typeText.setText(typeNames.get(options1));
					answers.typeName = typeNames.get(options1);
					answers.typeId = typeIdMap.get(answers.typeName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
		//问答图片的点击
		picGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				LogUtils.logInfo("item-->" + position);
				// Both fields record the tapped slot. When the tap opens the action sheet,
				// uploadImage later writes the first returned URL at that index.
				selectedPosition = position;
				uploadIndex = position;

				// Reads the grid's current list so that the limit below counts pictures added
				// since the screen opened.
				answers.pics = picAdapter.getOnlineSteps();
				int limite = 9;

				//大于上传限制值，提示 否则显示Dailog传递剩余可上传图片数量
				if (answers.pics != null && position >= answers.pics.length) {
					if (answers.pics.length >= 9) {
						ToastUtils.showMessage(PAnswersActivity.this, "最多上传9张图片");
						return;
					}
					limite = 9 - answers.pics.length;
				}

				// A null list, or a tap on the slot right after the last picture, opens the camera
				// or album sheet. Other slots open the picture list in ZoomActivity at that
				// position.
				if (answers.pics == null) {
					setTheme(R.style.ActionSheetStyleIOS7);
					showActionSheet(new String[] { "拍照", "从相册选取" }, limite);
				} else if (position == answers.pics.length) {
					setTheme(R.style.ActionSheetStyleIOS7);
					showActionSheet(new String[] { "拍照", "从相册选取" }, limite);
				} else { //点击放大
					Intent intent = new Intent(PAnswersActivity.this, ZoomActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("uri", answers.pics);
					intent.putExtra("position", position);
					intent.putExtras(bundle);
					startActivity(intent);
				}

			}
		});
		//补充问答图片的点击
        addPicGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Same flow as the question grid, but counted against addAdditions.pics, so an
                // addition has its own limit of 9.
                selectedPosition = position;
                uploadIndex = position;

                addAdditions.pics = addPicAdapter.getOnlineSteps();
                int limite = 9;

                //大于上传限制值，提示 否则显示Dailog传递剩余可上传图片数量
                if (addAdditions.pics != null && position >= addAdditions.pics.length) {
                    if (addAdditions.pics.length >= 9) {
                        ToastUtils.showMessage(PAnswersActivity.this, "最多上传9张图片");
                        return;
                    }
                    limite = 9 - addAdditions.pics.length;
                }

                if (addAdditions.pics == null) {
                    setTheme(R.style.ActionSheetStyleIOS7);
                    showActionSheet(new String[] { "拍照", "从相册选取" },
                            limite);
                } else if (position == addAdditions.pics.length) {
                    setTheme(R.style.ActionSheetStyleIOS7);
                    showActionSheet(new String[] { "拍照", "从相册选取" },
                            limite);
                } else {
                    Intent intent = new Intent(PAnswersActivity.this,
                            ZoomActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("uri", addAdditions.pics);
                    intent.putExtra("position", position);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
	}
	
	/**
	 * 
	 * @描述：刷新界面
	 * @方法名：refreshUi
	 */
	private void refreshUi(){
	    // The reject reason is hidden first so that only the REJECTED branch below shows it again.
	    // refreshUi runs again after each save and payment.
	    rejectReasonLayout.setVisibility(View.GONE);
        reasonLine.setVisibility(View.GONE);
	    titleInput.setText(answers.title);
		typeText.setText(answers.typeName);
        // award is kept in hundredths of a yuan, so multiplying by 0.01 turns 1250 into 12.5 for
        // the label and the input; submit multiplies by 100 to go back.
        awardText.setText(DecimalMath.format2(DecimalMath.multiply2(answers.award, 0.01))+"元");
        awardInput.setText(String.valueOf(DecimalMath.multiply2(answers.award, 0.01)));
        // Title and type are editable only in edit mode. loadTypes also enables typeText once a
        // 200 arrives.
        typeText.setEnabled(editing);
        titleInput.setEnabled(editing);
        //描述为空时隐藏
        if (TextUtils.isEmpty(answers.description) && !editing) {
            descLayout.setVisibility(View.GONE);
            descLine.setVisibility(View.GONE);
        }else{
            descLine.setVisibility(View.VISIBLE);
            descLayout.setVisibility(View.VISIBLE);
            if (editing) {
                descText.setVisibility(View.GONE);
                descInput.setVisibility(View.VISIBLE);
                descInput.setText(answers.description);
            }else{
                descInput.setVisibility(View.GONE);
                descText.setVisibility(View.VISIBLE);
                descText.setText(answers.description);
            }
            descInput.setEnabled(editing);
        }
    	// Each timestamp above zero fills one step of the progress header. rejectTime is checked
    	// after checkTime, so a rejected question's audit step ends up showing 被驳回 and the reject
    	// time.
    	if (answers.payTime > 0) { //刷新订单各个时间
			String payTime = longToDate(answers.payTime);
			setProgressStep(payTime, "pay");
		}
		if (answers.checkTime > 0) {
			auditTitle.setText("审核");
			String checkTime = longToDate(answers.checkTime);
			setProgressStep(checkTime, "audit");
		}
		if (answers.rejectTime > 0) {
			auditTitle.setText("被驳回");
			String checkTime = longToDate(answers.rejectTime);
			setProgressStep(checkTime, "audit");
		}
		if (answers.finishTime > 0) {
			String checkTime = longToDate(answers.finishTime);
			setProgressStep(checkTime, "finished");
		}
		// Status decides the right button. EDITING offers payment. REJECTED offers 再次发布, enabled
		// only once isUpdate is YES, which submit sets after a saved edit. PAID shows the icon and
		// removes the buttons.
		if ("EDITING".equals(answers.status)) { //付款状态显示按钮
		    rightButton.setText("付款");
		}else if("REJECTED".equals(answers.status)){
		    rightButton.setText("再次发布");
		    rejectReasonLayout.setVisibility(View.VISIBLE);
		    reasonText.setText(answers.reason);
		    reasonLine.setVisibility(View.VISIBLE);
		    if("YES".equals(answers.isUpdate)){
		        rightButton.setEnabled(true);
		    }else{
		        rightButton.setEnabled(false);
		    }
		}else if("PAID".equals(answers.status)){ //显示状态标识，隐藏按钮布局
            iconImage.setVisibility(View.VISIBLE);
            iconImage.setImageResource(R.drawable.abnormal);
            buttonLayout.setVisibility(View.GONE);
        }
		
		//编辑状态与查看状态的显示处理
		if (editing) {
		    titleText.setText(answers.title);
		    titleText.setVisibility(View.GONE);
			titleInput.setVisibility(View.VISIBLE);
			switchLayout.setVisibility(View.VISIBLE);
			awardText.setVisibility(View.GONE);
			awardLayout.setVisibility(View.VISIBLE);
			questionTipView.setText(Html.fromHtml(getResources().getString(R.string.publisher_answers_question_tip)));
			typeTipView.setText(Html.fromHtml(getResources().getString(R.string.publisher_answers_type_tip)));
			awardTipView.setText(Html.fromHtml(getResources().getString(R.string.publisher_answers_award_tip)));
			descTipView.setText(Html.fromHtml(getResources().getString(R.string.publisher_answers_desc_tip)));
			imgTipView.setText(Html.fromHtml(getResources().getString(R.string.publisher_answers_img_tip)));
			LinearLayout.LayoutParams params =(LinearLayout.LayoutParams)questionTipView.getLayoutParams();
			params.width = (int) getResources().getDimension(R.dimen.x100);
			params.leftMargin = 0;
			params.gravity = Gravity.CENTER;
			questionTipView.setLayoutParams(params);
			typeTipView.setLayoutParams(params);
			awardTipView.setLayoutParams(params);
			LinearLayout.LayoutParams params1 =(LinearLayout.LayoutParams)descTipView.getLayoutParams();
			params1.width = (int) getResources().getDimension(R.dimen.x100);
			params1.leftMargin = 0;
			params1.gravity = Gravity.TOP;
			descTipView.setLayoutParams(params1);
			imgTipView.setLayoutParams(params1);
			descTipView.setGravity(Gravity.CENTER);
			Drawable drawable = getResources().getDrawable(R.drawable.go);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			typeText.setCompoundDrawables(null, null, drawable, null);
			leftButton.setText("保存");
			leftButton.setTextColor(getResources().getColor(R.color.write));
			leftButton.setBackground(getResources().getDrawable(R.drawable.btn_answers_adddesc_selector));
			
			// The edit grid runs with a null adapter status, while view mode passes "OK" below.
			if (picAdapter != null) {
				picAdapter.setStatus(null);
				picAdapter.notifyDataSetChanged();
			}
			imgLayout.setVisibility(View.VISIBLE);
			imgLine.setVisibility(View.VISIBLE);
		} else {
		    // View mode restores the read-only widths, margins and the 修改 button, and hides the
		    // picture row when answers.pics is null.
		    titleText.setText(answers.title);
		    titleText.setVisibility(View.VISIBLE);
            titleInput.setVisibility(View.INVISIBLE);
            switchLayout.setVisibility(View.GONE);
            awardText.setVisibility(View.VISIBLE);
            awardLayout.setVisibility(View.GONE);
			questionTipView.setText(Html.fromHtml(getResources().getString(R.string.pay_answers_question_tip)));
			typeTipView.setText(Html.fromHtml(getResources().getString(R.string.pay_answers_type_tip)));
			awardTipView.setText(Html.fromHtml(getResources().getString(R.string.pay_answers_award_tip)));
			descTipView.setText(Html.fromHtml(getResources().getString(R.string.pay_answers_desc_tip)));
			imgTipView.setText(Html.fromHtml(getResources().getString(R.string.pay_answers_img_tip)));
			LinearLayout.LayoutParams params =(LinearLayout.LayoutParams)questionTipView.getLayoutParams();
			params.width = (int) getResources().getDimension(R.dimen.x120);
            params.leftMargin = (int) getResources().getDimension(R.dimen.x10);
            questionTipView.setLayoutParams(params);
            typeTipView.setLayoutParams(params);
            awardTipView.setLayoutParams(params);
            LinearLayout.LayoutParams params1 =(LinearLayout.LayoutParams)descTipView.getLayoutParams();
            params1.width = (int) getResources().getDimension(R.dimen.x120);
            params1.leftMargin = (int) getResources().getDimension(R.dimen.x10);
            params1.gravity = Gravity.TOP;
            descTipView.setLayoutParams(params1);
            imgTipView.setLayoutParams(params1);
			descTipView.setGravity(Gravity.RIGHT);
			typeText.setCompoundDrawables(null, null, null, null);
			leftButton.setText("修改");
			leftButton.setTextColor(getResources().getColor(R.color.general));
			leftButton.setBackground(getResources().getDrawable(R.drawable.btn_answers_cancel_selector));
			
			if (picAdapter != null) {
				picAdapter.setStatus("OK");
				picAdapter.notifyDataSetChanged();
			}
			if (answers.pics!=null) {
				imgLayout.setVisibility(View.VISIBLE);
				imgLine.setVisibility(View.VISIBLE);
			}else{
			    imgLayout.setVisibility(View.GONE);
			    imgLine.setVisibility(View.GONE);
			}
		}

		// Adapters are created on the first call only. Later calls just notify them, since
		// uploadImage hands them new arrays through setOnLineSteps.
		if (picAdapter == null) {
			picAdapter = new OnLineSetpsAdapter(PAnswersActivity.this, answers.pics, "OK");
			picGrid.setAdapter(picAdapter);
		} else {
			if (editing) {
				picAdapter.setStatus(null);
			}
			picAdapter.notifyDataSetChanged();
		}
		if (addPicAdapter == null) {
            // The addition grid starts with no pictures and a null status, ready to take new ones.
            addPicAdapter = new OnLineSetpsAdapter(PAnswersActivity.this, null, null);
            addPicGrid.setAdapter(addPicAdapter);
        } else {
            addPicAdapter.notifyDataSetChanged();
        }
	}
	
	/**
	 * 
	 * @描述：检查修改的问答输入
	 * @方法名：checkInput
	 */
	public boolean checkInput() {
        // Returns true only when the title, type label and award text are all non-empty, toasting
        // the first one missing. The award's format and amount are checked afterwards by submit.
        boolean isOK = false;

        String title = titleInput.getText().toString().trim();
        String price = awardInput.getText().toString().trim();
        descInput.getText().toString();
        String type = typeText.getText().toString();

        if (title.equals("") || title == null) {
            ToastUtils.showMessage(PAnswersActivity.this, "问题不能为空");
        } else if (TextUtils.isEmpty(type)) {
            ToastUtils.showMessage(PAnswersActivity.this, "请选择分类");
        } else if (price == null || price.equals("")) {
            ToastUtils.showMessage(PAnswersActivity.this, "报酬不能为空");
        } else {
            isOK = true;
        }
        return isOK;
	}
	
	/**
	 * 
	 * @描述：获取分类
	 * @方法名：loadTypes
	 */
	private void loadTypes() {
	    // Fetches the question types and rebuilds typeList, typeNames and typeIdMap in place, then
	    // hands the names to the picker.
	    String url = "/publishers/askings/types";
        String accessToke = getToken();
        HttpRequester httpRequester = new HttpRequester();
        httpRequester.getRequest(this, url, null, accessToke,
                new HttpRequester.ResultCallback() {
                    @Override
                    public void onBackListener(String resultInfo, int code) {
                        if (code == 200) {
                            // typeText becomes usable on a 200 even if the body fails to parse.
                            // Other codes leave the picker without options.
                            typeText.setEnabled(true);
                            Gson mGson = new Gson();
                            List<APAnswersType> typeList = null;
                            try {
                                Type typeToken = new TypeToken<List<APAnswersType>>() {
                                }.getType();
                                typeList = mGson.fromJson(resultInfo, typeToken);
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                            }
                            if (typeList != null) {
                                if (PAnswersActivity.this.typeList == null) {
                                    PAnswersActivity.this.typeList = new ArrayList<APAnswersType>();
                                } else {
                                    PAnswersActivity.this.typeList.clear();
                                }
                                if (typeIdMap == null) {
                                    typeIdMap = new HashMap<String, String>();
                                } else {
                                    typeIdMap.clear();
                                }
                                typeNames.clear();
                                // -1 means the question's current type is not in the new list, and
                                // typeText then keeps the old name.
                                selectedTypeIndex = -1;
                                PAnswersActivity.this.typeList.addAll(typeList);
                                int index = 0;
                                for (APAnswersType type : PAnswersActivity.this.typeList) {
                                    typeIdMap.put(type.name, type.id);
                                    typeNames.add(type.name);
                                    // Only the first id match sets the index. Since typeIdMap is
                                    // keyed by name, two types sharing a name keep the id of the
                                    // later one.
                                    if (answers.typeId.equals(type.id) && selectedTypeIndex == -1) {
                                        selectedTypeIndex = index;
                                    }
                                    index++;
                                }
                                if(selectedTypeIndex != -1){
                                    try {
                                        typeText.setText(typeNames.get(selectedTypeIndex));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The picker is rebuilt on each load, non-cyclic and cancelable.
                                typePicker.setPicker(typeNames);
                                typePicker.setCyclic(false);
                                typePicker.setCancelable(true);
                            }
                        }
                    }
                });
	}
	
	/**
	 * 
	 * @描述：提交数据到服务器
	 * @方法名：submit
	 */
	private void submit() {
	    // Only edited questions are validated here. Additions send just pictures and a
	    // description, which are checked further down.
	    if (requestType == null) {
            if (!checkInput()) {
                return;
            }
            if (!RegexUtils.isValidDecimal(awardInput.getText().toString().trim())) {
                ToastUtils.showMessage(PAnswersActivity.this, "请输入正确的报酬");
                return;
            }
        }

        String url = null;
        if (requestType != null) { //补充问答提交
            url = "/publishers/askings/" + askingId + "/additions";
        }else{ //问答编辑 
            url = "/publishers/askings/" + askingId;
        }
        final String accessToke = getToken();
        HttpRequester httpRequester = new HttpRequester();
        Map<String, String> map = new HashMap<String, String>();
        // Converts yuan to hundredths: "12.5" × 100 gives 1250, and anything below 100 (1 yuan) is
        // refused below. In addition mode the input still holds the value refreshUi put there, so
        // the parse succeeds although the award is not sent.
        int award = (int) DecimalMath.multiply2(Double.parseDouble(awardInput.getText().toString().trim()), 100.0); //报酬
        String title = titleInput.getText().toString(); //标题
        //问答字段的处理
        if (requestType == null) {
            if (award < 100) {
                ToastUtils.showMessage(PAnswersActivity.this, "任务报酬不能低于1元");
                return;
            }
            // Quotes and backslashes are refused in the title; the description is checked the same
            // way further down.
            if (title.contains("\\") || title.contains("\"") || title.contains("'")) {
                ToastUtils.showMessage(PAnswersActivity.this, "问题中不能包含\" ' \\ 符号");
                return;
            }
            if (typeIdMap == null) {
                ToastUtils.showMessage(PAnswersActivity.this, "请选择分类");
                return;
            }
            // The id comes from the label text through typeIdMap, not from answers.typeId, so a
            // name absent from the loaded map counts as no type.
            String typeId = typeIdMap.get(typeText.getText().toString());
            if (TextUtils.isEmpty(typeId)) {
                ToastUtils.showMessage(PAnswersActivity.this, "请选择分类");
                return;
            }
            map.put("award", String.valueOf(award));
            map.put("title", title);
            map.put("typeId", typeId);
            if (anonymous) { //是否匿名问答
                map.put("isAnonymity", "YES");
                answers.isAnonymity = "YES";
            }else{
                map.put("isAnonymity", "NO");
                answers.isAnonymity = "NO";
            }
            
            // The entity is updated before sending, so refreshUi after a 204 shows the new values
            // without reloading.
            answers.title = title;
            answers.award = award;
            answers.typeName = typeText.getText().toString();
        }
        
        if (requestType != null) { //图片的提交处理
            if (addAdditions.pics != null) {
                Gson gson = new Gson();
                // Pictures travel as one JSON array string in the pics field; a null list sends no
                // field.
                String picString = gson.toJson(addAdditions.pics);
                map.put("pics", picString);
            }
        }else{
            if (answers.pics != null) {
                Gson gson = new Gson();
                String picString = gson.toJson(answers.pics);
                map.put("pics", picString);
            }
        }
        
        String description = null; //描述
        if (requestType!=null) {
            description = addDescInput.getText().toString();
            addAdditions.description = description;
        }else{
            description = descInput.getText().toString();
            answers.description = description;
        }
        
        // Each line separator becomes a literal backslash followed by n, so a two-line description
        // is sent as a single line.
        if (!TextUtils.isEmpty(description)) {
            String enter = System.getProperty("line.separator");
            if (description.contains("\\") || description.contains("\"") || description.contains("'")) {
                ToastUtils.showMessage(PAnswersActivity.this, "问题描述中不能包含\" ' \\ 符号");
                rightButton.setClickable(true);
                return;
            }
            description = description.replaceAll(enter, "\\\\n");
            LogUtils.logError("resultInfo", description);
            map.put("description", description);
        }else if(requestType != null && (addAdditions.pics == null || addAdditions.pics.length == 0)){
            ToastUtils.showMessage(PAnswersActivity.this, "补充描述不能为空");
            rightButton.setClickable(true);
            return;
        }

        if (requestType != null) { //补充问答的提交
            // The button stays disabled during the POST. The callback restores it for each outcome
            // except a re-login, where the retried submit's callback does it.
            rightButton.setEnabled(false);
            httpRequester.postRequest(this, url, map, accessToke,
                    new HttpRequester.ResultCallback() {
                        @Override
                        public void onBackListener(String resultInfo, int code) {
                            // On 204 the addition is marked PENDING and appended to
                            // answers.additions. answers then goes back to the caller with result
                            // code 5 while this screen stays open.
                            if (code == 204) { //提交成功 显示提示框
                                Intent dIntent = new Intent(PAnswersActivity.this, DialogActivity.class);
                                dIntent.putExtra("type", "ASKING");
                                dIntent.putExtra("dialogType", "addDesc");
                                startActivity(dIntent);
                                
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                addAdditions.status = "PENDING";//标识为未审核
                                
                                if (answers.additions != null) { //加入补充列表中并返回给上一页
                                    answers.additions.add(addAdditions);
                                }else{
                                    answers.additions = new ArrayList<Additions>();
                                    answers.additions.add(addAdditions);
                                }
                                bundle.putSerializable("APAnswers", answers);
                                intent.putExtras(bundle);
                                setResult(5, intent);
                            } else if (code == 403) {
                                try {
                                    JSONObject jsonObject = new JSONObject(
                                            resultInfo);
                                    int errorCode = jsonObject.getInt("code");
                                    // Code 2 logs in again and, on success, stores the token and
                                    // runs submit afresh, which re-reads the inputs. The return
                                    // skips the button reset below.
                                    if (errorCode == 2) {// 重新登录
                                        LoginHelper.login(
                                                PAnswersActivity.this,
                                                false, null, null, new LoginHelper.LoginListener() {
                                                    @Override
                                                    public void onLoginListener(
                                                            String accessToken,
                                                            int code) {
                                                        if (code == 200) {
                                                            setToken(accessToken);
                                                            submit();
                                                        }
                                                    }
                                                });
                                        return;
                                    } else if (errorCode == 3) {// 显示错误
                                        String errorMsg = jsonObject
                                                .getString("msg");
                                        ToastUtils.showMessage(
                                                PAnswersActivity.this,
                                                errorMsg);
                                    }
                                } catch (JSONException e) {
                                    ToastUtils.showMessage(PAnswersActivity.this, getResources().getString(R.string.dialog_error));
                                }
                            } else if (code == 500) { // 处理服务器出错
                                ToastUtils.showMessage(PAnswersActivity.this, getResources().getString(R.string.dialog_error)); // 服务器错误
                            } else if (code == 0) { // 提示没网络
                                ToastUtils.showMessage(PAnswersActivity.this, getResources().getString(R.string.dialog_net_tip));
                            }
                            rightButton.setClickable(true);
                            rightButton.setEnabled(true);
                        }

                    });
        }else{ //编辑提交
            // The left button stays disabled while the PUT runs; the callback re-enables it.
            leftButton.setEnabled(false);
            httpRequester.putRequest(this, url, map, accessToke,
                    new HttpRequester.ResultCallback() {
                        @Override
                        public void onBackListener(String resultInfo, int code) {
                            // On 204, isUpdate YES lets a REJECTED question's right button become
                            // active, and editing ends so that refreshUi returns to view mode.
                            if (code == 204) {
                                answers.isUpdate = "YES"; //保存问答标识表示可以再次发布
                                editing = false;
                                rightButton.setEnabled(true);
                                refreshUi();
                            } else if (code == 403) {
                                try {
                                    JSONObject jsonObject = new JSONObject(
                                            resultInfo);
                                    int errorCode = jsonObject.getInt("code");
                                    if (errorCode == 2) {// 重新登录
                                        LoginHelper.login(
                                                PAnswersActivity.this,
                                                false, null, null, new LoginHelper.LoginListener() {
                                                    @Override
                                                    public void onLoginListener(
                                                            String accessToken,
                                                            int code) {
                                                        if (code == 200) {
                                                            setToken(accessToken);
                                                            submit();
                                                        }
                                                    }
                                                });
                                        return;
                                    } else if (errorCode == 3) {// 显示错误
                                        String errorMsg = jsonObject
                                                .getString("msg");
                                        ToastUtils.showMessage(
                                                PAnswersActivity.this,
                                                errorMsg);
                                    }
                                } catch (JSONException e) {
                                    ToastUtils.showMessage(PAnswersActivity.this, getResources().getString(R.string.dialog_error)); // 服务器错误
                                }
                            } else if (code == 500) { // 处理服务器出错
                                ToastUtils.showMessage(PAnswersActivity.this, getResources().getString(R.string.dialog_error)); // 服务器错误
                            } else if (code == 0) { // 提示没网络
                                ToastUtils.showMessage(PAnswersActivity.this, getResources().getString(R.string.dialog_net_tip));
                            }
                            leftButton.setClickable(true);
                            leftButton.setEnabled(true);
                        }

                    });
        }
	}
	
	@Override
	protected void onResume() {
	    // Re-arms both buttons when returning from another screen, such as the payment dialog. It
	    // also reloads users so that the next balance check uses the current amount.
	    super.onResume();
	    rightButton.setClickable(true);
	    leftButton.setClickable(true);
	    users = getUsers(PAnswersActivity.this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 8 returns the album selection as a path list. Only the entry at pathIndex is
		// uploaded here, and uploadImage walks through the rest.
		if (requestCode == 8) { //相册选取
			if (data != null && resultCode == Activity.RESULT_OK) {
				mUploadImgPath = data.getStringArrayListExtra("select_result");
				if (mUploadImgPath != null && mUploadImgPath.size() > 0) {
					String path;
					path = mUploadImgPath.get(pathIndex);// 获取第一张本地地址
					startImageUpload(path);
				}
			}
		} else if (requestCode == 7) { //拍照上传
			// The photo is read from the fixed temp_photo.png path in external storage, and
			// nothing is uploaded if that file is missing.
			if (hasSdcard()) {
				tempFile = new File(Environment.getExternalStorageDirectory(), "temp_photo.png");
				if (tempFile.exists()) {
					LogUtils.logDebug("拍照" + Uri.fromFile(tempFile));
					startImageUpload(tempFile.getPath());
				}
			} else {
				ToastUtils.showMessage(this, "未找到存储卡，无法存储照片！");
			}
		} else if (requestCode == 2) { //付款时返回请求
			// Result code 2 means the payment dialog succeeded. The new status comes from its
			// data, and payTime is set to now so that refreshUi marks the pay step.
			if (resultCode == 2) {
			    answers.status = data.getStringExtra("status");
			    answers.payTime = TimeUtils.currentMillis();
				ToastUtils.showMessage(PAnswersActivity.this, "支付成功，任务审核中");
				refreshUi();
			}
		}
		// super runs after the local handling for every request code.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 
	 * @描述：获取上传凭证后上传本地图片
	 * @方法名：startImageUpload
	 * @param path 本地图片地址
	 */
	private void startImageUpload(final String path) {
		// Shows the HUD only if it is not already showing, so chained uploads of a multi-selection
		// share one dialog.
		if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) { //上传图片加载提示
            mSVProgressHUD.showWithStatus("正在上传图片...");
        }
		try {
			LogUtils.logDebug("本地地址--->  " + path);
			// Requests an upload credential for ASKING_IMG pictures. Only a 200 continues to
			// uploadImage; anything else closes the HUD.
			getImageToken("ASKING_IMG", new BaseActivity.DataBackCallback() {
				
				@Override
				public void onDataBackListener(String result, int code) {
					if (code == 200) {
						uploadImage(result, path);
					} else {
						mSVProgressHUD.dismiss();
					}
				}
			});

		} catch (Exception e) {
			// If requesting the credential throws, the camera temp file is deleted.
			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
		}

	}
	
	/**
	 * 
	 * @描述：上传图片
	 * @方法名：uploadImage
	 * @param result 上传凭证
	 * @param path 本地图片地址
	 */
	protected void uploadImage(String result, String path) {
        // Parses the credential into Images and uploads the file with a .jpg suffix. A parse
        // failure passes null on to upload.
        Gson gson = new Gson();
        Images imageUrl = null;
        try {
            imageUrl = gson.fromJson(result, Images.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        upload(imageUrl, path, ".jpg", new BaseActivity.DataBackCallback() {

            @Override
            public void onDataBackListener(String imaUrl, int code) {
                // A non-empty URL means success, and the target array is rebuilt. A one-cell grid
                // starts a one-slot array. A tap on the last cell below index 9 grows the old
                // array by one; otherwise the old length is kept. With 3 pictures, count 4 and
                // uploadIndex 3, this gives 4 slots: the 3 old URLs copied and the new one at
                // index 3.
                if (!imaUrl.equals("")) { //上传成功，合并之前的图片数据
                    String[] https; //已上传成功的图片地址
                    if (requestType != null) {
                        if (addPicAdapter.getCount() == 1) {
                            https = new String[1];
                        } else {
                            if (uploadIndex == (addPicAdapter.getCount() - 1) && uploadIndex < 9) {
                                https = new String[addAdditions.pics.length + 1];
                            } else {
                                https = new String[addAdditions.pics.length];
                            }
                            
                            for (int i = 0; i < addAdditions.pics.length; i++) {
                                if (https[i] == null) {
                                    https[i] = addAdditions.pics[i];
                                }
                            }
                        }
                    }else{
                        if (picAdapter.getCount() == 1) {
                            https = new String[1];
                        } else {
                            if (uploadIndex == (picAdapter.getCount() - 1) && uploadIndex < 9) {
                                https = new String[answers.pics.length + 1];
                            } else {
                                https = new String[answers.pics.length];
                            }
                            
                            for (int i = 0; i < answers.pics.length; i++) {
                                if (https[i] == null) {
                                    https[i] = answers.pics[i];
                                }
                            }
                        }
                    }
                    //把上传的图片加入到字符串数组里
                    if (uploadIndex == 9) {
                        https[https.length - 1] = imaUrl;
                    } else {
                        https[uploadIndex] = imaUrl;
                    }
                    // Null slots are dropped so the adapter gets no gaps. The result then replaces
                    // the list and puts that grid in edit status.
                    List<String> List = new ArrayList<String>();
                    for (int i = 0; i < https.length; i++) {
                        if (https[i] != null) { //把空地址剔除
                            List.add(https[i]);
                        }
                    }
                    String[] result = new String[List.size()];
                    for (int i = 0; i < List.size(); i++) {
                        result[i] = List.get(i); 
                    }
                    
                    if (requestType != null) {
                        addAdditions.pics = result;
                        addPicAdapter.setOnLineSteps(addAdditions.pics);
                        addPicAdapter.setStatus(null);
                        addPicAdapter.notifyDataSetChanged();
                    }else{
                        answers.pics = result;
                        picAdapter.setOnLineSteps(answers.pics);
                        picAdapter.setStatus(null);
                        picAdapter.notifyDataSetChanged();
                    }
                    //因为图片是多张选择的 需要依次上传，所以有下面操作
                    if (pathIndex < (mUploadImgPath.size() - 1)) {
                        pathIndex = pathIndex + 1;
                        uploadIndex = uploadIndex + 1;
                        startImageUpload(mUploadImgPath.get(pathIndex));
                    }else{
                        ToastUtils.showMessage(PAnswersActivity.this, "图片上传成功");
                        if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) { //隐藏进度框
                            mSVProgressHUD.dismiss();
                        }
                    }
                } else {
                    // A failed upload ends the chain: the remaining selected files are not
                    // uploaded.
                    ToastUtils.showMessage(PAnswersActivity.this, "图片上传失败");
                    if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) { //隐藏进度框
                        mSVProgressHUD.dismiss();
                    }
                }
            }
        });
    }

}
