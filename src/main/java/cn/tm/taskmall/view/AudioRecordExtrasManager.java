/*
 * Keeps a second singleton recorder in its own static field, so it records apart from the
 * AudioRecordManager instance; isAac only takes effect on the first call.
 */
package cn.tm.taskmall.view;

/**
 * 追加回答用的录音管理（单例），与 AudioRecordManager 相同，实例分开，
 * 同一界面上的两个录音按钮互不影响
 */
public class AudioRecordExtrasManager extends AudioRecordManager {

	private static AudioRecordExtrasManager instance;

	private AudioRecordExtrasManager(boolean isAac) {
		super(isAac);
	}

	public static synchronized AudioRecordExtrasManager getInstanse(boolean isAac) {
		if (instance == null) {
			instance = new AudioRecordExtrasManager(isAac);
		}
		return instance;
	}
}
