/*
 * A press-and-hold record button. A long click starts a recording through AudioRecordExtrasManager
 * into a new .aac file. The manager's wellPrepare callback then posts to the handler, which shows
 * the DialogManager dialog and starts a thread that adds 0.1 s to mTime every 100 ms and requests
 * volume refreshes. Releasing the finger in onTouchEvent either reports the duration and path to
 * the onAudioRecorderListener, or cancels the file when the hold was under 0.6 s, and then resets
 * all flags. mIsRecording is shared between the UI thread and the volume thread, and clearing it
 * stops that thread's loop; onPause lets the host finish a recording that is still running.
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
public class AudioRecordExtrasButton extends Button implements
        AudioRecordExtrasManager.AudioStateListener {

    // 外部存储路径
    private static final String DIR = Environment.getExternalStorageDirectory()
            + "/taskmall/voice/";
    /**
     * mState holds one of these three values; on release, onTouchEvent saves the file in
     * STATE_RECORDING and discards it in STATE_WANT_CANCEL.
     */
    private final int STATE_DEFAULT = 0;
    private final int STATE_RECORDING = 1;
    private final int STATE_WANT_CANCEL = 2;
    private int mState = STATE_DEFAULT;
    private boolean mIsRecording = false;
    /**
     * Margin in pixels around the button used by checkWantCancel; a point farther than this
     * outside the bounds counts as wanting to cancel.
     */
    private final int DISTANCE = 100;
    private DialogManager mDialog;
    private AudioRecordExtrasManager mExtAudio;
    /**
     * Recorded length in seconds, built up by the volume thread in 0.1 steps rather than read from
     * a clock; reset sets it back to 0.
     */
    private float mTime;
    /**
     * Set by the long click once recording has been requested, so that ACTION_UP can tell a short
     * tap from a recording.
     */
    private boolean mReady;
    private Context context;

    /**
     * 是否可以录音
     */
    private boolean isAvailable;

    /**
     * 状态更新接口
     */
    public interface onAudioRecorderListener {
        /**
         * 录音开始
         */
        public void onStart();

        /**
         * 录音结束
         *
         * @param duration 时长
         * @param filePath 路径
         */
        public void onFinish(float duration, String filePath);
    }

    private onAudioRecorderListener listener;
    private static final int MSG_AUDIO_PREPARE = 0x110;
    private static final int MSG_VOICE_CHANGED = 0x111;
    private static final int MSG_DIALOG_DIMISS = 0x112;
    /**
     * Created on the thread that builds the view, so dialog updates requested by the volume thread
     * run on that thread instead of on the worker.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_AUDIO_PREPARE:
                    mDialog.showRecordingDialog();
                    mIsRecording = true;
                    // Started only after the manager reports that it is prepared; the loop ends as
                    // soon as mIsRecording goes false.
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
        }
    };

    public AudioRecordExtrasButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 设置是否可以录入声音
     *
     * @param isAvailable true：能
     *                    false：不能
     */
    public void setAvailable(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    public AudioRecordExtrasButton(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        mDialog = new DialogManager(context);
        mExtAudio = AudioRecordExtrasManager.getInstanse(true);
        mExtAudio.setOnAudioStateListener(this);
        isAvailable = true;
        // 长按开始录音
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onStart();
                }
                mReady = true;
                isAvailable = true;
                // Each recording gets a fresh UUID-based name under DIR, so earlier recordings are
                // not overwritten; returning false leaves the long click unconsumed.
                mExtAudio.recordChat(DIR, getFileName());
                return false;
            }
        });
        // 阻止父布局拦截触摸事件
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Keeps a scrolling parent from taking over the gesture mid-press; returning false
                // lets onTouchEvent still handle the event.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }

    public AudioRecordExtrasButton(Context context) {
        this(context, null);
    }

    private String getFileName() {
        return UUID.randomUUID().toString() + ".aac";
    }

    @Override
    public void wellPrepare() {
        // 准备完毕，开始获取音量
        handler.sendEmptyMessage(MSG_AUDIO_PREPARE);
    }

    /**
     * 获取音量大小的线程
     */
    private Runnable mGetVoiceVolumeRunable = new Runnable() {
        @Override
        public void run() {
            // Each pass adds 0.1 to mTime and asks for a volume refresh, so a 1.5 s hold gives
            // about 15 passes and an mTime near 1.5.
            while (mIsRecording) {
                try {
                    Thread.sleep(100);
                    mTime += 0.1F;
                    handler.sendEmptyMessage(MSG_VOICE_CHANGED);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 触碰事件操作，主要是抬起手指事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 不可用时直接交给父类处理
        if (!isAvailable) {
            // After setAvailable(false), touches are handled as a plain button and none of the
            // recording logic runs.
            return super.onTouchEvent(event);
        }
        int action = event.getAction();
        switch (action) {
            // 按下
            case MotionEvent.ACTION_DOWN:
                // Marks recording as soon as the finger goes down, before the long click fires;
                // whether a file is kept is decided on release by mReady and mTime.
                mIsRecording = true;
                LogUtils.logInfo("ACTION_DOWN");
                changeState(STATE_RECORDING);
                break;
            // 移动
            case MotionEvent.ACTION_MOVE:
                if (mIsRecording) {
                }
                break;
            // 抬起
            case MotionEvent.ACTION_UP:
                LogUtils.logInfo("ACTION_UPACTION_UPACTION_UP");
                // 尚未长按开始录音
                if (!mReady) {
                    // A tap released before the long click fired: the state is cleared, and
                    // because reset also clears mIsRecording, the length check below takes the
                    // too-short branch.
                    reset();
                    mDialog.dimissDialog();
                    super.onTouchEvent(event);
                }
                LogUtils.logInfo("mState--> " + mState);
                /*录音不得少于0.6秒*/
                if (mIsRecording && mTime >= 0.6F) {
                    // 保存
                    if (mState == STATE_RECORDING) {
                        LogUtils.logDebug("保存");
                        mDialog.dimissDialog();
                        LogUtils.logDebug("时长: " + mTime + " 路径: "
                                + mExtAudio.getCurrentFilePath());
                        if (listener != null) {
                            listener.onFinish(mTime,
                                    mExtAudio.getCurrentFilePath());
                        }
                        // 取消
                    } else if (mState == STATE_WANT_CANCEL) {
                        LogUtils.logDebug("取消保存");
                        mDialog.dimissDialog();
                        mExtAudio.cancel();
                    }
                } else {
                    // Reached for holds under 0.6 s. For example, a release at 0.4 s leaves mTime
                    // at about 0.4, so the partial file is cancelled and a toast says the
                    // recording was too short.
                    mExtAudio.cancel();
                    ToastUtils.showMessage(context, "录音时间过短");
                }
                // Runs on every release, after saving or cancelling, so the manager and this
                // button both start the next press from scratch.
                mExtAudio.reset();
                reset();
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 检查是否想要cancel
     *
     * @param x 触控x轴
     * @param y 触控y轴
     * @return true：想要；<br/>false：不想要
     */
    @SuppressLint("NewApi")
    private boolean checkWantCancel(float x, float y) {
        // True when the point lies more than DISTANCE outside the button's box; for example, with
        // getX() 50 and width 200, an x below -50 or above 350 counts.
        if (x < (getX() - DISTANCE) || x > (getX() + getWidth() + DISTANCE)
                || y < (getY() - DISTANCE)
                || y > (getY() + getHeight() + DISTANCE)) {
            return true;
        }
        return false;
    }

    /**
     * 改变状态
     *
     * @param state 状态
     */
    private void changeState(int state) {
        LogUtils.logInfo("changeState--> " + state);
        if (mState != state) {
            mState = state;
        }
    }

    /**
     * 重置到默认状态
     */
    private void reset() {
        // Clearing mIsRecording also ends the volume thread's loop.
        mIsRecording = false;
        isAvailable = true;
        changeState(STATE_DEFAULT);
        mDialog.dimissDialog();
        mReady = false;
        mTime = 0;
    }

    /**
     * 录音状态接口
     */
    public void setonAudioRecorderListener(onAudioRecorderListener listener) {
        this.listener = listener;
    }

    public void onPause() {
        // 保存
        if (mState == STATE_RECORDING) {
            mExtAudio.release();
            mDialog.dimissDialog();
            LogUtils.logDebug("时长: " + mTime + " 路径: "
                    + mExtAudio.getCurrentFilePath());
            if (listener != null) {
                listener.onFinish(mTime, mExtAudio.getCurrentFilePath());
            }
            reset();
        }
    }
}
