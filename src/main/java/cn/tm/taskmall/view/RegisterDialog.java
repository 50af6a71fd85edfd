/*
 * Dialog showing a title, message and icon. Setters store values so that onCreate can apply them
 * after inflating the layout. Long-pressing the icon writes the bundled taskmall_qrcode drawable
 * as a PNG to a fixed path on external storage, registers it with the media gallery and shows a
 * toast with that path.
 */
package cn.tm.taskmall.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RegisterDialog extends BaseDialog {

	private TextView mDesc;
	private TextView mEnter;
	private String mContentText;
	private ImageView mIcon;
	private Drawable icon;

	public RegisterDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_dialog);
		mTitle = (TextView) findViewById(R.id.tv_title);
		findViewById(R.id.ll_close).setOnClickListener(this);
		mIcon = (ImageView) findViewById(R.id.iv_icon);
		mDesc = (TextView) findViewById(R.id.tv_desc);
		mEnter = (TextView) findViewById(R.id.tv_enter);
		mEnter.setOnClickListener(this);

		// Applies any title, message and icon set before the layout existed.
		setTextTitle(mTextTitle);
		setMessage(mContentText);
		setIcon(icon);
		mIcon.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				// 保存图片
				Drawable drawable = context.getResources().getDrawable(R.drawable.taskmall_qrcode);
				// Saves the fixed taskmall_qrcode resource, not whatever icon is currently shown.
				saveImage(drawable);
				// Returning false leaves the long press unconsumed.
				return false;
			}

		});
	}

	public void setMessage(String message) {
		this.mContentText = message;
		if (mDesc != null && mContentText != null) {
			mDesc.setText(mContentText);
		}
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
		if (mIcon != null) {
			// Unlike RealNameDialog, a null icon clears the image instead of using a default.
			mIcon.setImageDrawable(icon);
		}
	}

	private void saveImage(Drawable drawable) {
		// The pixels are needed as a Bitmap so they can be compressed to a file.
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		String path = Environment.getExternalStorageDirectory() + "/taskmall/taskmall.png";
		File file = new File(path);
		// Creates the taskmall directory first; an existing taskmall.png is deleted so each save
		// replaces it.
		file.getParentFile().mkdirs();
		if (file.exists()) {
			file.delete();
		}

		try {
			FileOutputStream out = new FileOutputStream(file);
			// The quality value 100 has no effect for lossless PNG.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
			// insertImage adds the file to the MediaStore gallery, and the broadcast asks the
			// scanner to index the path; a broadcast failure is only logged, so the toast still
			// appears.
			MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), file.getName(),
					null);
			try {
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			ToastUtils.showMessage(context, "图片已保存至：" + path);
		} catch (FileNotFoundException e) {
			// On a write failure only a stack trace is printed and no toast is shown.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
