/*
 * Holds one recording's length and location plus a status marker. The path is fixed when the
 * object is built, while time and status can change later.
 */
package cn.tm.taskmall.entity;

/**
 * 一段录音：时长（秒）和本地路径或网络地址。status 不为 null 时该条不可编辑（置顶、置底、删除不可用）。
 */
public class Recorder {

	/**
	 * 时长，单位秒；0 表示未知
	 */
	private float time;
	/**
	 * 本地文件路径或上传后的地址
	 */
	private String filePathString;
	/**
	 * 编辑状态
	 */
	private String status;

	/**
	 * status starts as null, so a newly built recording is editable.
	 */
	public Recorder(float time, String filePathString) {
		this.time = time;
		this.filePathString = filePathString;
	}

	public float getTime() {
		return time;
	}

	public void setTime(float time) {
		this.time = time;
	}

	public String getFilePathString() {
		return filePathString;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
