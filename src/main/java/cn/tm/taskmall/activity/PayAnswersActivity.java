/*
 * Shows a read-only confirmation of a paid question passed in as an APAnswers extra, and hands
 * payment to DialogActivity. onCreate inflates the views, fills them from the intent, and then
 * binds clicks. onResume reloads the user record, whose remainingMoney decides whether the dialog
 * opens in top-up or pay mode. When DialogActivity returns result 3 with status PAID, the award is
 * subtracted from the stored balance and the release button is locked. ImageAdapter shows the
 * picture URLs in a grid and opens ZoomActivity at the tapped position.
 */
package cn.tm.taskmall.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.entity.APAnswers;
import cn.tm.taskmall.view.MyGridView;

import com.lidroid.xutils.BitmapUtils;

public class PayAnswersActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView titleView;
	private RelativeLayout menuButton;
	private TextView taskTitleView;
	private TextView typeView;
	private TextView descView;
	private TextView anonymousView;
	private TextView awardView;

	private MyGridView imageGrid;
	private Button releaseButton;
	private ImageAdapter imageAdapter;

	private String askingId;

	private APAnswers answers;
	private LinearLayout imageLayout;
	private LinearLayout descLayout;
	private View descLine;
	private View imageLine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Order matters: initData looks up releaseButton, which bindListeners then uses.
		initViews();

		initData();

		bindListeners();
	}

	private void initViews() {
		setContentView(R.layout.activity_payanswers);

		titleView = (TextView) findViewById(R.id.tv_title);
		menuButton = (RelativeLayout) findViewById(R.id.btn_menu);

		TextView answersTip = (TextView) findViewById(R.id.tv_title_tip);
		answersTip
				.setText(Html.fromHtml(getResources().getString(
						R.string.pay_answers_question_tip)));

		TextView typeTip = (TextView) findViewById(R.id.tv_type_tip);
		typeTip.setText(Html.fromHtml(getResources().getString(
				R.string.pay_answers_type_tip)));
		
		TextView imgTip = (TextView) findViewById(R.id.tv_img_tip);
		imgTip.setText(Html.fromHtml(getResources().getString(
				R.string.pay_answers_img_tip)));
		
		imageGrid = (MyGridView) findViewById(R.id.gv);
		awardView = (TextView) findViewById(R.id.tv_award);

		taskTitleView = (TextView) findViewById(R.id.tv_task_title);
		typeView = (TextView) findViewById(R.id.tv_type);
		descView = (TextView) findViewById(R.id.tv_desc);
		anonymousView = (TextView) findViewById(R.id.tv_isanonymous);

		descLayout = (LinearLayout) findViewById(R.id.ll_desc);
		imageLayout = (LinearLayout) findViewById(R.id.ll_img);

		descLine = findViewById(R.id.descLine);
		imageLine = findViewById(R.id.imgLine);
	}

	private void initData() {
		titleView.setText("发布确认");

		Intent extras = getIntent();
		// A missing extra is replaced below by an empty APAnswers, so the later field reads never
		// dereference null.
		answers = (APAnswers) extras.getSerializableExtra("APAnswers");

		askingId = extras.getStringExtra("askingId");

		if (answers == null) {
			answers = new APAnswers();
		}

		// 图片赋值
		if (answers.pics == null) {
			// Without pictures, the image section and its divider are hidden and no adapter is
			// created.
			imageLayout.setVisibility(View.GONE);
			imageLine.setVisibility(View.GONE);

		} else {
			imageLayout.setVisibility(View.VISIBLE);
			imageLine.setVisibility(View.VISIBLE);

			imageAdapter = new ImageAdapter(this, answers.pics);
			imageGrid.setAdapter(imageAdapter);
		}

		// 赋值实体类

		this.taskTitleView.setText(answers.title);
		this.typeView.setText(answers.typeName);

		// The description row and its divider appear only when a description exists.
		if (answers.description != null) {
			descLine.setVisibility(View.VISIBLE);
			descLayout.setVisibility(View.VISIBLE);

			descView.setText(answers.description);
		} else {
			descLine.setVisibility(View.GONE);
			descLayout.setVisibility(View.GONE);

		}

		// award is multiplied by 0.01 before formatting, so the stored value is a hundredth of the
		// shown amount; 1250 becomes 12.5 before format2.
		awardView.setText(DecimalMath.format2(DecimalMath.multiply2(
				answers.award, 0.01)) + "元");

		// Only the exact string "YES" counts as anonymous; null or any other value shows as not
		// anonymous.
		if ("YES".equals(answers.isAnonymity)) {
			anonymousView.setText("匿名");
		} else {
			anonymousView.setText("未匿名");
		}

		releaseButton = (Button) findViewById(R.id.btn_release);
	}

	private void bindListeners() {
		menuButton.setOnClickListener(this);
		releaseButton.setOnClickListener(this);

		// Explicitly enabled here; each click disables it until the dialog returns.
		releaseButton.setEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume so the balance check in onClick uses the latest saved value.
		users = getUsers(PayAnswersActivity.this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_menu:
			finish(PayAnswersActivity.this);
			break;
		case R.id.btn_release:
			releaseButton.setEnabled(false);

			Intent local = new Intent(this, DialogActivity.class);
			local.putExtra("type", "ASKING");

			local.putExtra("askingId", askingId);

			Bundle bundle = new Bundle();
			bundle.putSerializable("APAnswers", answers);
			local.putExtras(bundle);

			// Compares in the same unit as award: if the balance is below it, the dialog opens in
			// TopUp mode, otherwise in payTask mode.
			if (users.remainingMoney < answers.award) {
				local.putExtra("dialogType", "TopUp");
			} else {
				local.putExtra("dialogType", "payTask");
			}
			// Request code 3 pairs with the check in onActivityResult.
			startActivityForResult(local, 3);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Re-enabled whatever the result, so a cancelled or failed payment can be retried.
		releaseButton.setEnabled(true);

		if (requestCode == 3 && resultCode == 3) {
			if ("PAID".equals(data.getStringExtra("status"))) {
				// Deducts the award from the cached balance and saves it, so the next onResume
				// reads the reduced amount without a fetch.
				users.remainingMoney = DecimalMath.subtract2(
						users.remainingMoney, answers.award);
				setUsers(users);

				releaseButton.setText("已支付");
				releaseButton.setEnabled(false);
			}
		}
	}

	/**
	 * Grid adapter over picture URLs; a null array yields zero cells.
	 */
	class ImageAdapter extends BaseAdapter {
		private BitmapUtils imageLoader;
		private Context context;

		private String[] images;

		public ImageAdapter(Context context, String[] images) {
			this.context = context;
			this.images = images;
		}

		@Override
		public int getCount() {
			return (images == null) ? 0 : images.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ImageView view = null;

			if (convertView == null) {
				convertView = View.inflate(context,
						R.layout.item_online_addimage, null);
				view = (ImageView) convertView.findViewById(R.id.iv);
				convertView.setTag(view);
			} else {
				view = (ImageView) convertView.getTag();
			}

			// A single BitmapUtils is created on first bind and reused for later cells.
			if (imageLoader == null) {
				imageLoader = new BitmapUtils(PayAnswersActivity.this);
			}
			imageLoader.configDefaultLoadFailedImage(R.drawable.failed);
			imageLoader.display(view, images[position]);

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PayAnswersActivity.this,
							ZoomActivity.class);

					Bundle bundle = new Bundle();
					// The whole URL array is passed with the tapped position, so ZoomActivity can
					// page through every picture.
					bundle.putSerializable("uri", images);

					intent.putExtra("position", position);
					intent.putExtras(bundle);

					startActivity(intent);
				}
			});

			return convertView;
		}

	}

}
