/*
 * Implements a press-and-hold voice recording button. A long press asks the shared
 * AudioRecordManager to record into a fresh file under DIR. When the manager calls back through
 * wellPrepare, the main-thread handler shows the recording dialog and starts a background loop
 * that counts time in 0.1 s steps and posts volume updates. On release, a take shorter than 0.6 s
 * is discarded; otherwise its duration and path go to the registered listener. mIsRecording is
 * shared by the touch code, the handler and that loop, and clearing it in reset ends the loop.
 */
package cn.tm.taskmall.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.ToastUtils;

import java.util.UUID;

@SuppressLint("NewApi")
public class AudioRecordButton extends Button implements AudioRecordManager.AudioStateListener {
	
	private final int STATE_DEFAULT = 0;
	private final int STATE_RECORDING = 1;
	private final int STATE_WANT_CANCEL = 2;

	/**
	 * Only STATE_DEFAULT and STATE_RECORDING are assigned by the shown code, through changeState.
	 */
	private int mState = STATE_DEFAULT;
	/**
	 * Set only by the long-press listener, so on release it tells a real recording apart from a
	 * short tap.
	 */
	private boolean mReady;
	private boolean mIsRecording = false;

	// 取消的距离
	private final int DISTANCE = 100;
	/**
	 * When false, onTouchEvent falls through to plain Button behaviour and no recording logic
	 * runs.
	 */
	private boolean isAvailable;

	private DialogManager mDialog;
	private AudioRecordManager mExtAudio;

	private float mTime;
	private Context context;

	public AudioRecordButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		mDialog = new DialogManager(context);
		mExtAudio = AudioRecordManager.getInstanse(true);
		mExtAudio.setOnAudioStateListener(this);
		isAvailable = true;
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				if (listener != null)
					listener.onStart();
				mReady = true;
				isAvailable = true;
				// Recording starts only after the long-press delay, never on ACTION_DOWN. Each
				// press gets a new random file name.
				mExtAudio.recordChat(DIR, getFileName());
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
		
		setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Stops a scrolling parent from taking the gesture mid-press, which would lose the
				// ACTION_UP that ends the recording. Returning false still lets onTouchEvent run.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
	}

	public void setAvailable(boolean isAvailable){
		this.isAvailable = isAvailable;
	}
	
	public AudioRecordButton(Context context) {
		this(context, null);
	}

	public AudioRecordButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private static final String DIR = Environment.getExternalStorageDirectory() + "/taskmall/voice/";
	/**
	 * These values only tell the handler's message kinds apart.
	 */
	private static final int MSG_AUDIO_PREPARE = 272;
	private static final int MSG_VOICE_CHANGED = 273;
	private static final int MSG_DIALOG_DIMISS = 274;

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_AUDIO_PREPARE:
				mDialog.showRecordingDialog(); // dialog对应的图片变化
				mIsRecording = true;
				// The polling loop runs until mIsRecording is cleared, normally by reset.
				new Thread(mGetVoiceVolumeRunable).start();
				break;
			case MSG_VOICE_CHANGED:
				mDialog.updateVoiceLevel(mExtAudio
						.getVoiceLevel(5));
				break;
			case MSG_DIALOG_DIMISS:
				mDialog.dimissDialog();
				break;
			}
		};
	};

	private String getFileName() {
		return UUID.randomUUID().toString() + ".aac";
	}

	@Override
	public void wellPrepare() {
		handler.sendEmptyMessage(MSG_AUDIO_PREPARE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if(!isAvailable){
			return super.onTouchEvent(event);
		}
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mIsRecording = true;
			LogUtils.logInfo("ACTION_DOWN");
			changeState(STATE_RECORDING);
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			LogUtils.logInfo("ACTION_UPACTION_UPACTION_UP");
			// 第一成功录音
			if (!mReady) {
				reset();
				mDialog.dimissDialog();
				super.onTouchEvent(event);
			}
			LogUtils.logInfo("mState--> " + mState);
			// mTime grows by 0.1 per 100 ms tick. Releasing after five ticks leaves about 0.5, so
			// the take is cancelled.
			if (!mIsRecording || mTime < 0.6f) {
				mExtAudio.cancel();
				ToastUtils.showMessage(context, "录音时间过短");
			} else if (mState == STATE_RECORDING) {
				LogUtils.logDebug("保存");
				mDialog.dimissDialog();
				LogUtils.logDebug("时长: " + mTime + " 路径: " + mExtAudio.getCurrentFilePath());
				if (listener != null)
					listener.onFinish(mTime,
							mExtAudio.getCurrentFilePath());
			} else if (mState == STATE_WANT_CANCEL) {
				LogUtils.logDebug("取消保存");
				mDialog.dimissDialog();
				mExtAudio.cancel(); // 释放
			}

			// Runs after every release, whichever branch was taken, so the manager's flags are
			// ready for the next press.
			mExtAudio.reset(); // 恢复标志位
			reset();

			break;
		}

		return super.onTouchEvent(event);
	}

	@SuppressLint("NewApi")
	private boolean checkWantCancel(float x, float y) {
		if (x < getX() - DISTANCE || x > getX() + getWidth() + DISTANCE
				|| y < getY() - DISTANCE
				|| y > getY() + getHeight() + DISTANCE) {
			return true;
		} else {
			return false;
		}
	}

	private void changeState(int STATE) {
		LogUtils.logInfo("changeState--> " + STATE);
		if (mState != STATE) {
			mState = STATE;
		}
	}

	private void reset() {
		mIsRecording = false;
		isAvailable = true;
		changeState(STATE_DEFAULT);
		mDialog.dimissDialog();
		mReady = false;
		mTime = 0;
	}

	private Runnable mGetVoiceVolumeRunable = new Runnable() {
		@Override
		public void run() {
			while (mIsRecording) {
				try {
					Thread.sleep(100);
					// Time is counted by sleep ticks, not a clock, so it is approximate.
					mTime += 0.1f;
					handler.sendEmptyMessage(MSG_VOICE_CHANGED);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	public interface onAudioRecorderListener {
		void onFinish(float seconds, String filePath);

		void onStart();
	}

	private onAudioRecorderListener listener;

	public void setonAudioRecorderListener(onAudioRecorderListener listener) {
		this.listener = listener;
	}
	
	public void onPause(){
		// A recording in progress when the host pauses is delivered to the listener, not
		// discarded.
		if(mState == STATE_RECORDING){
			mExtAudio.release();
			mDialog.dimissDialog();
			LogUtils.logDebug("时长: " + mTime + " 路径: " + mExtAudio.getCurrentFilePath());
			if (listener != null)
				listener.onFinish(mTime,
						mExtAudio.getCurrentFilePath());
			reset();
		}
	}
}
