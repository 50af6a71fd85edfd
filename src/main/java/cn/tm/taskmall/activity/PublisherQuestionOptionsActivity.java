/*
 * Edits one survey answer option made of text, an image, or both, and returns it to the caller
 * with result code 1 under "data" and "imgUrl". Tapping the upload area opens a two-choice sheet
 * for camera or album. Camera results (request 7) upload a fixed temporary file, and album results
 * (request 8) upload the selected paths one after another, starting from the shared pathIndex.
 * Each upload first fetches a token through getImageToken and then calls upload. A non-empty
 * returned link replaces imgUrl, so after a multi-image chain finishes, the last uploaded link is
 * the one saved.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.entity.Images;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.view.SVProgressHUD;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.BitmapUtils;

import java.io.File;

/**
 * 问卷选项
 */
public class PublisherQuestionOptionsActivity extends BaseActivity{
	
	private TextView titleView;
	private RelativeLayout menuButton, rightButton;   // 菜单按钮,保存按钮
	private EditText optionEdit;                    // 选项输入框
	private ImageView imageView;                  //上传图片显示视图
	private LinearLayout uploadLayout;         //上传图片视图  
	/**
	 * Holds either the link passed in by the caller or the link of the latest successful upload; a
	 * non-null value lets the option be saved without text.
	 */
	private String imgUrl;				   //上传图片的返回地址
	private Images images;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		initData();
	}
	
	/**
	 * 功能:初始化UI
	 */
	private void initViews(){
		setContentView(R.layout.publisher_questionoption);
		titleView=(TextView)findViewById(R.id.tv_title);
		menuButton = (RelativeLayout) findViewById(R.id.btn_menu);
		rightButton = (RelativeLayout) findViewById(R.id.btn_right);
		mRight = (TextView) findViewById(R.id.tv_search);
		optionEdit=(EditText)findViewById(R.id.et_options);
		imageView = (ImageView) findViewById(R.id.iv);
		uploadLayout = (LinearLayout) findViewById(R.id.ll_upload);
	    if(mSVProgressHUD == null){
			  mSVProgressHUD = new SVProgressHUD(this);
	    }
	}
	
	/**
	 * 功能: 初始化资源数据
	 */
	private void initData(){
		rightButton.setVisibility(View.VISIBLE);
		mRight.setText("保存");
		mRight.setBackgroundDrawable(null);
		titleView.setText("问卷选项");
		
		Intent intent = getIntent();
		// Both extras are optional; when the caller supplies them, the option opens pre-filled for
		// editing.
		String textData = intent.getStringExtra("text");
		imgUrl  = intent.getStringExtra("imgUrl");
		if(textData != null){
			optionEdit.setText(textData); 
			optionEdit.setSelection(textData.length());
		}
			
		if(imgUrl != null){
			imageView.setBackgroundDrawable(null);
			BitmapUtils xu = new BitmapUtils(this);
			xu.display(imageView, imgUrl);
		}
		
		menuButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish(PublisherQuestionOptionsActivity.this);
			}
		});
		
		//保存返回数据
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rightButton.setClickable(false);
				Intent intent = new Intent();
				String data = optionEdit.getText().toString().trim();
				if(!data.equals("")){    // 文本编辑框内有内容
					
					// Backslashes and both kinds of quote are refused before saving, and the
					// button is made clickable again so the user can correct the text.
					if(data.contains("\\") || data.contains("\"") || data.contains("'")){
						ToastUtils.showMessage(PublisherQuestionOptionsActivity.this,"内容中不能包含\" ' \\ 符号");
						rightButton.setClickable(true);
						return;
					}
					
					intent.putExtra("data", data);
					if(imgUrl != null){
						intent.putExtra("imgUrl",imgUrl);
					}
					setResult(1, intent);
				}else{   //文本编辑框没有内容
					if(imgUrl != null){
						intent.putExtra("imgUrl",imgUrl);
						// An image-only option still sends a single space as "data", so the result
						// always contains a "data" extra.
						intent.putExtra("data", " ");
						setResult(1, intent);
					}else{
						ToastUtils.showMessage(PublisherQuestionOptionsActivity.this, "请任意填写一项");
						rightButton.setClickable(true);
						return;
					}
				}
				finish(PublisherQuestionOptionsActivity.this);
			}
		});
		
		uploadLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				   //上传图片
				    setTheme(R.style.ActionSheetStyleIOS7);
				    // The trailing 1 is passed into showActionSheet together with the two labels,
				    // camera first and album second.
				    showActionSheet(new String[] { "拍照","从相册选取"},1);
			}
		});
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
		//多图选择
			if(requestCode == 8){
				LogUtils.logDebug("requestCode----->"+requestCode);
				
				if(intent != null
						&& resultCode == RESULT_OK){
					
				    mUploadImgPath = intent.getStringArrayListExtra("select_result");
				    if(mUploadImgPath != null
				    		&& mUploadImgPath.size()>0){
				    	// Only the path at the current pathIndex is uploaded here; each successful
				    	// upload callback advances the index and starts the next one.
				    	uploadImage(mUploadImgPath.get(pathIndex));
				    }
				  }
			}else if(requestCode == 7){    //拍照
				if (hasSdcard()) {
					LogUtils.logDebug("拍照");
					// The same fixed file name under external storage is read on every camera
					// return, and uploading only starts if that file exists.
					tempFile = new File(Environment
							.getExternalStorageDirectory(),
							"temp_photo.png");
					 if (tempFile.exists()) {
						 uploadImage(tempFile.getPath());
					}
			
				} else {
					ToastUtils.showMessage(PublisherQuestionOptionsActivity.this,
							"未找到存储卡，无法存储照片！");
				}
			}else if(requestCode == 9){
				LogUtils.logDebug("结果");
			}
			super.onActivityResult(requestCode, resultCode, intent);
	}
	
	
	/**
	 * 功能:图片上传服务器
	 * @param uri  本地uri 
	 */
	private void uploadImage(final String uri){
		if(mSVProgressHUD != null){
			if(!mSVProgressHUD.isShowing()){
				mSVProgressHUD.showWithStatus("正在上传图片...");
			}
		}
		
		try{
		BitmapUtils bitmapUtils = new BitmapUtils(PublisherQuestionOptionsActivity.this);
		LogUtils.logDebug("本地地址--->  "+uri);
		imageView.setBackgroundDrawable(null);
		bitmapUtils.display(imageView, uri);
		
			// The local image is shown before the network step; any reply other than 200 only
			// hides the progress indicator and leaves that preview in place.
			getImageToken(null, new DataBackCallback() {

				@Override
				public void onDataBackListener(String ret_data, int status_ret_code) {
					 if(status_ret_code == 200){
						 handleImageToken(ret_data,uri);
					 }else{
						 mSVProgressHUD.dismiss();
					 }
				}
			});
			
		}catch(Exception e){
			  // The temporary camera file is deleted only when an exception is thrown while
			  // preparing the upload.
			  if(tempFile != null){
				  if(tempFile.exists()){
						tempFile.delete();
				   }
			  }
		}
		
	}
	
	/**
	 * 功能: 处理图片token
	 */
	protected void handleImageToken(String ret_data,final String uri) {
		Gson gson = new Gson();
		try {
			images = gson.fromJson(ret_data, Images.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		// If parsing fails, the exception is only printed, and images keeps its earlier value or
		// null when passed to upload.
		upload(images, uri,".jpg", new DataBackCallback() {
			
			@Override
			public void onDataBackListener(String ret_data, int status_ret_code) {
				if(!ret_data.equals("")){
					 LogUtils.logDebug("上传图片链接-->  "+ret_data);
					 imgUrl = ret_data;
					 // Success keeps advancing through the selected paths: with three paths,
					 // indices 0 and 1 each trigger the next upload, and index 2 shows the success
					 // toast.
					 if(pathIndex < mUploadImgPath.size()-1){
						  pathIndex++;
						  uploadImage(mUploadImgPath.get(pathIndex));
					  }else{
						  ToastUtils.showMessage(PublisherQuestionOptionsActivity.this, "图片上传成功");
						  if(mSVProgressHUD != null){
							  if(mSVProgressHUD.isShowing()){
								  mSVProgressHUD.dismiss();
							  }
						  }
					  }
				}else{
					 ToastUtils.showMessage(PublisherQuestionOptionsActivity.this, "图片上传失败");
					// On failure the preview is put back to the default upload placeholder and the
					// displayed bitmap is cleared, but imgUrl keeps its earlier value.
					imageView
							.setBackgroundDrawable(getResources()
									.getDrawable(
											R.drawable.upload_default));
					imageView.setImageDrawable(null);
					if(mSVProgressHUD.isShowing()){
						mSVProgressHUD.dismiss();
					}
				}
			}
		});
	}
	
}
