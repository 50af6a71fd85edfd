/*
 * Read-only view of a published question that has entered cancellation. It renders the serialized
 * APAnswers from the intent once and makes no network calls. Result code 5 is set before
 * rendering, so the caller receives it however the screen is left, and the status chooses the
 * cancel badge and notice text.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.entity.APAnswers;
import cn.tm.taskmall.view.ListViewToScrollView;
import cn.tm.taskmall.view.MyGridView;
import cn.tm.taskmall.view.adapter.AddDescAdapter;
import cn.tm.taskmall.view.adapter.OnLineSetpsAdapter;

public class PAnswersCanceledActivity extends BaseMenuDetailActivity {

	private TextView questionTitleView;
	private ListViewToScrollView addDescList;
	private TextView awardView;
	private TextView answerCountView;
	private TextView descView,completeFinishedView;
	private MyGridView answerGrid;
	private OnLineSetpsAdapter stepsAdapter;
	private APAnswers answers;
	private AddDescAdapter addDescAdapter;
	private View addDescLine;
	private LinearLayout cancelLayout;
	private TextView cancelTextView;
	private ImageView cancelImageView;

	@Override
	public View createContentView() {
		View view = View.inflate(this, R.layout.activity_pcanceled, null);
		questionTitleView = (TextView) view.findViewById(R.id.tv_questiontitle);
		addDescList = (ListViewToScrollView) view.findViewById(R.id.lv_add_desc);
		awardView = (TextView) view.findViewById(R.id.tv_award);
		answerCountView = (TextView) view.findViewById(R.id.tv_complete);
		completeFinishedView = (TextView) view.findViewById(R.id.tv_complete_finished);
		descView = (TextView) view.findViewById(R.id.tv_desc);
		answerGrid = (MyGridView) view.findViewById(R.id.gv);
		addDescLine = view.findViewById(R.id.canceled_add_desc_line);
		// The generic additions divider is always hidden here; canceled_add_desc_line is toggled
		// instead, depending on whether additions exist.
		View addDescEntry = view.findViewById(R.id.add_desc_line);
		addDescEntry.setVisibility(View.GONE);
		cancelLayout = (LinearLayout) view.findViewById(R.id.ll_cancel);
		cancelTextView = (TextView) view.findViewById(R.id.tv_cancel);
		cancelImageView = (ImageView) view.findViewById(R.id.iv_cancel);
		return view;
	}

	@Override
	public void onViewsReady() {
		Intent intent = getIntent();

		answers = (APAnswers) intent.getSerializableExtra("APAnswers");
		setResult(5);
		updateViews();
	}
	
	private void updateViews() {
		titleView.setText(getResources().getString(R.string.answers));
		completeFinishedView.setVisibility(View.GONE);
		String title;
		int length;
		// The bracketed type prefix is colored; its length is the type name plus two brackets. For
		// example, "IT" and "Q" give "[IT]Q" with the first 4 characters colored, and a null type
		// gives "[]" with 2.
		if (answers.typeName == null) {
			length = 2;
			title = "[]"+answers.title;
		}else {
			length = answers.typeName.length() + 2;
			title = "["+answers.typeName+"]"+answers.title;
		}
		questionTitleView.setText(setTextColor(title, 0, length, getResources().getColor(R.color.nodataTip)));
		// The award is multiplied by 0.01 and formatted to two places; coloring runs from just
		// after the full-width colon to the end, 元 included.
		String award = "报酬："+DecimalMath.format2(DecimalMath.multiply2(answers.award, 0.01))+"元";
		awardView.setText(setTextColor(award, award.indexOf("：")+1, award.length(), getResources().getColor(R.color.personal_money)));
		descView.setText(answers.description);
		// Without pictures the grid is left empty; the adapter is built once.
		if (answers.pics != null) {
			if (stepsAdapter == null) {
				stepsAdapter = new OnLineSetpsAdapter(this, answers.pics, "OK");
				answerGrid.setAdapter(stepsAdapter);
			}else {
				stepsAdapter.notifyDataSetChanged();
			}
		}
		answerCountView.setTextColor(getResources().getColor(R.color.dark_textcolor));
		answerCountView.setText("已参与人数："+answers.answerNum+"人");
		// The additions adapter is created on the first call only if additions exist; later calls
		// swap its list and refresh it.
		if (addDescAdapter == null) {
			if (answers.additions != null) {
				addDescLine.setVisibility(View.VISIBLE);
				addDescAdapter = new AddDescAdapter(this,answers.additions);
				addDescList.setAdapter(addDescAdapter);
			}else {
				addDescLine.setVisibility(View.GONE);
			}
		}else {
			addDescAdapter.setAdditions(answers.additions);
			addDescAdapter.notifyDataSetChanged();
		}


		// Text shows by default; a status outside the three handled ones leaves the image and text
		// as the layout defines them.
		cancelTextView.setVisibility(View.VISIBLE);
		if ("UNCANCELED".equals(answers.status)) {
			cancelImageView.setImageDrawable(getResources().getDrawable(R.drawable.cancel_nocheck));
			cancelTextView.setVisibility(View.GONE);
		}else if ("CANCELING".equals(answers.status)) {
			cancelImageView.setImageDrawable(getResources().getDrawable(R.drawable.cancel_check_deatil));
			cancelTextView.setText("该问题已申请撤销，\n请耐心等待客服审核");
		}else if ("CANCELED".equals(answers.status)) {
			cancelImageView.setImageDrawable(getResources().getDrawable(R.drawable.canceled_deatil));
			cancelTextView.setText("退回90%报酬，留取10%均\n分给前十位回答问题的用户");
		}
	
		
	}
}
