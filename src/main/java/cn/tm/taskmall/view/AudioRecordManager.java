/*
 * Drives a new MediaRecorder for each recording. recordChat creates the folder, configures and
 * starts the recorder, then notifies the listener. getVoiceLevel samples amplitude while
 * recording, and release, reset or cancel stop the recorder, with cancel also deleting the file.
 * isPrepared limits amplitude reads to the time between a successful start and the next release.
 * The file path is kept after release and reset so the finished recording can still be found.
 */
package cn.tm.taskmall.view;

import android.media.MediaRecorder;

import java.io.File;

/**
 * 录音管理（单例）：录成 AAC 文件，准备好后通知 AudioStateListener，可取音量等级
 */
public class AudioRecordManager {

	public interface AudioStateListener {
		/**
		 * 录音已开始
		 */
		void wellPrepare();
	}

	private static AudioRecordManager instance;

	private MediaRecorder mRecorder;
	private String mCurrentFilePath;
	private boolean isPrepared;
	private boolean isAac;
	private AudioStateListener mListener;

	protected AudioRecordManager(boolean isAac) {
		this.isAac = isAac;
	}

	/**
	 * @param isAac true 录成 AAC（ADTS）文件，false 录成 AMR 文件
	 */
	public static synchronized AudioRecordManager getInstanse(boolean isAac) {
		if (instance == null) {
			instance = new AudioRecordManager(isAac);
		}
		return instance;
	}

	public void setOnAudioStateListener(AudioStateListener listener) {
		mListener = listener;
	}

	/**
	 * 开始录音到 dir/fileName
	 */
	public void recordChat(String dir, String fileName) {
		try {
			// Cleared first so getVoiceLevel returns 1 while the recorder is being set up.
			isPrepared = false;
			File folder = new File(dir);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			mCurrentFilePath = new File(folder, fileName).getAbsolutePath();
			mRecorder = new MediaRecorder();
			// MediaRecorder needs source, output format, encoder and output file set in this order
			// before prepare and start; any other order throws.
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			if (isAac) {
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			} else {
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			}
			mRecorder.setOutputFile(mCurrentFilePath);
			mRecorder.prepare();
			mRecorder.start();
			isPrepared = true;
			if (mListener != null) {
				mListener.wellPrepare();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure releases the recorder, so the listener is only notified after start has
			// succeeded.
			release();
		}
	}

	/**
	 * 当前音量等级：1 到 maxLevel
	 */
	public int getVoiceLevel(int maxLevel) {
		if (isPrepared && mRecorder != null) {
			try {
				// getMaxAmplitude peaks at 32767, so with maxLevel 5 silence gives 1 and full
				// volume gives 5*32767/32768 + 1 = 5.
				return maxLevel * mRecorder.getMaxAmplitude() / 32768 + 1;
			} catch (Exception e) {
			}
		}
		return 1;
	}

	/**
	 * 停止并释放录音
	 */
	public void release() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (Exception e) {
				// 录音时间太短时 stop 会抛异常，文件无效
			}
			mRecorder.release();
			mRecorder = null;
		}
		isPrepared = false;
	}

	/**
	 * 停止录音并删除文件
	 */
	public void cancel() {
		release();
		if (mCurrentFilePath != null) {
			new File(mCurrentFilePath).delete();
			mCurrentFilePath = null;
		}
	}

	/**
	 * 录音结束后恢复标志位，准备下一次录音
	 */
	public void reset() {
		release();
	}

	public String getCurrentFilePath() {
		return mCurrentFilePath;
	}
}
