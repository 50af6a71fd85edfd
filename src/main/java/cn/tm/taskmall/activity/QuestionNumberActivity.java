/*
 * Runs a questionnaire one question at a time, drawing radio, checkbox, essay and matrix questions
 * in a single ListView under a swappable header. onViewsReady reads the question list and mode
 * from the Intent, picks the starting index and calls showCurrentQuestion, which attaches the
 * header and adapter that match the question type. The adapters and AnswerTextWatcher write
 * selections and blank-field text into shared activity fields (radioStates, checkedStates,
 * textAnswer, checkboxAnswers, matrixAnswerIds, matrixAnswers). The next button checks those
 * fields, and submitAnswer posts them. On a 204 it clears them and shows the next question, or on
 * the last question calls submitQuestionnaire, which commits the whole questionnaire and returns a
 * status through setResult(1, intent). The "opened" flag switches between sequential mode and
 * nextQid branching mode, and between two sets of endpoints.
 */
package cn.tm.taskmall.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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
import cn.tm.taskmall.entity.InquiryOptions;
import cn.tm.taskmall.entity.Matrices.MatricesQuestion;
import cn.tm.taskmall.util.ActivityStack;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.view.ListViewToScrollView;

import com.google.gson.Gson;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionNumberActivity extends BaseMenuDetailActivity {
	/**
	 * typeText and titleText belong to the plain-question header; matrixTitleText belongs to the
	 * matrix header, and only one of the two headers is attached at a time.
	 */
	private TextView typeText, titleText, matrixTitleText;
	private RadioAdapter radioAdapter;
	private CheckboxAdapter checkboxAdapter;
	private EssayAdapter essayAdapter;
	private ListView listView;
	private Button nextButton, prevButton;
	/**
	 * Plain-checkbox selection, keyed by option position. It is created by
	 * CheckboxAdapter.initCheckedStates and set back to null after each answered question, so the
	 * next CheckboxAdapter rebuilds it and applies defaults again.
	 */
	private Map<Integer, Boolean> checkedStates = null;
	/**
	 * Radio selection keyed by option position as a string, for example "2" -> true; the next
	 * button parses the key back into an index.
	 */
	private HashMap<String, Boolean> radioStates = null;
	/**
	 * selectedOptionId is the id of the chosen radio option; textAnswer holds the blank text for
	 * that option; essayText is filled by EssayAdapter; status is what the menu button returns,
	 * starting at "OPENED" and becoming "INPROGRESS" once an answer has been accepted.
	 */
	private String selectedOptionId = "", checkedOptionIds = "", essayText = "", textAnswer, status = "OPENED";
	/**
	 * Index of the chosen radio option, or -1 while none is chosen; submitAnswer's success path
	 * uses it to mark that option answered.
	 */
	private int selectedPosition = -1;
	/**
	 * currentIndex indexes questions; answeredCount counts the nextQid jumps made in branching
	 * mode and supplies the visible question number.
	 */
	private int answeredCount, currentIndex;
	private List<InquiryOptions> questions;
	private String inquiryId, questionType;
	private ImageView imageView;
	/**
	 * Read from the Intent extra "opened". When true, questions are walked in list order against
	 * the extension endpoints; when false, they follow nextQid links against the inquiry
	 * endpoints.
	 */
	private boolean isOpened;
	/**
	 * In opened mode, an empty detail sends the user to NoviceTaskActivity after the commit;
	 * otherwise the result is returned to the caller.
	 */
	private String detail;
	private View headerView;
	private View matrixHeaderView;
	private RelativeLayout contentLayout;
	/**
	 * Matrix row id -> ids of the options selected in that row, sent as JSON under
	 * "matrixOptionIds".
	 */
	private Map<String, String[]> matrixAnswerIds;
	/**
	 * Matrix row id -> (option id -> blank text), sent as JSON under "matrixAnswer".
	 */
	private Map<String, Map<String, String>> matrixAnswers;
	/**
	 * Option id -> blank text for plain checkbox questions, sent as JSON under "checkboxAnswer".
	 */
	private Map<String, String> checkboxAnswers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View createContentView() {
		// Both header layouts are inflated here but kept detached; showCurrentQuestion adds
		// whichever one the current question needs.
		View view = View.inflate(QuestionNumberActivity.this, R.layout.activity_questionnumber, null);
		headerView = View.inflate(this, R.layout.activity_question_header, null);
		matrixHeaderView = View.inflate(this, R.layout.activity_matrix_question_header, null);
		typeText = (TextView) headerView.findViewById(R.id.tv_questiontype);
		contentLayout = (RelativeLayout) view.findViewById(R.id.rl);
		titleText = (TextView) headerView.findViewById(R.id.tv_questiontitle);
		matrixTitleText = (TextView) matrixHeaderView.findViewById(R.id.tv_matrix_title);
		listView = (ListView) view.findViewById(R.id.lv_list);
		nextButton = (Button) view.findViewById(R.id.btn_next);
		prevButton = (Button) view.findViewById(R.id.btn_prev);
		imageView = (ImageView) headerView.findViewById(R.id.title_iv);
		return view;
	}

	@Override
	public void onViewsReady() {
		((DataApplication) QuestionNumberActivity.this.getApplication()).setSdkLoaded(true);
		contentLayout.setVisibility(View.GONE);
		Intent intent = getIntent();
		inquiryId = intent.getStringExtra("inquiryId");
		// Unchecked cast: the question list arrives as a Serializable extra, and the adapters
		// later mutate it in place (answered, isDefault, localOptionAnswered).
		questions = (List<InquiryOptions>) intent.getSerializableExtra("mInquiryOptions");
		isOpened = intent.getBooleanExtra("opened", false);
		detail = intent.getStringExtra("detail");
		users = getUsers(this);

		// No other line in this class makes the previous button visible again.
		prevButton.setVisibility(View.GONE);
		// In opened mode, start at the first unanswered question. For example, answered flags
		// [true, true, false, true] leave currentIndex at 2.
		if (isOpened) {
			for (int i = 0; i < questions.size(); i++) {
				if (!questions.get(i).answered)
					break;
				currentIndex++;
			}
		}
		// If every question is already answered, the loop stops at size; with 3 questions it
		// leaves 3, which is clamped to 2 so the last question is shown.
		currentIndex = currentIndex >= questions.size() ? questions.size() - 1 : currentIndex;
		showCurrentQuestion();

		// The menu button hands back the current status with result code 1 and closes the screen.
		menuButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				it.putExtra("status", status);
				QuestionNumberActivity.this.setResult(1, it);
				finish(QuestionNumberActivity.this);
			}
		});
		nextButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				KeyboardUtils.hideKeyboard(QuestionNumberActivity.this);
				// Clicks stay blocked while a submission is running. Every failed check below
				// re-enables the button, and submitAnswer's callback re-enables it when the status
				// is not 204.
				nextButton.setClickable(false);
				// RADIO: the first position marked true in radioStates is taken as the choice. If
				// that option is a blank, textAnswer must be non-empty. On success the method
				// returns without re-enabling, because the request callback does that.
				if ("RADIO".equals(questionType)) {
					if (radioStates != null && radioStates.size() > 0) {
						for (String optionIndex : radioStates.keySet()) {
							if (radioStates.get(optionIndex)) {
								if (currentIndex < questions.size()) {
									if ("YES".equals(questions.get(currentIndex).options.get(Integer.parseInt(optionIndex)).isBlank)) {
										if (TextUtils.isEmpty(textAnswer)) {
											ToastUtils.showMessage(QuestionNumberActivity.this, "请选/填符合您的选项");
											nextButton.setClickable(true);
											return;
										}
									}
									submitAnswer();
								}
								return;
							}
						}
					}
					// Reached when radioStates is null, empty or has no true entry.
					ToastUtils.showMessage(QuestionNumberActivity.this, "请选/填符合您的选项");
				} else if ("CHECKBOX".equals(questionType)) {
					// CHECKBOX: checkedStates must already exist here; it is created by
					// CheckboxAdapter when the question is shown.
					if (checkboxAnswers == null)
						checkboxAnswers = new HashMap<String, String>();
					// Starts at -1 so any checked box lifts it to 0 or more; two checked boxes
					// give 1. Each checked blank option also needs non-empty text in
					// checkboxAnswers under its option id.
					int selectedCount = -1;
					Iterator<Integer> ite = checkedStates.keySet().iterator();
					while (ite.hasNext()) {
						Integer key = ite.next();
						if (checkedStates.get(key)) {
							selectedCount++;
							if (currentIndex < questions.size() && "YES".equals(questions.get(currentIndex).options.get(key).isBlank)
									&& TextUtils.isEmpty(checkboxAnswers.get(questions.get(currentIndex).options.get(key).id))) {
								ToastUtils.showMessage(QuestionNumberActivity.this, "请选/填符合您的选项");
								nextButton.setClickable(true);
								return;
							}
						}
					}
					if (selectedCount != -1) {
						submitAnswer();
						return;
					} else
						ToastUtils.showMessage(QuestionNumberActivity.this, "请选/填符合您的选项");
				} else if ("ESSAY".equals(questionType)) {
					// ESSAY checks (empty text, forbidden characters) run inside submitAnswer.
					// After it returns, execution falls through to the line that re-enables the
					// button.
					submitAnswer();
				} else if ("MATRIX_RADIO".equals(questionType) || "MATRIX_CHECKBOX".equals(questionType)) {
					if (questions.get(currentIndex).matrices == null
							|| questions.get(currentIndex).matrices.questions.size() <= matrixAnswerIds.size()) {
						for (int i = 0; questions.get(currentIndex).matrices != null && i < questions.get(currentIndex).matrices.questions.size(); i++) {
							for (int j = 0; j < questions.get(currentIndex).matrices.questions.get(i).localOptionAnswered.length; j++) {
								if (questions.get(currentIndex).matrices.questions.get(i).localOptionAnswered[j]) {
									if ("YES".equals(questions.get(currentIndex).matrices.options.get(j).isBlank)) {
										if (matrixAnswers != null && matrixAnswers.get(questions.get(currentIndex).matrices.questions.get(i).id) != null
												&& !matrixAnswers.get(questions.get(currentIndex).matrices.questions.get(i).id).isEmpty()) {
											for (int k = 0; k < matrixAnswers.get(questions.get(currentIndex).matrices.questions.get(i).id).size(); k++)
												if (TextUtils.isEmpty(matrixAnswers.get(questions.get(currentIndex).matrices.questions.get(i).id)
														.get(questions.get(currentIndex).matrices.options.get(j).id))) {
													ToastUtils.showMessage(QuestionNumberActivity.this, "请选/填符合您的选项");
													nextButton.setClickable(true);
													return;
												}
										} else {
											ToastUtils.showMessage(QuestionNumberActivity.this, "请选/填符合您的选项");
											nextButton.setClickable(true);
											return;
										}
									}
								}
							}
						}
						submitAnswer();
						return;
					} else {
						ToastUtils.showMessage(QuestionNumberActivity.this, "请选/填符合您的选项");
						nextButton.setClickable(true);
					}
				}
				// Reached after a failed check, after the ESSAY path, or for any other question
				// type.
				nextButton.setClickable(true);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The question image stays clickable each time the screen comes back into view.
		imageView.setClickable(true);
		setImageViewClickable();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent();
			// Once the user is past the first question, the caller is told the questionnaire is in
			// progress.
			if (currentIndex > 0) {
				intent.putExtra("status", "INPROGRESS");
				setResult(1, intent);
			} else if (currentIndex == questions.size()) {
				intent.putExtra("status", "FINISHED");
				setResult(1, intent);
			}
			finish(QuestionNumberActivity.this);
			break;
		default:
			handled = false;
		}
		return handled;
	}

	/**
	 * Rebuilds the screen for questions[currentIndex]. In branching mode it first follows the
	 * chain of already-answered questions to the next unanswered one, and it may submit the whole
	 * questionnaire instead if that chain ends.
	 */
	private void showCurrentQuestion() {
		// Re-enables the button that the next-button handler disabled before submitting.
		nextButton.setClickable(true);
		// Either header may be attached from the previous question, so both are removed.
		if (listView.getHeaderViewsCount() > 0) {
			listView.removeHeaderView(headerView);
			listView.removeHeaderView(matrixHeaderView);
		}
		// Dropping the old adapters forces new ones, whose constructors reset the selection state
		// for the new question.
		listView.setAdapter(null);
		radioAdapter = null;
		checkboxAdapter = null;
		essayAdapter = null;
		// Branching mode: while the question at currentIndex is answered, find the question whose
		// id equals the nextQid of the chosen radio option (radio) or of the question itself
		// (other types), jump to it and count the jump. For example, if question 0 is answered and
		// its chosen option's nextQid equals the id of question 3, currentIndex becomes 3 and
		// answeredCount becomes 1.
		if (!isOpened) {
			for (int i = 0; i < questions.size(); i++) {
				if (questions.get(currentIndex).answered) {
					status = "INPROGRESS";
					if (questions.get(currentIndex).type.equals("RADIO")) {
						for (int j = 0; j < questions.get(currentIndex).options.size(); j++) {
							if (questions.get(currentIndex).options.get(j).answered) {
								selectedPosition = j;
								break;
							}
						}
						// No option of this answered radio question is marked answered, so the
						// chain stops here and this question is shown.
						if (selectedPosition == -1) {
							break;
						}
						if (questions.get(currentIndex).options.get(selectedPosition).nextQid != null) {
							if (questions.get(currentIndex).options.get(selectedPosition).nextQid.equals(questions.get(i).id)) {
								// Clears the choice so the next radio question in the chain looks
								// up its own answered option.
								selectedPosition = -1;
								currentIndex = i;
								answeredCount++;
								// Restarts the scan so the target of the new question's nextQid
								// can be found anywhere after the start of the list.
								i = 0;
								continue;
							}
						} else {
							// A null nextQid marks the end of the branch, so the questionnaire is
							// committed and no question is drawn.
							submitQuestionnaire();
							return;
						}
					} else {
						if (questions.get(currentIndex).nextQid != null) {
							if (questions.get(currentIndex).nextQid.equals(questions.get(i).id)) {
								// Here i is not reset, so the scan goes on from the next index
								// after the match.
								currentIndex = i;
								answeredCount++;
							}
						} else {
							submitQuestionnaire();
							return;
						}
					}
				}
			}
		}
		// The type is read only after the chain has settled on the question to show.
		questionType = questions.get(currentIndex).type;
		if (!isOpened) {
			// Pads the number to two digits: answeredCount 2 gives "第03题", and answeredCount 11
			// gives "第12题". Opened mode numbers by list position instead of by the count of
			// answered questions.
			if ((answeredCount + 1) < 10) {
				titleView.setText("第0" + (answeredCount + 1) + "题");
			} else {
				titleView.setText("第" + (answeredCount + 1) + "题");
			}
		} else {
			titleView.setText("第0" + (currentIndex + 1) + "题");
		}
		// Plain types use the standard header with line dividers. Matrix types use the matrix
		// header, 25 px side padding and no dividers, because each option row sets its own
		// background.
		if ("RADIO".equals(questionType) || "CHECKBOX".equals(questionType) || "ESSAY".equals(questionType)) {
			listView.addHeaderView(headerView);
			headerView.setVisibility(View.VISIBLE);
			titleText.setText(questions.get(currentIndex).question);
			listView.setPadding(0, 0, 0, 0);
			listView.setDivider(new ColorDrawable(getResources().getColor(R.color.line)));
			listView.setDividerHeight((int) getResources().getDimension(R.dimen.x1));
		} else {
			// The matrix title is prefixed with a single-choice or multiple-choice label that
			// matches the type.
			if ("MATRIX_RADIO".equals(questionType))
				matrixTitleText.setText("【单选】" + questions.get(currentIndex).question);
			else if ("MATRIX_CHECKBOX".equals(questionType))
				matrixTitleText.setText("【多选】" + questions.get(currentIndex).question);
			else
				matrixTitleText.setText(questions.get(currentIndex).question);
			listView.setPadding(25, 0, 25, 0);
			listView.setDivider(null);
			listView.setDividerHeight(0);
			matrixHeaderView.setVisibility(View.VISIBLE);
			listView.addHeaderView(matrixHeaderView);
		}

		// The image is capped at imageMaxWidth by imageMaxHeight, with a fallback image on
		// failure. Tapping it opens the zoom view over every image of the question, starting at
		// index 0, which collectImageUrls always gives to the question image.
		if (questions.get(currentIndex).imgUrl != null) {
			imageView.setVisibility(View.VISIBLE);
			BitmapUtils bitmapUtils = new BitmapUtils(this);
			bitmapUtils.configDefaultLoadFailedImage(R.drawable.failed);
			bitmapUtils.configDefaultBitmapMaxSize(imageMaxWidth, imageMaxHeight);
			bitmapUtils.display(imageView, questions.get(currentIndex).imgUrl);
			String finalHrefs[] = collectImageUrls();
			imageView.setOnClickListener(new ZoomClickListener(imageView, finalHrefs, 0));
		} else {
			imageView.setVisibility(View.GONE);
		}
		if ("RADIO".equals(questionType)) {
			typeText.setText("【单选】");
			// The constructor runs initRadioStates, which applies the option marked as default and
			// consumes that mark.
			radioAdapter = new RadioAdapter(this);
			listView.setAdapter(radioAdapter);
			/** 选中高亮 **/
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			radioAdapter.notifyDataSetChanged();
		} else if ("CHECKBOX".equals(questionType)) {
			typeText.setText("【多选】");
			checkboxAdapter = new CheckboxAdapter(this);
			listView.setAdapter(checkboxAdapter);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Selection is tracked in checkedStates rather than by the ListView's own checked
				// items.
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			}
			checkboxAdapter.notifyDataSetChanged();
		} else if ("ESSAY".equals(questionType)) {
			typeText.setText("【问答】");
			essayAdapter = new EssayAdapter(this);
			listView.setAdapter(essayAdapter);
			essayAdapter.notifyDataSetChanged();
		} else if ("MATRIX_RADIO".equals(questionType) || "MATRIX_CHECKBOX".equals(questionType)) {
			// Both matrix maps are emptied on each display, so answers from an earlier matrix
			// question are not sent again.
			if (matrixAnswerIds == null) {
				matrixAnswerIds = new HashMap<String, String[]>();
			} else {
				matrixAnswerIds.clear();
			}
			if (matrixAnswers == null) {
				matrixAnswers = new HashMap<String, Map<String, String>>();
			} else {
				matrixAnswers.clear();
			}
			// MatrixAdapter creates one nested option adapter for each row.
			listView.setAdapter(new MatrixAdapter());
		}
	}

	/**
	 * Builds the zoom gallery: the question image first, if any, then each option image in option
	 * order, skipping options without one. For example, a question image plus options [img, none,
	 * img] gives 3 URLs, and the third option's image sits at index 2, the same index the adapters
	 * compute.
	 */
	protected String[] collectImageUrls() {
		List<String> imgUrls = new ArrayList<String>();
		imgUrls.clear();
		String finalHrefs[];
		if (questions.get(currentIndex).imgUrl != null) {
			imgUrls.add(questions.get(currentIndex).imgUrl);
		}
		for (int i = 0; i < questions.get(currentIndex).options.size(); i++) {
			if (questions.get(currentIndex).options.get(i).imgUrl != null) {
				imgUrls.add(questions.get(currentIndex).options.get(i).imgUrl);
			}
		}
		finalHrefs = new String[imgUrls.size()];
		for (int i = 0; i < imgUrls.size(); i++) {
			finalHrefs[i] = imgUrls.get(i);
		}
		return finalHrefs;
	}

	/**
	 * Draws radio options either for a plain RADIO question (questionIndex stays 0) or for one
	 * matrix row (questionIndex = row position), and writes the choice into radioStates or into
	 * the row's localOptionAnswered and matrixAnswerIds.
	 */
	class RadioAdapter extends BaseAdapter {
		private ItemViewHolder holder;
		private Context context;
		/**
		 * Position of the row whose blank was last tapped; after notifyDataSetChanged rebuilds the
		 * rows, that blank gets focus again with the cursor at the end.
		 */
		private Integer focusedPosition = -1;
		private int questionIndex;

		public RadioAdapter(Context context) {
			this.context = context;
			initRadioStates();
		}

		public RadioAdapter(Context context, int questionIndex) {
			this.context = context;
			this.questionIndex = questionIndex;
			initRadioStates();
		}

		/**
		 * Clears every radio state. For a plain question, the default option is applied and its
		 * isDefault is set to "NO". Because clicks call this again, the default is only applied
		 * once. For a matrix row not yet answered, the default option is written to the row's
		 * localOptionAnswered.
		 */
		private void initRadioStates() {
			if (radioStates == null)
				radioStates = new HashMap<String, Boolean>();
			radioStates.clear();
			// The matrix branch leaves radioStates empty and writes only the first default option
			// into the row, as a one-hot array.
			if ("MATRIX_RADIO".equals(questionType)) {
				for (int i = 0; i < questions.get(currentIndex).matrices.options.size(); i++) {
					if (!questions.get(currentIndex).matrices.questions.get(questionIndex).localAnswered
							&& "YES".equals(questions.get(currentIndex).matrices.options.get(i).isDefault)) {
						boolean[] selected = new boolean[questions.get(currentIndex).matrices.options.size()];
						selected[i] = true;
						questions.get(currentIndex).matrices.questions.get(questionIndex).localOptionAnswered = selected;
						break;
					}
				}
			} else {
				for (int i = 0; i < questions.get(currentIndex).options.size(); i++) {
					if ("YES".equals(questions.get(currentIndex).options.get(i).isDefault)) {
						radioStates.put(String.valueOf(i), true);
						questions.get(currentIndex).options.get(i).isDefault = "NO";
						selectedPosition = i;
						selectedOptionId = questions.get(currentIndex).options.get(i).id;
					} else {
						radioStates.put(String.valueOf(i), false);
					}
				}
			}
		}

		@Override
		public int getCount() {
			int size = 0;
			// Any exception, such as a missing matrices object, yields 0 rows.
			try {
				size = "MATRIX_RADIO".equals(questionType) ? questions.get(currentIndex).matrices.options.size()
						: questions.get(currentIndex).options.size();
			} catch (Exception e) {
			}
			return size;
		}

		@Override
		public Object getItem(int position) {
			return "MATRIX_RADIO".equals(questionType) ? questions.get(currentIndex).matrices.options
					: questions.get(currentIndex).options;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = View.inflate(context, R.layout.item_question_radio, null);
				holder = new ItemViewHolder();
				holder.radioLayout = (LinearLayout) view.findViewById(R.id.ll_radio);
				holder.imageView = (ImageView) view.findViewById(R.id.iv);
				holder.editText = (EditText) view.findViewById(R.id.et_content);
				holder.editText.setTag(position);
				holder.editText.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Tapping a blank also selects its option. For a matrix row this happens
						// only if the option is not already selected, and the row's typed texts
						// are cleared first. For a plain question the states are reset and this
						// option is marked; textAnswer is cleared if the option changed.
						if (event.getAction() == MotionEvent.ACTION_UP) {
							focusedPosition = (Integer) v.getTag();
							if (focusedPosition != -1) {
								if ("MATRIX_RADIO".equals(questionType)) {
									if (questions.get(currentIndex).matrices.questions.get(questionIndex).localOptionAnswered == null
											|| !questions.get(currentIndex).matrices.questions.get(questionIndex).localOptionAnswered[focusedPosition]) {
										if (matrixAnswers != null && matrixAnswers.get(questions.get(currentIndex).matrices.questions.get(questionIndex).id) != null) {
											matrixAnswers.get(questions.get(currentIndex).matrices.questions.get(questionIndex).id).clear();
										}
										selectMatrixRadio(position);
									}
								} else {
									initRadioStates();
									radioStates.put(String.valueOf(focusedPosition), true);
									selectedPosition = focusedPosition;
									if (!selectedOptionId.equals(questions.get(currentIndex).options.get(focusedPosition).id))
										textAnswer = "";
									selectedOptionId = questions.get(currentIndex).options.get(focusedPosition).id;
									notifyDataSetChanged();
								}
							}
						}
						// Returning false lets the EditText go on to take focus and open the
						// keyboard.
						return false;
					}
				});
				holder.editText.addTextChangedListener(new AnswerTextWatcher(this, holder, questionIndex));
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ItemViewHolder) view.getTag();
				holder.editText.setTag(position);
			}
			final RadioButton radioButton = (RadioButton) view.findViewById(R.id.rb);
			boolean radioChecked = false;
			if ("MATRIX_RADIO".equals(questionType)) {
				radioButton.setText(questions.get(currentIndex).matrices.options.get(position).option);
				// A matrix option shows as checked only once the row has been answered locally.
				radioChecked = questions.get(currentIndex).matrices.questions.get(questionIndex).localAnswered ? questions
						.get(currentIndex).matrices.questions.get(questionIndex).localOptionAnswered[position] : false;
				holder.radioButton = radioButton;
			} else {
				radioButton.setText(questions.get(currentIndex).options.get(position).option);
				if (questions.get(currentIndex).options.get(position).imgUrl != null) {
					holder.imageView.setVisibility(View.VISIBLE);
					BitmapUtils bitmapUtils = new BitmapUtils(context);
					bitmapUtils.configDefaultLoadFailedImage(R.drawable.failed);
					bitmapUtils.configDefaultBitmapMaxSize(imageMaxWidth, imageMaxHeight);
					bitmapUtils.display(holder.imageView, questions.get(currentIndex).options.get(position).imgUrl);
					String finalHrefs[] = collectImageUrls();
					// The question image, when present, is index 0; only options with an image follow.
					int i = questions.get(currentIndex).imgUrl != null ? 1 : 0;
					for (int k = 0; k < position; k++) {
						if (questions.get(currentIndex).options.get(k).imgUrl != null) {
							i++;
						}
					}
					holder.imageView.setOnClickListener(new ZoomClickListener(holder.imageView, finalHrefs, i));
				} else {
					holder.imageView.setVisibility(View.GONE);
				}
				holder.radioButton = radioButton;
				holder.radioButton.setText(questions.get(currentIndex).options.get(position).option);
				// A missing or false entry means unchecked, and the false is written back so the
				// map holds an entry for every position shown.
				radioChecked = radioStates.get(String.valueOf(position)) == null || !radioStates.get(String.valueOf(position)) ? false : true;
				if (!radioChecked) {
					radioStates.put(String.valueOf(position), radioChecked);
				}
			}
			LogUtils.logInfo("---  " + questionIndex);
			holder.radioButton.setChecked(radioChecked);
			// The listener is replaced on every bind because it captures position. initRadioStates
			// clears every state before this position is set, which keeps the choice to one
			// option; switching options empties textAnswer so the old option's text is not sent.
			holder.radioButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					initRadioStates();
					radioStates.put(String.valueOf(position), radioButton.isChecked());
					selectedPosition = position;
					holder.editText.clearFocus();
					if ("MATRIX_RADIO".equals(questionType)) {
						selectMatrixRadio(position);
					} else {
						LogUtils.logInfo("options----> " + questions.get(currentIndex).options.get(position).id);
						if (!selectedOptionId.equals(questions.get(currentIndex).options.get(position).id)) {
							textAnswer = "";
							selectedOptionId = questions.get(currentIndex).options.get(position).id;
							notifyDataSetChanged();
						}
					}
				}
			});
			// The last option of a matrix row uses a different background drawable from the rows
			// above it.
			if ("MATRIX_RADIO".equals(questionType)) {
				if (position == questions.get(currentIndex).matrices.options.size() - 1) {
					holder.radioLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.matric_question_options));
				} else {
					holder.radioLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.matric_question_option_solid));
				}
				// A matrix blank shows the text stored under (row id, option id), or the option
				// prompt as a hint. If the row has no map yet, the lookup throws
				// NullPointerException and the catch shows the hint.
				if ("YES".equals(questions.get(currentIndex).matrices.options.get(position).isBlank)) {
					if (matrixAnswers != null) {
						try {
							String text = matrixAnswers.get(questions.get(currentIndex).matrices.questions.get(questionIndex).id)
									.get(questions.get(currentIndex).matrices.options.get(position).id);
							LogUtils.logInfo("text--> " + text);
							if (TextUtils.isEmpty(text)) {
								holder.editText.setText("");
								holder.editText.setHint(questions.get(currentIndex).matrices.options.get(position).prompt);
								holder.editText.setHintTextColor(getResources().getColor(R.color.light_textcolor));
							} else
								holder.editText.setText(text);
						} catch (Exception e) {
							holder.editText.setText("");
							holder.editText.setHint(questions.get(currentIndex).matrices.options.get(position).prompt);
							holder.editText.setHintTextColor(getResources().getColor(R.color.light_textcolor));
						}
					}
					holder.editText.setVisibility(View.VISIBLE);
				} else
					holder.editText.setVisibility(View.GONE);
			} else {
				// A plain radio question has one shared textAnswer; it appears in each blank
				// option's field, and only the selected option's text is validated and sent.
				if ("YES".equals(questions.get(currentIndex).options.get(position).isBlank)) {
					holder.editText.setText(textAnswer);
					holder.editText.setVisibility(View.VISIBLE);
				} else
					holder.editText.setVisibility(View.GONE);
			}
			// Focus is dropped from every recycled field and given back only to the last-tapped
			// blank.
			holder.editText.clearFocus();
			if (focusedPosition != -1 && focusedPosition == position) {
				holder.editText.requestFocus();
				holder.editText.setSelection(holder.editText.getText().toString().length());
			}
			return view;
		}

		/**
		 * Marks one option in a matrix row. For example, with 4 options and position 2, the row
		 * gets [false, false, true, false] and matrixAnswerIds[row id] = {id of option 2}. If a
		 * different option had been chosen before, the row's stored blank texts are cleared.
		 */
		private void selectMatrixRadio(final int position) {
			boolean[] selected = new boolean[questions.get(currentIndex).matrices.options.size()];
			for (int i = 0; i < selected.length; i++)
				selected[i] = false;
			selected[position] = true;
			if (questions.get(currentIndex).matrices.questions.get(questionIndex).localOptionAnswered != null
					&& !questions.get(currentIndex).matrices.questions.get(questionIndex).localOptionAnswered[position]) {
				if (matrixAnswers.get(questions.get(currentIndex).matrices.questions.get(questionIndex).id) != null) {
					matrixAnswers.get(questions.get(currentIndex).matrices.questions.get(questionIndex).id).clear();
				}
			}
			questions.get(currentIndex).matrices.questions.get(questionIndex).localAnswered = true;
			questions.get(currentIndex).matrices.questions.get(questionIndex).localOptionAnswered = selected;
			matrixAnswerIds.remove(questions.get(currentIndex).matrices.questions.get(questionIndex).id);
			matrixAnswerIds.put(questions.get(currentIndex).matrices.questions.get(questionIndex).id,
					new String[] { questions.get(currentIndex).matrices.options.get(position).id });
			notifyDataSetChanged();
		}

	}

	/**
	 * Lists the sub-questions of a matrix question, one row each. Every row hosts a
	 * ListViewToScrollView whose option adapter is created again on each bind with the row
	 * position, so the adapter's init logic runs again each time the row is drawn.
	 */
	class MatrixAdapter extends BaseAdapter {
		@Override
		public Object getItem(int position) {
			return getMatrixQuestion(position);
		}

		@Override
		public int getCount() {
			int count = 0;
			try {
				// A null matrices object throws here and is caught, giving 0 rows.
				count = questions.get(currentIndex).matrices.questions == null ? 0 : questions.get(currentIndex).matrices.questions.size();
			} catch (Exception e) {
			}
			return count;
		}

		public MatricesQuestion getMatrixQuestion(int position) {
			return questions.get(currentIndex).matrices.questions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ItemViewHolder holder;
			if (convertView == null) {
				view = View.inflate(QuestionNumberActivity.this, R.layout.item_matric_question, null);
				holder = new ItemViewHolder();
				holder.optionList = (ListViewToScrollView) view.findViewById(R.id.list);
				holder.titleText = (TextView) view.findViewById(R.id.tv_matric_title);
				holder.bottomLayout = view.findViewById(R.id.bottom_layout);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ItemViewHolder) view.getTag();
			}
			MatricesQuestion matricesQuestion = getMatrixQuestion(position);
			holder.titleText.setText(matricesQuestion.question);
			if ("MATRIX_RADIO".equals(questionType))
				holder.optionList.setAdapter(new RadioAdapter(QuestionNumberActivity.this, position));
			else if ("MATRIX_CHECKBOX".equals(questionType))
				holder.optionList.setAdapter(new CheckboxAdapter(QuestionNumberActivity.this, position));
			// The bottom layout is shown only under the last row.
			if (position == getCount() - 1)
				holder.bottomLayout.setVisibility(View.VISIBLE);
			else
				holder.bottomLayout.setVisibility(View.GONE);
			return view;
		}
	}

	/**
	 * Draws checkbox options for a plain CHECKBOX question (through checkedStates and
	 * checkboxAnswers) or for one MATRIX_CHECKBOX row (through the row's localOptionAnswered,
	 * matrixAnswerIds and matrixAnswers).
	 */
	class CheckboxAdapter extends BaseAdapter {
		private ItemViewHolder holder;
		private Context context;
		private int focusedPosition = -1, questionIndex;

		public CheckboxAdapter(Context context) {
			this.context = context;
			initCheckedStates();
		}

		public CheckboxAdapter(Context context, int questionIndex) {
			this.context = context;
			this.questionIndex = questionIndex;
			initCheckedStates();
		}

		/**
		 * Its body runs only while checkedStates is null. In practice that is once per question,
		 * because submitAnswer nulls the map after each accepted answer, and any adapter created
		 * later reuses the same map.
		 */
		private void initCheckedStates() {
			if (checkedStates == null) {
				checkedStates = new HashMap<Integer, Boolean>();
				if ("MATRIX_CHECKBOX".equals(questionType)) {
					boolean[] selected = new boolean[questions.get(currentIndex).matrices.options.size()];
					// Starts at -1 so the defaults are written to the row only if at least one
					// option is marked default.
					int count = -1;
					for (int i = 0; i < questions.get(currentIndex).matrices.options.size(); i++) {
						if ("YES".equals(questions.get(currentIndex).matrices.options.get(i).isDefault)) {
							selected[i] = true;
							count++;
						}
					}
					if (count != -1) {
						questions.get(currentIndex).matrices.questions.get(questionIndex).localOptionAnswered = selected;
					}
				} else {
					for (int i = 0; i < questions.get(currentIndex).options.size(); i++) {
						if ("YES".equals(questions.get(currentIndex).options.get(i).isDefault)) {
							getCheckedStates().put(i, true);
							// Consuming the default mark keeps a later rebuild from checking the
							// option again.
							questions.get(currentIndex).options.get(i).isDefault = "NO";
							if (checkboxAnswers == null)
								checkboxAnswers = new HashMap<String, String>();
							checkboxAnswers.put(questions.get(currentIndex).options.get(questionIndex).id, null);
						} else {
							getCheckedStates().put(i, false);
						}
					}
				}
			}
		}

		@Override
		public int getCount() {
			int size = 0;
			try {
				size = "MATRIX_CHECKBOX".equals(questionType) ? questions.get(currentIndex).matrices.options.size()
						: questions.get(currentIndex).options.size();
			} catch (Exception e) {

			}
			return size;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			// Called on every bind; once the shared map exists, the call does nothing.
			initCheckedStates();
			if (convertView == null) {
				view = View.inflate(context, R.layout.item_question_checkbox, null);
				holder = new ItemViewHolder();
				holder.checkBox = (CheckBox) view.findViewById(R.id.cb);
				holder.imageView = (ImageView) view.findViewById(R.id.iv);
				holder.checkboxLayout = (LinearLayout) view.findViewById(R.id.ll_checkbox);
				holder.editText = (EditText) view.findViewById(R.id.et_content);
				holder.editText.setTag(position);
				holder.editText.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							// Tapping a blank checks its option: a matrix option is toggled on
							// only when it is not yet selected, and a plain option is simply set
							// to checked.
							focusedPosition = (Integer) v.getTag();
							if (focusedPosition == -1)
								return false;
							if ("MATRIX_CHECKBOX".equals(questionType)) {
								if (questions.get(currentIndex).matrices.questions.get(questionIndex).localOptionAnswered == null
										|| !questions.get(currentIndex).matrices.questions.get(questionIndex).localOptionAnswered[focusedPosition]) {
									toggleMatrixOption(CheckboxAdapter.this, questionIndex, focusedPosition);
								}
							} else {
								checkedStates.put(focusedPosition, true);
								setCheckedStates((HashMap<Integer, Boolean>) checkedStates);
								notifyDataSetChanged();
							}
						}
						return false;
					}
				});
				holder.editText.addTextChangedListener(new AnswerTextWatcher(this, holder, questionIndex));
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ItemViewHolder) view.getTag();
				holder.editText.setTag(position);
			}
			// Replaced on every bind because it captures position. Unchecking a plain option also
			// drops its blank text from checkboxAnswers, so unchecked text is never sent.
			holder.checkBox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if ("MATRIX_CHECKBOX".equals(questionType)) {
						toggleMatrixOption(CheckboxAdapter.this, questionIndex, position);
					} else {
						if (checkedStates.get(position)) {
							checkedStates.put(position, false);
							setCheckedStates((HashMap<Integer, Boolean>) checkedStates);
							if (checkboxAnswers != null)
								checkboxAnswers.remove(questions.get(currentIndex).options.get(position).id);
						} else {
							checkedStates.put(position, true);
							setCheckedStates((HashMap<Integer, Boolean>) checkedStates);
						}
						notifyDataSetChanged();
					}
				}
			});
			if ("MATRIX_CHECKBOX".equals(questionType)) {
				holder.checkBox.setText(questions.get(currentIndex).matrices.options.get(position).option);
				if (questions.get(currentIndex).matrices.questions.get(questionIndex).localAnswered) {
					holder.checkBox.setChecked(questions.get(currentIndex).matrices.questions.get(questionIndex).localOptionAnswered[position]);
				}
			} else {
				holder.checkBox.setText(questions.get(currentIndex).options.get(position).option);
				if (questions.get(currentIndex).options.get(position).imgUrl != null) {
					holder.imageView.setVisibility(View.VISIBLE);
					BitmapUtils bitmapUtils = new BitmapUtils(context);
					bitmapUtils.configDefaultLoadFailedImage(R.drawable.failed);
					bitmapUtils.configDefaultBitmapMaxSize(imageMaxWidth, imageMaxHeight);
					bitmapUtils.display(holder.imageView, questions.get(currentIndex).options.get(position).imgUrl);
					String finalHrefs[] = collectImageUrls();
					// The question image, when present, is index 0; only options with an image follow.
					int i = questions.get(currentIndex).imgUrl != null ? 1 : 0;
					for (int k = 0; k < position; k++) {
						if (questions.get(currentIndex).options.get(k).imgUrl != null) {
							i++;
						}
					}

					holder.imageView.setOnClickListener(new ZoomClickListener(holder.imageView, finalHrefs, i));
				} else {
					holder.imageView.setVisibility(View.GONE);
				}
				// Unboxes the entry directly, so checkedStates needs an entry for every position;
				// the plain branch of initCheckedStates puts one for each option.
				holder.checkBox.setChecked(getCheckedStates().get(position));
			}
			if ("MATRIX_CHECKBOX".equals(questionType)) {
				if ("YES".equals(questions.get(currentIndex).matrices.options.get(position).isBlank)) {
					if (matrixAnswers != null) {
						try {
							String text = matrixAnswers.get(questions.get(currentIndex).matrices.questions.get(questionIndex).id)
									.get(questions.get(currentIndex).matrices.options.get(position).id);
							LogUtils.logInfo("text--> " + text);
							if (TextUtils.isEmpty(text)) {
								holder.editText.setText("");
								holder.editText.setHint(questions.get(currentIndex).matrices.options.get(position).prompt);
								holder.editText.setHintTextColor(getResources().getColor(R.color.light_textcolor));
							} else {
								// Text stored for an unchecked option is deleted here, which keeps
								// matrixAnswers in step with the checkboxes.
								if (!holder.checkBox.isChecked()) {
									matrixAnswers.get(questions.get(currentIndex).matrices.questions.get(questionIndex).id)
											.remove(questions.get(currentIndex).matrices.options.get(position).id);
									holder.editText.setText("");
									holder.editText.setHint(questions.get(currentIndex).matrices.options.get(position).prompt);
									holder.editText.setHintTextColor(getResources().getColor(R.color.light_textcolor));
								} else
									holder.editText.setText(text);
							}
						} catch (Exception e) {
							holder.editText.setText("");
							holder.editText.setHint(questions.get(currentIndex).matrices.options.get(position).prompt);
							holder.editText.setHintTextColor(getResources().getColor(R.color.light_textcolor));
						}
					}
					holder.editText.setVisibility(View.VISIBLE);
				} else
					holder.editText.setVisibility(View.GONE);
				if (position == questions.get(currentIndex).matrices.options.size() - 1) {
					holder.checkboxLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.matric_question_options));
				} else {
					holder.checkboxLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.matric_question_option_solid));
				}
			} else {
				// A plain blank shows its stored text only while its box is checked.
				if ("YES".equals(questions.get(currentIndex).options.get(position).isBlank)) {
					if (holder.checkBox.isChecked() && checkboxAnswers != null)
						holder.editText.setText(checkboxAnswers.get(questions.get(currentIndex).options.get(position).id));
					else
						holder.editText.setText("");
					holder.editText.setVisibility(View.VISIBLE);
				} else
					holder.editText.setVisibility(View.GONE);
			}
			holder.editText.clearFocus();
			if (focusedPosition != -1 && focusedPosition == position) {
				holder.editText.requestFocus();
				holder.editText.setSelection(holder.editText.getText().toString().length());
			}
			return view;
		}
	}

	/**
	 * Shows a single free-text field for an ESSAY question; each edit overwrites essayText, which
	 * submitAnswer reads.
	 */
	class EssayAdapter extends BaseAdapter {
		private EditText editText;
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
			View view;
			if (convertView == null) {
				view = View.inflate(context, R.layout.item_question_edittext, null);
				editText = (EditText) view.findViewById(R.id.et_answer);
				view.setTag(editText);
			} else {
				view = convertView;
				editText = (EditText) view.getTag();
			}
			// A watcher is added on every bind, and each one writes the same field.
			editText.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				public void afterTextChanged(Editable s) {
					essayText = s.toString();
				}
			});
			return view;
		}

	}

	/**
	 * One holder type serves radio rows, checkbox rows and matrix rows; each layout fills only the
	 * fields it uses.
	 */
	class ItemViewHolder {
		CheckBox checkBox;
		RadioButton radioButton;
		EditText editText;
		ImageView imageView;
		TextView titleText;
		LinearLayout radioLayout, checkboxLayout;
		ListViewToScrollView optionList;
		View bottomLayout;

	}

	/**
	 * Sends text typed into an option's blank to the store for the current question type, finding
	 * the option from the EditText's position tag and the matrix row from questionIndex.
	 */
	class AnswerTextWatcher implements TextWatcher {
		private ItemViewHolder holder;
		private int questionIndex;
		private BaseAdapter adapter;

		public AnswerTextWatcher(BaseAdapter adapter, ItemViewHolder holder, int questionIndex) {
			this.holder = holder;
			this.questionIndex = questionIndex;
			this.adapter = adapter;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// getView calls setText("") while binding rows. Returning here keeps that from storing
			// empty answers or toggling matrix options. An emptied blank only drops its stored text.
			if (s == null || "".equals(s.toString())) {
				int emptyPosition = (Integer) holder.editText.getTag();
				if ("RADIO".equals(questionType))
					textAnswer = "";
				else if ("CHECKBOX".equals(questionType) && checkboxAnswers != null)
					checkboxAnswers.remove(questions.get(currentIndex).options.get(emptyPosition).id);
				else if (("MATRIX_RADIO".equals(questionType) || "MATRIX_CHECKBOX".equals(questionType)) && matrixAnswers != null
						&& matrixAnswers.get(questions.get(currentIndex).matrices.questions.get(questionIndex).id) != null)
					matrixAnswers.get(questions.get(currentIndex).matrices.questions.get(questionIndex).id)
							.remove(questions.get(currentIndex).matrices.options.get(emptyPosition).id);
				return;
			}
			int position = (Integer) holder.editText.getTag();
			// A matrix row's text map is created on its first non-empty input.
			if ("MATRIX_RADIO".equals(questionType)) {
				if (matrixAnswers.get(questions.get(currentIndex).matrices.questions.get(questionIndex).id) != null) {
					matrixAnswers.get(questions.get(currentIndex).matrices.questions.get(questionIndex).id).put(
							questions.get(currentIndex).matrices.options.get(position).id, s.toString());
				} else {
					Map<String, String> temp = new HashMap<String, String>();
					temp.put(questions.get(currentIndex).matrices.options.get(position).id, s.toString());
					matrixAnswers.put(questions.get(currentIndex).matrices.questions.get(questionIndex).id, temp);
				}
			} else if ("MATRIX_CHECKBOX".equals(questionType)) {
				// Typing into the blank of an unchecked matrix checkbox option checks that option
				// first.
				if (questions.get(currentIndex).matrices.questions.get(questionIndex).localOptionAnswered == null
						|| !questions.get(currentIndex).matrices.questions.get(questionIndex).localOptionAnswered[position]) {
					toggleMatrixOption(adapter, questionIndex, position);
				}
				if (matrixAnswers.get(questions.get(currentIndex).matrices.questions.get(questionIndex).id) != null) {
					matrixAnswers.get(questions.get(currentIndex).matrices.questions.get(questionIndex).id).put(
							questions.get(currentIndex).matrices.options.get(position).id, s.toString());
				} else {
					Map<String, String> temp = new HashMap<String, String>();
					temp.put(questions.get(currentIndex).matrices.options.get(position).id, s.toString());
					matrixAnswers.put(questions.get(currentIndex).matrices.questions.get(questionIndex).id, temp);
				}
			} else if ("RADIO".equals(questionType)) {
				// A plain radio question keeps only one text, whichever option it was typed into.
				textAnswer = s.toString();
			} else if ("CHECKBOX".equals(questionType)) {
				if (checkboxAnswers == null) {
					checkboxAnswers = new HashMap<String, String>();
				}
				checkboxAnswers.put(questions.get(currentIndex).options.get(position).id, s.toString());
			}
		}
	}

	/**
	 * Commits the whole questionnaire by posting an empty form to the mode's commit URL, with the
	 * next button locked and relabelled until the reply arrives.
	 */
	private void submitQuestionnaire() {
		nextButton.setEnabled(false);
		nextButton.setText("问卷正在提交，请稍候...");
		String url;
		if (!isOpened) {
			url = "/executors/inquiries/" + inquiryId;
		} else {
			url = "/executors/extentions/commit/questions/";
		}
		HttpRequester request = new HttpRequester();
		String token = getToken();
		Map<String, String> formParams = new HashMap<String, String>();
		postResultData(url, formParams, new DataBackCallback() {
			@Override
			public void onDataBackListener(String jsonString, int statusCode) {
				// Only 200 counts as success here; any other status just restores the button.
				if (statusCode == 200) {
					if (radioStates != null)
						radioStates.clear();
					if (checkedStates != null)
						checkedStates.clear();
					if (!isOpened) {
						((DataApplication) QuestionNumberActivity.this.getApplication()).setSdkLoaded(true);
						Intent intent = new Intent();
						intent.putExtra("status", "FINISHED");
						setResult(1, intent);
					} else {
						// The award stays 0 if the reply has no readable "award" integer.
						int award = 0;
						try {
							JSONObject jsonObject = new JSONObject(jsonString);
							award = jsonObject.getInt("award");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						LogUtils.logInfo(String.valueOf(award));
						// With an empty detail, every ExecutorLabelActivity on ActivityStack is
						// finished, the award is stored as the user's remainingMoney with status
						// "NORMAL", and NoviceTaskActivity is opened with the award.
						if (TextUtils.isEmpty(detail)) {
							ArrayList<Activity> activities = ActivityStack.getInstance().activities;
							for (int i = 0; i < activities.size(); i++) {
								Activity activity = activities.get(i);
								if (activity instanceof ExecutorLabelActivity) {
									((ExecutorLabelActivity) activity).finish((ExecutorLabelActivity) activity);
								}
							}
							Intent intent = new Intent(QuestionNumberActivity.this, NoviceTaskActivity.class);
							intent.putExtra("award", award);
							intent.putExtra("isAnswered", true);
							users.remainingMoney = award;
							users.status = "NORMAL";
							setUsers(users);
							((DataApplication) QuestionNumberActivity.this.getApplication()).setSdkLoaded(true);
							startActivity(intent);
						} else {
							Intent intent = new Intent();
							intent.putExtra("status", "FINISHED");
							intent.putExtra("belongs", "EXT");
							setResult(1, intent);
						}
					}
					finish(QuestionNumberActivity.this);
				}
				// The button is restored for every status, including after the screen has been
				// finished.
				nextButton.setEnabled(true);
				nextButton.setClickable(true);
				nextButton.setText("确定");
			}

		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((DataApplication) QuestionNumberActivity.this.getApplication()).setSdkLoaded(true);
	}

	/**
	 * Posts the answer to the current question. The form always carries "type" plus the fields for
	 * that type, and the URL includes the question id, under the inquiry path in branching mode or
	 * the extension path in opened mode.
	 */
	private void submitAnswer() {
		String url;
		if (!isOpened) {
			url = "/executors/inquiries/" + inquiryId + "/questions/" + questions.get(currentIndex).id;
		} else {
			url = "/executors/extentions/step/questions/" + questions.get(currentIndex).id;
		}
		LogUtils.logDebug("qid-->" + questions.get(currentIndex).id);
		checkedOptionIds = "";
		Map<String, String> formParams = new HashMap<String, String>();
		formParams.put("type", questionType);
		if ("RADIO".equals(questionType)) {
			LogUtils.logDebug("optionId-->" + selectedOptionId);
			// The key name differs by mode: "optionId" in branching mode, "optionIds" in opened
			// mode.
			if (!isOpened)
				formParams.put("optionId", selectedOptionId);
			else
				formParams.put("optionIds", selectedOptionId);
			if (!TextUtils.isEmpty(textAnswer))
				formParams.put("answer", textAnswer);
		} else if ("CHECKBOX".equals(questionType)) {
			// Adds the id of each checked position to checkedOptionIds, which is reset to empty
			// above.
			Iterator<Integer> it = checkedStates.keySet().iterator();
			while (it.hasNext()) {
				Integer key = it.next();
				if (checkedStates.get(key)) {
					LogUtils.logDebug(questions.get(currentIndex).options.get(key).id);
					checkedOptionIds += questions.get(currentIndex).options.get(key).id;
				}
			}
			formParams.put("optionIds", checkedOptionIds);
			// Gson writes the map as a JSON object from option id to text.
			if (checkboxAnswers != null && checkboxAnswers.size() > 0)
				formParams.put("checkboxAnswer", new Gson().toJson(checkboxAnswers));
		} else if ("ESSAY".equals(questionType)) {
			// The essay must be non-empty and contain no backslash, double quote or single quote;
			// either failure returns before posting, with the button re-enabled.
			if ("".equals(essayText) || essayText == null) {
				ToastUtils.showMessage(QuestionNumberActivity.this, "请填写答案");
				nextButton.setClickable(true);
				return;
			}
			if (essayText.contains("\\") || essayText.contains("\"") || essayText.contains("'")) {
				ToastUtils.showMessage(QuestionNumberActivity.this, "答案中不能包含\" ' \\ 符号");
				nextButton.setClickable(true);
				return;
			}
			formParams.put("answer", essayText);
		} else if ("MATRIX_RADIO".equals(questionType) || "MATRIX_CHECKBOX".equals(questionType)) {
			// Each map is sent only when it has entries; Gson writes matrixAnswerIds as an object
			// of arrays, for example {"row1":["opt2"]}.
			Gson gson = new Gson();
			if (matrixAnswerIds.size() > 0) {
				formParams.put("matrixOptionIds", gson.toJson(matrixAnswerIds));
				LogUtils.logInfo(gson.toJson(matrixAnswerIds));
			}
			if (matrixAnswers.size() > 0) {
				formParams.put("matrixAnswer", gson.toJson(matrixAnswers));
				LogUtils.logInfo(gson.toJson(matrixAnswers));
			}
		}
		postResultData(url, formParams, new DataBackCallback() {
			@Override
			public void onDataBackListener(String jsonString, int statusCode) {
				// 204 means the answer was accepted. The last question in the list commits the
				// questionnaire; any other question clears every per-question store, marks the
				// question (and for radio, the option at selectedPosition) answered, and shows the
				// next one.
				if (statusCode == 204) {
					if (currentIndex == questions.size() - 1) {
						submitQuestionnaire();
					} else {
						if (radioStates != null)
							radioStates.clear();
						if (checkedStates != null) {
							checkedStates.clear();
							// Set to null, not just cleared, so the next CheckboxAdapter runs
							// initCheckedStates again and applies that question's defaults.
							checkedStates = null;
						}
						if (!essayText.equals(""))
							essayText = "";
						if (matrixAnswers != null)
							matrixAnswers.clear();
						if (matrixAnswerIds != null)
							matrixAnswerIds.clear();
						if (checkboxAnswers != null)
							checkboxAnswers.clear();
						textAnswer = "";
						questions.get(currentIndex).answered = true;
						if (questions.get(currentIndex).type.equals("RADIO")) {
							questions.get(currentIndex).options.get(selectedPosition).answered = true;
						}
						status = "INPROGRESS";
						// Opened mode moves on by list position; branching mode leaves
						// currentIndex alone, and showCurrentQuestion follows the answered
						// question's nextQid link instead.
						if (isOpened)
							currentIndex++;
						showCurrentQuestion();
					}
				}
				// On 204 the button stays blocked until showCurrentQuestion or the commit callback
				// releases it.
				if (statusCode != 204)
					nextButton.setClickable(true);
			}
		});
	}

	/**
	 * Toggles one option of a matrix checkbox row and rebuilds that row's entry in matrixAnswerIds
	 * from the result. Turning an option off also deletes its blank text. A row with no selection
	 * array gets a new one with only this option set.
	 */
	private void toggleMatrixOption(BaseAdapter adapter, int questionIndex, final int position) {
		matrixAnswerIds.remove(questions.get(currentIndex).matrices.questions.get(questionIndex).id);
		if (questions.get(currentIndex).matrices.questions.get(questionIndex).localOptionAnswered != null) {
			if (questions.get(currentIndex).matrices.questions.get(questionIndex).localOptionAnswered[position]) {
				if (matrixAnswers.get(questions.get(currentIndex).matrices.questions.get(questionIndex).id) != null) {
					matrixAnswers.get(questions.get(currentIndex).matrices.questions.get(questionIndex).id)
							.remove(questions.get(currentIndex).matrices.options.get(position).id);
				}
			}
			questions.get(currentIndex).matrices.questions.get(questionIndex).localOptionAnswered[position] = !questions.get(currentIndex).matrices.questions
					.get(questionIndex).localOptionAnswered[position];
		} else {
			boolean[] selected = new boolean[questions.get(currentIndex).matrices.options.size()];
			for (int i = 0; i < selected.length; i++)
				selected[i] = false;
			selected[position] = true;
			questions.get(currentIndex).matrices.questions.get(questionIndex).localOptionAnswered = selected;
		}
		// If no option is left selected, the row counts as unanswered and all its texts are
		// dropped. Otherwise the ids are listed in option order: with options [a, b, c] and flags
		// [true, false, true], the row maps to {a, c}.
		int count = 0;
		for (int i = 0; i < questions.get(currentIndex).matrices.questions.get(questionIndex).localOptionAnswered.length; i++) {
			if (questions.get(currentIndex).matrices.questions.get(questionIndex).localOptionAnswered[i]) {
				count++;
			}
		}
		if (count == 0) {
			questions.get(currentIndex).matrices.questions.get(questionIndex).localAnswered = false;
			if (matrixAnswers.get(questions.get(currentIndex).matrices.questions.get(questionIndex).id) != null) {
				matrixAnswers.remove(questions.get(currentIndex).matrices.questions.get(questionIndex).id);
			}
		} else {
			questions.get(currentIndex).matrices.questions.get(questionIndex).localAnswered = true;
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < questions.get(currentIndex).matrices.options.size(); i++) {
				if (questions.get(currentIndex).matrices.questions.get(questionIndex).localOptionAnswered[i]) {
					list.add(questions.get(currentIndex).matrices.options.get(i).id);
				}
			}
			String[] answerId = new String[list.size()];
			for (int i = 0; i < list.size(); i++)
				answerId[i] = list.get(i);
			matrixAnswerIds.put(questions.get(currentIndex).matrices.questions.get(questionIndex).id, answerId);
		}
		// Redraws the row's option list so the checkboxes and blanks show the new state.
		adapter.notifyDataSetChanged();
	}

	/**
	 * The cast holds because this class only ever creates checkedStates as a HashMap.
	 */
	private HashMap<Integer, Boolean> getCheckedStates() {
		return (HashMap<Integer, Boolean>) checkedStates;
	}

	private void setCheckedStates(HashMap<Integer, Boolean> checkedStates) {
		this.checkedStates = checkedStates;
	}

}
