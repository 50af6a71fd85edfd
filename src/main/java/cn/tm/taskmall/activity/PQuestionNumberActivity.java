/*
 * Shows survey questions from the launching intent one at a time and keeps the answers in memory,
 * both in this activity's fields and on the question and option objects. showQuestion rebuilds the
 * list header and picks an adapter for the question at currentIndex by its type. The previous and
 * next buttons move currentIndex and call showQuestion again. For matrix types,
 * MatrixQuestionAdapter makes one row per sub-question, and each row nests its own RadioAdapter or
 * CheckboxAdapter bound to that row's index. AnswerTextWatcher saves text typed into option
 * blanks; touching a blank or tapping an option also updates the selection maps that all adapters
 * share.
 */
package cn.tm.taskmall.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.entity.Matrices;
import cn.tm.taskmall.entity.PInquiryOptions;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.view.ListViewToScrollView;

import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All inner adapters read currentIndex and questionType from this activity, so both must describe
 * the shown question before any adapter is built or bound.
 */
public class PQuestionNumberActivity extends BaseMenuDetailActivity {

	private RelativeLayout ll;
	private TextView questionTitle;
	private TextView tv_questiontype;
	private TextView matrixTitle;
	private ListView listView;
	private Button nextButton;
	private Button prevButton;
	/** 当前选中的题目的索引值 */
	private int currentIndex;
	/** 题目标题图片 */
	private ImageView titleImage;

	/**
	 * The adapters write selection flags, localAnswered and isDefault straight onto these entries.
	 * A question's state therefore stays on its entry when the user moves to another question and
	 * back.
	 */
	private List<PInquiryOptions> inquiryOptions;

	/**
	 * showQuestion sets all three to null and then creates only the one matching the question
	 * type; matrix questions use none of them at the top level.
	 */
	private RadioAdapter radioAdapter = null;
	private CheckboxAdapter checkboxAdapter = null;
	private EssayAdapter essayAdapter = null;
	/**
	 * Copied from the current question at the start of showQuestion; every adapter and
	 * AnswerTextWatcher branches on it.
	 */
	private String questionType;
	/**
	 * The plain header (type label, title, image) and the matrix header are inflated once and
	 * swapped in and out of the list per question.
	 */
	private View headerView = null;
	private View matrixHeaderView = null;

	private String inquiryId;

	// 问答题答案
	private String essayAnswer = "";

	// 矩阵题目的答案
	private Map<String, String[]> matrixAnswers = new HashMap<String, String[]>(); // Map(问题ID，List(问题选项ID))

	// 输入框答案
	private Map<String, Map<String, String>> matrixBlankAnswers = new HashMap<String, Map<String, String>>();// Map(矩阵问题ID,Map(矩阵选项ID,输入的答案))

	// String选项Id,String选项值
	// 用来存放普通checkbox输入框答案
	private Map<String, String> checkboxBlankAnswers;
	// 用来存放Radio输入框答案
	private String radioBlankAnswer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View createContentView() {
		// The two headers are inflated without a parent; showQuestion attaches whichever one the
		// question type needs as a list header.
		View view = View.inflate(this, R.layout.activity_questionnumber, null);
		headerView = View.inflate(this, R.layout.activity_question_header,
				null);
		// 加入列表头部的矩阵问题类型
		matrixHeaderView = View.inflate(this,
				R.layout.activity_matrix_question_header, null);
		tv_questiontype = (TextView) headerView
				.findViewById(R.id.tv_questiontype);
		ll = (RelativeLayout) view.findViewById(R.id.rl);
		questionTitle = (TextView) headerView.findViewById(R.id.tv_questiontitle);
		matrixTitle = (TextView) matrixHeaderView
				.findViewById(R.id.tv_matrix_title);

		listView = (ListView) view.findViewById(R.id.lv_list);
		nextButton = (Button) view.findViewById(R.id.btn_next);
		prevButton = (Button) view.findViewById(R.id.btn_prev);
		titleImage = (ImageView) headerView.findViewById(R.id.title_iv);
		return view;
	}

	@Override
	public void onViewsReady() {

		// selectUsersView, menuButton and titleView are inherited fields of the base activity.
		selectUsersView.setVisibility(View.GONE);
		((DataApplication) getApplication()).setSdkLoaded(true);
		ll.setVisibility(View.GONE);
		Intent intent = getIntent();
		inquiryId = intent.getStringExtra("inquiryId");
		// The intent must carry a non-empty list under this key, because showQuestion calls size()
		// and get(0) on it straight away.
		inquiryOptions = (List<PInquiryOptions>) intent
				.getSerializableExtra("mInquiryOptions");

		// Placeholder labels only; showQuestion replaces them according to the question's
		// position.
		prevButton.setText("上一题");
		nextButton.setText("下一题");

		showQuestion();
		// 回退按钮功能
		menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(PQuestionNumberActivity.this);
			}
		});

		// 下一题按钮功能
		// 单个题目时直接用做确定；多个题目时作为下一题或确定
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 隐藏输入法
				KeyboardUtils.hideKeyboard(PQuestionNumberActivity.this);
				// With 3 questions: index 0 moves to 1, 1 moves to 2, and at 2 the second branch
				// finishes the activity. With 1 question, the first tap finishes.
				if (inquiryOptions.size() > 1
						&& currentIndex != inquiryOptions.size() - 1) {
					// ... 跳转到下一题
					currentIndex++;
					showQuestion();
				} else if (inquiryOptions.size() == 1
						|| currentIndex == inquiryOptions.size() - 1) {
					// ... 结束答题
					finish(PQuestionNumberActivity.this);
				}
			}
		});

		// 上一题按钮
		prevButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// There is no lower bound here; the button stays usable only because showQuestion
				// hides it at index 0.
				if (inquiryOptions.size() > 1) {
					// ... 跳转到上一题
					currentIndex--;
					showQuestion();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The title image is made clickable again whenever the screen comes back to the front.
		titleImage.setClickable(true);
		setImageViewClickable();
	}

	/** 显示问题 */
	private void showQuestion() {
		// Either header may be attached, so both are removed; removing one that is not attached is
		// harmless for ListView.
		if (listView.getHeaderViewsCount() > 0) {
			listView.removeHeaderView(headerView);
			listView.removeHeaderView(matrixHeaderView);
		}

		// 清空适配器
		listView.setAdapter(null);

		radioAdapter = null;
		checkboxAdapter = null;
		essayAdapter = null;

		// 问题按钮处理
		if (inquiryOptions.size() > 1) {
			// 多个题目时
			if (currentIndex == inquiryOptions.size() - 1) { // 最后一道题
				nextButton.setText("确 定");
				nextButton.setVisibility(View.VISIBLE);

			} else {
				nextButton.setText("下一题");
				nextButton.setVisibility(View.VISIBLE);
			}

			if (currentIndex == 0) { // 第一道题
				prevButton.setVisibility(View.GONE);
			} else {
				prevButton.setVisibility(View.VISIBLE);
			}

		} else {
			// 单个题目时
			nextButton.setText("确 定");
			prevButton.setVisibility(View.GONE);

		}

		questionType = inquiryOptions.get(currentIndex).type;

		// 设置当前问题标题
		if((currentIndex + 1) < 10){
			titleView.setText("第0" + (currentIndex + 1) + "题");
		} else {
			titleView.setText("第" + (currentIndex + 1) + "题");
		}
		// 设置问题
		questionTitle.setText(inquiryOptions.get(currentIndex).question);

		// 判断是否有图片
		if (inquiryOptions.get(currentIndex).imgUrl != null) {

			titleImage.setVisibility(View.VISIBLE);

			// 显示问题图片
			BitmapUtils utils = new BitmapUtils(this);
			utils.configDefaultLoadFailedImage(R.drawable.failed);
			utils.configDefaultBitmapMaxSize(imageMaxWidth, imageMaxHeight);
			utils.display(titleImage, inquiryOptions.get(currentIndex).imgUrl);

			// 获取图片Url
			String[] imageUrls = getImageUrls();

			// 图片点击事件: 0表示第一张图片
			titleImage.setOnClickListener(new ZoomClickListener(titleImage,
					imageUrls, 0));

		} else {
			titleImage.setVisibility(View.GONE);
		}

		/** 普通问题： RADIO/CHECKBOX/ESSAY */
		if ("RADIO".equals(questionType) || "CHECKBOX".equals(questionType)
				|| "ESSAY".equals(questionType)) {
			listView.addHeaderView(headerView);
			headerView.setVisibility(View.VISIBLE);

			// 设置当前问题标题
			questionTitle.setText(inquiryOptions.get(currentIndex).question);
			listView.setPadding(0, 0, 0, 0);
			listView.setDivider(new ColorDrawable(getResources().getColor(
					R.color.line)));
			listView.setDividerHeight((int) getResources().getDimension(
					R.dimen.x1));
		} else {
			/** 矩阵问题：MATRIX_RADIO/MATRIX_CHECKBOX */
			// 判断问题类型设置问题标题
			if ("MATRIX_RADIO".equals(questionType)) {
				matrixTitle.setText("【单选】"
						+ inquiryOptions.get(currentIndex).question);
			} else if ("MATRIX_CHECKBOX".equals(questionType)) {
				matrixTitle.setText("【多选】"
						+ inquiryOptions.get(currentIndex).question);
			} else {
				matrixTitle.setText(inquiryOptions.get(currentIndex).question);
			}
			listView.setPadding(1 * 25, 0, 1 * 25, 0);
			listView.setDivider(null);
			listView.setDividerHeight(0);

			// 矩阵问题
			matrixHeaderView.setVisibility(View.VISIBLE);
			listView.addHeaderView(matrixHeaderView);
		}

		// 设置问题类型
		if ("RADIO".equals(questionType)) {
			// 单选
			tv_questiontype.setText("【单选】");
			radioAdapter = new RadioAdapter(PQuestionNumberActivity.this);
			listView.setAdapter(radioAdapter);
			if (Build.VERSION.SDK_INT >= 11) {
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			}
			radioAdapter.notifyDataSetChanged();
		} else if ("CHECKBOX".equals(questionType)) {
			// 多选
			tv_questiontype.setText("【多选】");
			checkboxAdapter = new CheckboxAdapter(PQuestionNumberActivity.this);
			listView.setAdapter(checkboxAdapter);
			if (Build.VERSION.SDK_INT >= 11) {
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			}
			checkboxAdapter.notifyDataSetChanged();
		} else if ("ESSAY".equals(questionType)) {
			// 问答
			tv_questiontype.setText("【问答】");
			essayAdapter = new EssayAdapter(PQuestionNumberActivity.this);
			listView.setAdapter(essayAdapter);
			essayAdapter.notifyDataSetChanged();
		} else if ("MATRIX_RADIO".equals(questionType)
				|| "MATRIX_CHECKBOX".equals(questionType)) {
			// 矩阵题
			listView.setAdapter(new MatrixQuestionAdapter());
		}
	}
	/**
	 * 获取题目中的所有图片Url：包括问题标题和选项
	 */
	protected String[] getImageUrls() {
		// URLs come out in a fixed order: the title image first, then option images in option
		// order, skipping options without one. Example: a title image plus images on options 0 and
		// 2 give [title, opt0, opt2]. The option adapters count their click index against this
		// order.
		List<String> imageUrls = new ArrayList<String>();
		imageUrls.clear();
		if (inquiryOptions.get(currentIndex).imgUrl != null) {
			// 问题图片url
			imageUrls.add(inquiryOptions.get(currentIndex).imgUrl);
		}
		for (int j = 0; j < inquiryOptions.get(currentIndex).options.size(); j++) {
			if (inquiryOptions.get(currentIndex).options.get(j).imgUrl != null) {
				// 选项图片url
				imageUrls.add(inquiryOptions.get(currentIndex).options.get(j).imgUrl);
			}
		}
		String[] urls = new String[imageUrls.size()];
		for (int i = 0; i < imageUrls.size(); i++) {
			urls[i] = imageUrls.get(i);
		}
		return urls;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		((DataApplication) getApplication()).setSdkLoaded(true);
	}

	/** 更新matrix问题的答案 */
	private void updateMatrixAnswer(BaseAdapter adapter, int questionIndex,
			int choosenIndex) {
		// 确保该题目在匹配问题集合中是不存在的
		matrixAnswers.remove(inquiryOptions.get(currentIndex).matrices.questions
				.get(questionIndex).id);
		// 如果该题目已经作答过
		if (inquiryOptions.get(currentIndex).matrices.questions
				.get(questionIndex).localOptionAnswered != null) {
			// 如果该题被选中
			if (inquiryOptions.get(currentIndex).matrices.questions
					.get(questionIndex).localOptionAnswered[choosenIndex]) {
				// 判断矩阵输入框存放集合中是否有该题目填写的内容
				if (matrixBlankAnswers.get(inquiryOptions
						.get(currentIndex).matrices.questions
						.get(questionIndex).id) != null) {
					// When a checked option is being unchecked, the text typed into its blank is
					// dropped from this sub-question's blank map.
					matrixBlankAnswers
							.get(inquiryOptions
									.get(currentIndex).matrices.questions
									.get(questionIndex).id)
							.remove(inquiryOptions
									.get(currentIndex).matrices.options
									.get(choosenIndex).id);
				}
			}
			// 该题目选项取反，即选中还是不选中
			inquiryOptions.get(currentIndex).matrices.questions
					.get(questionIndex).localOptionAnswered[choosenIndex] = !inquiryOptions
					.get(currentIndex).matrices.questions
					.get(questionIndex).localOptionAnswered[choosenIndex];
		} else {
			// 该题目没有做过答案，为第一次选中
			boolean[] localOptionAnswered = new boolean[inquiryOptions
					.get(currentIndex).matrices.options.size()];
			// The array already starts all false; the first tap on a sub-question always turns
			// exactly one option on.
			for (int i = 0; i < localOptionAnswered.length; i++) {
				localOptionAnswered[i] = false;
			}
			// 该题目选项选中
			localOptionAnswered[choosenIndex] = true;
			// 将结果设置给该矩阵问题
			inquiryOptions.get(currentIndex).matrices.questions
					.get(questionIndex).localOptionAnswered = localOptionAnswered;
		}
		// 查看该矩阵问题中已经被选中的选项个数
		int num = 0;
		// Example: options A, B, C with flags [F, T, T] give num 2.
		for (int i = 0; i < inquiryOptions.get(currentIndex).matrices.questions
				.get(questionIndex).localOptionAnswered.length; i++) {
			// 如果某个选项被选中了，则+1
			if (inquiryOptions.get(currentIndex).matrices.questions
					.get(questionIndex).localOptionAnswered[i]) {
				num++;
			}
		}
		// With no option left checked, the sub-question counts as unanswered and all its blank
		// texts are discarded. Its matrixAnswers entry stays absent, since it was removed at the
		// start of this method.
		if (num == 0) {
			// 这个矩阵问题没有任何选项被选中
			inquiryOptions.get(currentIndex).matrices.questions
					.get(questionIndex).localAnswered = false;
			// 移除该矩阵题目对应的输入框答案
			if (matrixBlankAnswers.get(inquiryOptions
					.get(currentIndex).matrices.questions.get(questionIndex).id) != null) {
				// Removes the whole blank-text map for this sub-question, not just one option's
				// entry.
				matrixBlankAnswers
						.remove(inquiryOptions
								.get(currentIndex).matrices.questions
								.get(questionIndex).id);
			}
		} else {
			// 该矩阵问题有至少一个选项被选中
			inquiryOptions.get(currentIndex).matrices.questions
					.get(questionIndex).localAnswered = true;
			// 获取矩阵选项中被选中的ID
			List<String> list = new ArrayList<String>();
			// Option IDs are collected in option order. Flags [F, T, T] over options A, B, C store
			// [B.id, C.id] under the sub-question's ID.
			for (int i = 0; i < inquiryOptions
					.get(currentIndex).matrices.options.size(); i++) {
				// 如果该选项被选中
				if (inquiryOptions
						.get(currentIndex).matrices.questions
						.get(questionIndex).localOptionAnswered[i]) {
					// 添加该选项ID到集合中
					list.add(inquiryOptions
							.get(currentIndex).matrices.options
							.get(i).id);
				}
			}
			String[] ids = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				ids[i] = list.get(i);
			}
			// 将选中的矩阵问题答案保存起来
			matrixAnswers
					.put(inquiryOptions
							.get(currentIndex).matrices.questions
							.get(questionIndex).id, ids);
		}
		// 适配器的数据发生变化
		adapter.notifyDataSetChanged();
	}

	/**
	 * Serves a plain RADIO question through the one-argument constructor, or one matrix row
	 * through the two-argument constructor, where questionIndex picks the row in
	 * matrices.questions.
	 */
	class RadioAdapter extends BaseAdapter {

		private ViewHolder holder;
		/**
		 * Position of the option whose blank was last touched, or -1 before any touch; getView
		 * gives that blank the focus again after a rebind.
		 */
		private Integer selectedIndex = -1; // 标记选中的index
		private Context context;
		private int questionIndex;// 矩阵问题题目索引

		public RadioAdapter(Context context) {
			this.context = context;

			initDefaults();
		}

		public RadioAdapter(Context context, int questionIndex) {
			this.context = context;
			this.questionIndex = questionIndex;

			initDefaults();
		}

		/**
		 * radioStates is shared by every RadioAdapter and is cleared on every call. Later calls
		 * rebuild it from isDefault, so a default is marked only once.
		 */
		private void initDefaults() {
			if (radioStates == null) {
				radioStates = new HashMap<String, Boolean>();
			}

			radioStates.clear();

			// For a matrix row that is not yet answered, the first option marked YES becomes that
			// row's only flag. localAnswered and matrixAnswers are left as they are.
			if ("MATRIX_RADIO".equals(questionType)) {
				// 矩阵题部分.

				for (int i = 0; i < inquiryOptions
						.get(currentIndex).matrices.options.size(); i++) {
					if (!inquiryOptions.get(currentIndex).matrices.questions
							.get(questionIndex).localAnswered
							&& "YES".equals(inquiryOptions
							.get(currentIndex).matrices.options.get(i).isDefault)) {
						// 设置默认的选项答案
						boolean[] localOptionAnswered = new boolean[inquiryOptions
								.get(currentIndex).matrices.options.size()];
						localOptionAnswered[i] = true;
						// 该矩阵题目被选中的选项(默认为选中的选项)
						inquiryOptions
								.get(currentIndex).matrices.questions
								.get(questionIndex).localOptionAnswered = localOptionAnswered;
						break;
					}
				}

			} else {

				for (int i = 0; i < inquiryOptions
						.get(currentIndex).options.size(); i++) {
					// Example: options A (YES), B, C give {0: true, 1: false, 2: false}; A's
					// isDefault becomes NO and selectedOptionId becomes A's id. Any later call
					// yields all false, so a click can call this method and then set one entry,
					// keeping a single choice.
					if ("YES".equals(inquiryOptions
							.get(currentIndex).options.get(i).isDefault)) {
						radioStates.put(String.valueOf(i), true);
						// 设置状态，设该默认选项的isDefault为NO
						inquiryOptions
								.get(currentIndex).options.get(i).isDefault = "NO";

						// 标记默认的选项的ID
						selectedOptionId = inquiryOptions
								.get(currentIndex).options.get(i).id;
					} else {
						radioStates.put(String.valueOf(i), false);
					}
				}
			}
		}

		@Override
		public int getCount() {
			// Any failed lookup, such as a missing options or matrices list, shows an empty list
			// instead of throwing.
			try {
				if ("MATRIX_RADIO".equals(questionType)) {// 如果是矩阵题
					return inquiryOptions
							.get(currentIndex).matrices.options.size();
				} else {
					return inquiryOptions
							.get(currentIndex).options.size();
				}
			} catch (Exception e) {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			if ("MATRIX_RADIO".equals(questionType))
				return inquiryOptions
						.get(currentIndex).matrices.options;
			return inquiryOptions
					.get(currentIndex).options;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Listeners are attached only when a row view is first inflated. Recycled rows keep
			// them, so the listeners read the row's current position from the EditText tag, which
			// is refreshed on reuse.
			if (convertView == null) {
				convertView = View.inflate(context,
						R.layout.item_question_radio, null);
				holder = new ViewHolder();
				holder.radioLayout = (LinearLayout) convertView
						.findViewById(R.id.ll_radio);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.iv);
				holder.editText = (EditText) convertView
						.findViewById(R.id.et_content);

				holder.editText.setTag(Integer.valueOf(position));
				holder.editText
						.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								// Touching a blank also selects its option, so typed text always
								// belongs to the chosen option. Returning false lets the EditText
								// still take focus and place the cursor.
								if (event.getAction() == MotionEvent.ACTION_UP) {
									selectedIndex = (Integer) v.getTag();
									if (selectedIndex != -1) {
										// 单选题部分执行以下代码
										if ("MATRIX_RADIO"
												.equals(questionType)) {
											// 只有用户没有对该矩阵题目作过答案的情况下执行以下代码
											if (inquiryOptions
													.get(currentIndex).matrices.questions
													.get(questionIndex).localOptionAnswered == null
													|| !inquiryOptions
															.get(currentIndex).matrices.questions
															.get(questionIndex).localOptionAnswered[selectedIndex]) {
												// 清除之前的答案.
												if (matrixBlankAnswers != null) {
													// For a matrix row that is not yet answered, or
													// whose touched option is not chosen, the row's
													// earlier blank texts are cleared before the touched
													// option becomes the only choice.
													if ((matrixBlankAnswers
															.get(inquiryOptions
																	.get(currentIndex).matrices.questions
																	.get(questionIndex).id)) != null) {
														matrixBlankAnswers.get(
																inquiryOptions
																		.get(currentIndex).matrices.questions
																		.get(questionIndex).id)
																.clear();
													}
												}

												selectMatrixOption(position);
											}
										} else {
											// Resets all radio states and then marks the touched
											// option. radioBlankAnswer is one shared string, so it
											// is emptied when the selection moves to another
											// option.
											initDefaults();
											radioStates.put(
													String.valueOf(selectedIndex),
													true);
											if (!selectedOptionId
													.equals(inquiryOptions
															.get(currentIndex).options
															.get(selectedIndex).id)) {
												radioBlankAnswer = "";
											}
											selectedOptionId = inquiryOptions
													.get(currentIndex).options
													.get(selectedIndex).id;
											notifyDataSetChanged();
										}
									}
								}
								return false;
							}
						});

				holder.editText.addTextChangedListener(new AnswerTextWatcher(
						this, holder, questionIndex));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				holder.editText.setTag(Integer.valueOf(position));
			}

			// The button is looked up on every bind so that the click listener below captures this
			// row's own button and position.
			final RadioButton rbOption = (RadioButton) convertView
					.findViewById(R.id.rb);
			boolean radioChecked;
			if ("MATRIX_RADIO".equals(questionType)) {
				// 设置选项内容
				rbOption.setText(inquiryOptions
						.get(currentIndex).matrices.options.get(position).option);

				// A matrix option shows as checked only when its row is marked answered and the
				// option's flag is set; unanswered rows show every option unchecked.
				radioChecked = inquiryOptions
						.get(currentIndex).matrices.questions
						.get(questionIndex).localAnswered ? inquiryOptions
						.get(currentIndex).matrices.questions
						.get(questionIndex).localOptionAnswered[position]
						: false;

				// 保存单选按钮
				holder.radioButton = rbOption;
			} else {

				// 设置选项内容
				rbOption.setText(inquiryOptions
						.get(currentIndex).options.get(position).option);

				// 显示选项图片
				if (inquiryOptions
						.get(currentIndex).options.get(position).imgUrl != null) {
					// 选项有图片
					holder.imageView.setVisibility(View.VISIBLE);
					BitmapUtils utils = new BitmapUtils(context);
					utils.configDefaultLoadFailedImage(R.drawable.failed);
					utils.configDefaultBitmapMaxSize(imageMaxWidth, imageMaxHeight);
					utils.display(holder.imageView, inquiryOptions
							.get(currentIndex).options.get(position).imgUrl);
					// 获取图片Url
					String[] imageUrls = getImageUrls();
					// 选项点击事件: 设置图片索引：需要考虑是否添加问题标题图片
					int imageIndex = 0;
					// Example: images on options 0 and 2 plus a title image give position 2 an
					// index of 1 + 1 = 2, matching its slot in getImageUrls.
					for (int k = 0; k < position; k++) {
						if (inquiryOptions
								.get(currentIndex).options.get(k).imgUrl != null) {
							imageIndex++;
						}
					}
					if (inquiryOptions
							.get(currentIndex).imgUrl != null) {
						// 有问题标题图片
						imageIndex += 1;
					}
					holder.imageView.setOnClickListener(new ZoomClickListener(
							holder.imageView, imageUrls, imageIndex));

				} else {
					// 选项没有图片
					holder.imageView.setVisibility(View.GONE);
				}
				// 保存单选按钮
				holder.radioButton = rbOption;
				// 设置选项内容
				holder.radioButton
						.setText(inquiryOptions
								.get(currentIndex).options.get(position).option);
				// A position with no entry is stored as false, so later lookups for it are never
				// missing.
				if (radioStates.get(String.valueOf(position)) != null
						&& radioStates.get(String.valueOf(position))) {
					// 默认设置过，则选中
					radioChecked = true;
				} else {
					radioStates.put(String.valueOf(position), false);
					radioChecked = false;
				}
			}

			LogUtils.logInfo("---  " + questionIndex);
			// 设置是否选中
			holder.radioButton.setChecked(radioChecked);

			// 选项点击事件
			holder.radioButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					initDefaults();
					radioStates.put(String.valueOf(position),
							rbOption.isChecked());
					holder.editText.clearFocus();
					if ("MATRIX_RADIO".equals(questionType)) {
						selectMatrixOption(position);
					} else {
						LogUtils.logInfo("options----> "
								+ inquiryOptions
										.get(currentIndex).options
										.get(position).id);
						if (!selectedOptionId
								.equals(inquiryOptions
										.get(currentIndex).options
										.get(position).id)) {
							radioBlankAnswer = "";
							selectedOptionId = inquiryOptions
									.get(currentIndex).options
									.get(position).id;
							notifyDataSetChanged();
						}
					}
				}
			});

			// The last option row gets a different background from the ones above it.
			if ("MATRIX_RADIO".equals(questionType)) {
				// 设置选项背景
				if (position == inquiryOptions
						.get(currentIndex).matrices.options.size() - 1) {
					holder.radioLayout
							.setBackgroundDrawable(getResources()
									.getDrawable(
											R.drawable.matric_question_options));
				} else {
					holder.radioLayout
							.setBackgroundDrawable(getResources()
									.getDrawable(
											R.drawable.matric_question_option_solid));
				}

				/** 单选输入框处理 */
				if ("YES".equals(inquiryOptions
						.get(currentIndex).matrices.options.get(position).isBlank)) {
					if (matrixBlankAnswers != null) {
						try {
							// If this sub-question has no blank map yet, the first get returns
							// null and the chained get throws, so the catch shows an empty box
							// with the option's prompt as hint.
							String text = matrixBlankAnswers
									.get(inquiryOptions
											.get(currentIndex).matrices.questions
											.get(questionIndex).id)
									.get(inquiryOptions
											.get(currentIndex).matrices.options
											.get(position).id);
							LogUtils.logInfo("text--> " + text);
							if (TextUtils.isEmpty(text)) {
								holder.editText.setText("");
								holder.editText
										.setHint(inquiryOptions
												.get(currentIndex).matrices.options
												.get(position).prompt);
								holder.editText
										.setHintTextColor(getResources()
												.getColor(
														R.color.light_textcolor));
							} else {
								// Saved text is shown only while this option is the row's chosen
								// one; otherwise the box is emptied and shows the prompt.
								for (int i = 0; i < inquiryOptions
										.get(currentIndex).matrices.questions
										.get(questionIndex).localOptionAnswered.length; i++) {
									if (inquiryOptions
											.get(currentIndex).matrices.questions
											.get(questionIndex).localOptionAnswered[position]) {
										holder.editText.setText(text);
									} else {
										holder.editText.setText("");
										holder.editText
												.setHint(inquiryOptions
														.get(currentIndex).matrices.options
														.get(position).prompt);
										holder.editText
												.setHintTextColor(getResources()
														.getColor(
																R.color.light_textcolor));
									}
								}
							}

						} catch (Exception e) {
							holder.editText.setText("");
							holder.editText.setHint(inquiryOptions
									.get(currentIndex).matrices.options
									.get(position).prompt);
							holder.editText
									.setHintTextColor(getResources().getColor(
											R.color.light_textcolor));
						}
					}
					holder.editText.setVisibility(View.VISIBLE);
				} else {
					holder.editText.setVisibility(View.GONE);
				}
			} else {
				/** 单选输入框处理 */
				if ("YES".equals(inquiryOptions
						.get(currentIndex).options.get(position).isBlank)) {
					// Every blank in a plain radio shows the same radioBlankAnswer, which belongs
					// to whichever option is selected.
					holder.editText.setText(radioBlankAnswer);
					holder.editText.setVisibility(View.VISIBLE);
				} else {
					holder.editText.setVisibility(View.GONE);
				}
			}

			// After a rebind, focus returns to the blank the user last touched, with the cursor
			// after its text.
			holder.editText.clearFocus();
			if (selectedIndex != -1 && selectedIndex == position) {
				holder.editText.requestFocus();
				holder.editText.setSelection(holder.editText.getText()
						.toString().length());
			}

			return convertView;
		}

		// 选中矩阵题的某个选项
		private void selectMatrixOption(int position) {
			// Makes position the only chosen option of this row. Example: with options A, B, C and
			// position 2, the row gets [F, F, T] and matrixAnswers maps the row ID to [C.id].
			boolean[] localOptionAnswered = new boolean[inquiryOptions
					.get(currentIndex).matrices.options.size()];
			for (int i = 0; i < localOptionAnswered.length; i++) {
				localOptionAnswered[i] = false;
			}

			// 保存答案并设置状态
			localOptionAnswered[position] = true;
			// Switching from an existing choice to a different option clears all of the row's
			// blank texts, since they belonged to the old choice.
			if (inquiryOptions.get(currentIndex).matrices.questions
					.get(questionIndex).localOptionAnswered != null
					&& !inquiryOptions.get(currentIndex).matrices.questions
							.get(questionIndex).localOptionAnswered[position]) {

				// 清除输入框答案
				if (matrixBlankAnswers.get(inquiryOptions
						.get(currentIndex).matrices.questions
						.get(questionIndex).id) != null) {
					matrixBlankAnswers
							.get(inquiryOptions
									.get(currentIndex).matrices.questions
									.get(questionIndex).id).clear();
				}
			}

			inquiryOptions.get(currentIndex).matrices.questions
					.get(questionIndex).localAnswered = true;
			// 该矩阵题目被选中的选项
			inquiryOptions.get(currentIndex).matrices.questions
					.get(questionIndex).localOptionAnswered = localOptionAnswered;
			// 先确保该矩阵题被作答信息清除
			matrixAnswers.remove(inquiryOptions
					.get(currentIndex).matrices.questions
					.get(questionIndex).id);
			matrixAnswers
					.put(inquiryOptions
							.get(currentIndex).matrices.questions
							.get(questionIndex).id,
							new String[] { inquiryOptions
									.get(currentIndex).matrices.options
									.get(position).id });
			notifyDataSetChanged();
		}
	}

	/**
	 * Shares the activity-wide checkedStates map, keyed by option position, for plain CHECKBOX
	 * questions, and updates matrix rows through updateMatrixAnswer.
	 */
	class CheckboxAdapter extends BaseAdapter {

		private Context context;
		private int selectedIndex = -1; // 标记选中的index
		private ViewHolder holder;
		private int questionIndex;// 矩阵问题题目索引

		public CheckboxAdapter(Context context) {
			this.context = context;
			// Keeps the map when the adapter is rebuilt for the same question and drops it when
			// another question builds one. Example: checkbox question 1, then radio question 2,
			// then back to 1 keeps the ticks. Visiting checkbox question 3 in between rebuilds
			// question 1's map from isDefault, which is already NO, so everything is unticked.
			if (checkedStatesIndex != currentIndex) {
				checkedStates = null;
				checkedStatesIndex = currentIndex;
			}
			initDefaults();
		}

		public CheckboxAdapter(Context context, int questionIndex) {
			this.context = context;
			this.questionIndex = questionIndex;
			initDefaults();
		}

		/**
		 * Works only while checkedStates is null. The call that creates the map fills it, and
		 * every later call returns at once, including the one at the start of each getView.
		 */
		private void initDefaults() {
			if (checkedStates == null) {
				checkedStates = new HashMap<Integer, Boolean>();
			} else {
				return;
			}
			if ("MATRIX_CHECKBOX".equals(questionType)) {
				boolean[] localOptionAnswered = new boolean[inquiryOptions
						.get(currentIndex).matrices.options.size()];
				int count = -1;
				for (int i = 0; i < inquiryOptions
						.get(currentIndex).matrices.options.size(); i++) {
					if ("YES".equals(inquiryOptions
							.get(currentIndex).matrices.options.get(i).isDefault)) {
						// 标记默认选中的选项
						localOptionAnswered[i] = true;
						count++;
					}
				}

				// count starts at -1 and rises once per default, so any value other than -1 means
				// at least one option was marked YES.
				if (count != -1) {
					inquiryOptions.get(currentIndex).matrices.questions
							.get(questionIndex).localOptionAnswered = localOptionAnswered;
				}
			} else {
				for (int i = 0; i < inquiryOptions
						.get(currentIndex).options.size(); i++) {
					if ("YES".equals(inquiryOptions
							.get(currentIndex).options.get(i).isDefault)) {
						// 设置状态，设该默认选项的isDefault为NO
						getCheckedStates().put(i, true);
						inquiryOptions
								.get(currentIndex).options.get(i).isDefault = "NO";
					} else {
						getCheckedStates().put(i, false);
					}
				}
			}
		}

		@Override
		public int getCount() {
			try {
				if ("MATRIX_CHECKBOX".equals(questionType)) {
					return inquiryOptions
							.get(currentIndex).matrices.options.size();
				}
				return inquiryOptions
						.get(currentIndex).options.size();
			} catch (Exception e) {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			initDefaults();
			if (convertView == null) {
				convertView = View.inflate(context,
						R.layout.item_question_checkbox, null);
				holder = new ViewHolder();
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb);
				holder.imageView = (ImageView) convertView.findViewById(R.id.iv);
				holder.checkboxLayout = (LinearLayout) convertView
						.findViewById(R.id.ll_checkbox);
				holder.editText = (EditText) convertView
						.findViewById(R.id.et_content);

				holder.editText.setTag(Integer.valueOf(position));
				holder.editText
						.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_UP) {
									selectedIndex = (Integer) v.getTag();
									if (selectedIndex != -1) {
										if ("MATRIX_CHECKBOX"
												.equals(questionType)) {
											// 只有用户没有对该矩阵题目作过答案的情况下执行以下代码
											if (inquiryOptions
													.get(currentIndex).matrices.questions
													.get(questionIndex).localOptionAnswered == null
													|| !inquiryOptions
															.get(currentIndex).matrices.questions
															.get(questionIndex).localOptionAnswered[selectedIndex]) {
												updateMatrixAnswer(
														CheckboxAdapter.this,
														questionIndex,
														selectedIndex);
											}
										} else {
											checkedStates.put(selectedIndex, true);
											setCheckedStates(((HashMap<Integer, Boolean>) checkedStates));
											notifyDataSetChanged();
										}
									}
								}
								return false;
							}
						});

				holder.editText.addTextChangedListener(new AnswerTextWatcher(
						this, holder, questionIndex));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				holder.editText.setTag(Integer.valueOf(position));
			}

			holder.checkBox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if ("MATRIX_CHECKBOX".equals(questionType)) {
						updateMatrixAnswer(CheckboxAdapter.this, questionIndex,
								position);
					} else {
						// Unboxing needs an entry for each position, which initDefaults stores.
						// Unticking also drops the text typed into that option's blank.
						if (getCheckedStates().get(Integer.valueOf(position))) {
							checkedStates.put(position, false);
							setCheckedStates(((HashMap<Integer, Boolean>) checkedStates));

							// 清除点击输入框
							if (checkboxBlankAnswers != null) {
								checkboxBlankAnswers
										.remove(inquiryOptions
												.get(currentIndex).options
												.get(position).id);
							}
						} else {
							checkedStates.put(position, true);
							setCheckedStates(((HashMap<Integer, Boolean>) checkedStates));
						}
						notifyDataSetChanged();
					}
				}
			});

			if ("MATRIX_CHECKBOX".equals(questionType)) {
				// 设置选项内容
				holder.checkBox
						.setText(inquiryOptions
								.get(currentIndex).matrices.options
								.get(position).option);
				// The stored flags are applied only once the row is marked answered.
				if (inquiryOptions.get(currentIndex).matrices.questions
						.get(questionIndex).localAnswered) {
					boolean isLocalOptionAnswered = inquiryOptions
							.get(currentIndex).matrices.questions
							.get(questionIndex).localOptionAnswered[position];
					holder.checkBox.setChecked(isLocalOptionAnswered);
				}
			} else {
				// 设置选项内容
				holder.checkBox
						.setText(inquiryOptions
								.get(currentIndex).options.get(position).option);

				if (inquiryOptions
						.get(currentIndex).options.get(position).imgUrl != null) {
					// 选项有图片
					holder.imageView.setVisibility(View.VISIBLE);
					BitmapUtils utils = new BitmapUtils(context);
					utils.configDefaultLoadFailedImage(R.drawable.failed);
					utils.configDefaultBitmapMaxSize(imageMaxWidth, imageMaxHeight);
					utils.display(holder.imageView, inquiryOptions
							.get(currentIndex).options.get(position).imgUrl);

					// 获取图片Url
					String[] imageUrls = getImageUrls();

					// 选项点击事件: 需要考虑是否添加问题标题图片
					int imageIndex = 0;
					for (int k = 0; k < position; k++) {
						if (inquiryOptions
								.get(currentIndex).options.get(k).imgUrl != null) {
							imageIndex++;
						}
					}
					if (inquiryOptions
							.get(currentIndex).imgUrl != null) {
						// 有问题标题图片
						imageIndex += 1;
					}
					holder.imageView.setOnClickListener(new ZoomClickListener(
							holder.imageView, imageUrls, imageIndex));

				} else {
					// 选项没有图片
					holder.imageView.setVisibility(View.GONE);
				}

				// Relies on initDefaults having put an entry for every option position of this
				// question.
				boolean checkBoxChecked = getCheckedStates().get(Integer.valueOf(position));
				holder.checkBox.setChecked(checkBoxChecked);
			}

			if ("MATRIX_CHECKBOX".equals(questionType)) {
				if ("YES".equals(inquiryOptions
						.get(currentIndex).matrices.options.get(position).isBlank)) {
					/** 多选输入框处理 */
					if (matrixBlankAnswers != null) {
						try {
							String text = matrixBlankAnswers
									.get(inquiryOptions
											.get(currentIndex).matrices.questions
											.get(questionIndex).id)
									.get(inquiryOptions
											.get(currentIndex).matrices.options
											.get(position).id);
							LogUtils.logInfo("text--> " + text);
							if (TextUtils.isEmpty(text)) {
								holder.editText.setText("");
								holder.editText
										.setHint(inquiryOptions
												.get(currentIndex).matrices.options
												.get(position).prompt);
								holder.editText
										.setHintTextColor(getResources()
												.getColor(
														R.color.light_textcolor));
							} else {
								// If the box is unticked, its saved text is removed, so text
								// survives only for ticked options.
								if (holder.checkBox.isChecked()) {
									holder.editText.setText(text);
								} else {
									matrixBlankAnswers
											.get(inquiryOptions
													.get(currentIndex).matrices.questions
													.get(questionIndex).id)
											.remove(inquiryOptions
													.get(currentIndex).matrices.options
													.get(position).id);
									holder.editText.setText("");
									holder.editText
											.setHint(inquiryOptions
													.get(currentIndex).matrices.options
													.get(position).prompt);
									holder.editText
											.setHintTextColor(getResources()
													.getColor(
															R.color.light_textcolor));
								}
							}
						} catch (Exception e) {
							holder.editText.setText("");
							holder.editText.setHint(inquiryOptions
									.get(currentIndex).matrices.options
									.get(position).prompt);
							holder.editText
									.setHintTextColor(getResources().getColor(
											R.color.light_textcolor));
						}
					}
					holder.editText.setVisibility(View.VISIBLE);
				} else {
					holder.editText.setVisibility(View.GONE);
				}

				// 设置选项背景
				if (position == inquiryOptions
						.get(currentIndex).matrices.options.size() - 1) {
					holder.checkboxLayout
							.setBackgroundDrawable(getResources()
									.getDrawable(
											R.drawable.matric_question_options));
				} else {
					holder.checkboxLayout
							.setBackgroundDrawable(getResources()
									.getDrawable(
											R.drawable.matric_question_option_solid));
				}
			} else {
				/** 多选输入框处理 */
				if ("YES".equals(inquiryOptions
						.get(currentIndex).options.get(position).isBlank)) {
					// Text is restored only for ticked options; unticked blanks show empty.
					if (holder.checkBox.isChecked()
							&& checkboxBlankAnswers != null) {
						holder.editText.setText(checkboxBlankAnswers
								.get(inquiryOptions
										.get(currentIndex).options
										.get(position).id));
					} else {
						holder.editText.setText("");
					}
					holder.editText.setVisibility(View.VISIBLE);
				} else {
					holder.editText.setVisibility(View.GONE);
				}
			}
			holder.editText.clearFocus();
			if (selectedIndex != -1 && selectedIndex == position) {
				holder.editText.requestFocus();
				holder.editText.setSelection(holder.editText.getText()
						.toString().length());
			}
			return convertView;
		}
	}

	/**
	 * A single-row list holding one answer box; every text change overwrites essayAnswer with the
	 * whole current text.
	 */
	class EssayAdapter extends BaseAdapter {

		private Context context;

		public EssayAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return 1;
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

			/** 问答题部分 */
			EditText answer = null;
			if (convertView == null) {
				convertView = View.inflate(context,
						R.layout.item_question_edittext, null);
				answer = (EditText) convertView.findViewById(R.id.et_answer);
				convertView.setTag(answer);
			} else {
				answer = (EditText) convertView.getTag();
			}

			answer.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					// 文本发生变化
					// 问题答案
					essayAnswer = s.toString();
				}
			});
			return convertView;
		}
	}

	/**
	 * Stores text typed into an option blank in the place that matches questionType, using the row
	 * position held in the EditText tag.
	 */
	class AnswerTextWatcher implements TextWatcher {

		private ViewHolder holder;
		private int questionIndex;// 矩阵问题题目索引
		private BaseAdapter adapter;

		public AnswerTextWatcher(BaseAdapter adapter, ViewHolder holder,
				int questionIndex) {
			this.holder = holder;
			this.questionIndex = questionIndex;
			this.adapter = adapter;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			// 设置输入框答案
			if (s == null || "".equals(s.toString())) {
				return;
			}

			// The tag holds the row's current position, kept up to date when the row view is
			// recycled.
			int valueTag = (Integer) holder.editText.getTag();
			// For a matrix radio, only the text is stored here; the option itself is chosen by the
			// blank's touch listener.
			if ("MATRIX_RADIO".equals(questionType)) {
				// 如果已经保存过信息则取出Map
				if (matrixBlankAnswers
						.get(inquiryOptions
								.get(currentIndex).matrices.questions
								.get(questionIndex).id) != null) {
					matrixBlankAnswers
							.get(inquiryOptions
									.get(currentIndex).matrices.questions
									.get(questionIndex).id)
							.put(inquiryOptions
									.get(currentIndex).matrices.options
									.get(valueTag).id, s.toString());
				} else {
					// 没有保存过该矩阵题目则新建map
					Map<String, String> valueMap = new HashMap<String, String>();
					valueMap.put(inquiryOptions
							.get(currentIndex).matrices.options
							.get(valueTag).id, s.toString());
					matrixBlankAnswers
							.put(inquiryOptions
									.get(currentIndex).matrices.questions
									.get(questionIndex).id,
									valueMap);
				}
			} else if ("MATRIX_CHECKBOX".equals(questionType)) {
				// Typing into the blank of an unticked matrix option ticks it first, which also
				// rebuilds the row's entry in matrixAnswers.
				if (inquiryOptions.get(currentIndex).matrices.questions
						.get(questionIndex).localOptionAnswered == null
						|| !inquiryOptions.get(currentIndex).matrices.questions
								.get(questionIndex).localOptionAnswered[valueTag]) {
					updateMatrixAnswer(adapter, questionIndex, valueTag);
				}
				// 如果已经保存过信息则取出Map
				if (matrixBlankAnswers
						.get(inquiryOptions
								.get(currentIndex).matrices.questions
								.get(questionIndex).id) != null) {
					matrixBlankAnswers
							.get(inquiryOptions
									.get(currentIndex).matrices.questions
									.get(questionIndex).id)
							.put(inquiryOptions
									.get(currentIndex).matrices.options
									.get(valueTag).id, s.toString());
				} else {
					// 没有保存过该矩阵题目则新建map
					Map<String, String> valueMap = new HashMap<String, String>();
					valueMap.put(inquiryOptions
							.get(currentIndex).matrices.options
							.get(valueTag).id, s.toString());
					matrixBlankAnswers
							.put(inquiryOptions
									.get(currentIndex).matrices.questions
									.get(questionIndex).id,
									valueMap);
				}
			} else if ("RADIO".equals(questionType)) {
				// Plain radio blanks share one string, cleared whenever the selected option
				// changes.
				radioBlankAnswer = s.toString();
			} else if ("CHECKBOX".equals(questionType)) {
				// 用来存放普通checkbox输入框答案
				if (checkboxBlankAnswers == null) {
					checkboxBlankAnswers = new HashMap<String, String>();
				}
				checkboxBlankAnswers
						.put(inquiryOptions
								.get(currentIndex).options
								.get(valueTag).id, s.toString());
			}
		}
	}

	/**
	 * One holder type is shared by every adapter, and each adapter fills only the fields it uses.
	 */
	class ViewHolder {
		TextView titleText;// 题目标题
		RadioButton radioButton;
		LinearLayout radioLayout;// 单选容器
		CheckBox checkBox;
		LinearLayout checkboxLayout;// 多选容器
		ImageView imageView; // 选项图片
		ListViewToScrollView optionList;
		EditText editText;
		View bottomLayout;
	}

	/**
	 * Lists the sub-questions of a matrix question; each row nests an option list whose adapter is
	 * bound to that row's index.
	 */
	class MatrixQuestionAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getMatrixQuestion(position);
		}
		
		@Override
		public int getCount() {
			try {
				// No sub-question list, or a failed lookup, gives an empty matrix.
				return inquiryOptions.get(currentIndex).matrices.questions == null ? 0
						: inquiryOptions.get(currentIndex).matrices.questions
								.size();
			} catch (Exception e) {
				return 0;
			}
		}

		public Matrices.MatricesQuestion getMatrixQuestion(int position){
			return inquiryOptions.get(currentIndex).matrices.questions
							.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			ListViewToScrollView optionList;
			TextView textView;
			if (convertView == null) {
				convertView = View.inflate(PQuestionNumberActivity.this,
						R.layout.item_matric_question, null);
				holder = new ViewHolder();
				optionList = (ListViewToScrollView) convertView
						.findViewById(R.id.list);
				textView = (TextView) convertView.findViewById(R.id.tv_matric_title);
				holder.optionList = optionList;
				holder.titleText = textView;
				holder.bottomLayout = (View) convertView
						.findViewById(R.id.bottom_layout);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
				optionList = holder.optionList;
				textView = holder.titleText;
			}

			Matrices.MatricesQuestion question = getMatrixQuestion(position);

			// 设置矩阵题目
			textView.setText(question.question);

			// 加入矩阵问题的答案
			if ("MATRIX_RADIO".equals(questionType)) {
				// A new adapter is built each time a row is bound, and its constructor runs
				// initDefaults. For MATRIX_RADIO, this writes any default option into that row's
				// flags while the row is unanswered.
				RadioAdapter adapter = new RadioAdapter(
						PQuestionNumberActivity.this, position);
				optionList.setAdapter(adapter);
			} else if ("MATRIX_CHECKBOX".equals(questionType)) {
				// Its constructor runs initDefaults, which applies defaults only while
				// checkedStates is still null.
				CheckboxAdapter adapter = new CheckboxAdapter(
						PQuestionNumberActivity.this, position);
				optionList.setAdapter(adapter);
			}

			// The bottom layout shows only under the last sub-question.
			if (position == getCount() - 1) {
				holder.bottomLayout.setVisibility(View.VISIBLE);
			} else {
				holder.bottomLayout.setVisibility(View.GONE);
			}
			return convertView;
		}

	}
	
	/**
	 * The cast holds because initDefaults is the only code that creates the map, and it always
	 * makes a HashMap.
	 */
	private HashMap<Integer, Boolean> getCheckedStates() {
		return ((HashMap<Integer, Boolean>) checkedStates);
	}

	private Map<Integer, Boolean> checkedStates = null;

	/**
	 * Starts at -1, which never equals a question index, so the first plain checkbox adapter
	 * always starts from a fresh map.
	 */
	private int checkedStatesIndex = -1;

	private void setCheckedStates(HashMap<Integer, Boolean> checkedStates) {
		this.checkedStates = checkedStates;
	}
	
	/**单选处理*/
	private HashMap<String, Boolean> radioStates = null;
	/**默认或者用户选中的选项*/
	private String selectedOptionId = "";
}
