/*
 * Plays one audio file at a time through a single shared MediaPlayer: play() creates it on first
 * use or resets it for reuse, pause() and resume() toggle it through the paused flag, and
 * release() frees it so the next play() builds a new one.
 */
package cn.tm.taskmall.util;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

public class AudioPlayer  {
	private static MediaPlayer player;
	private static boolean paused = false;
	
	/**
	 * Preparation is synchronous, so the call blocks until the file is ready; any failure is only
	 * printed and nothing plays.
	 */
	public static void play(String filePath, MediaPlayer.OnCompletionListener completeListener) {
		if (player == null) {
			player = new MediaPlayer();
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// 发生错误重置
					player.reset();
					return false;
				}
			});
		} else {
			player.reset();
		}
		
		try {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnCompletionListener(completeListener);
			player.setDataSource(filePath);
			player.prepare();
			player.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void pause() {
		if (player != null && player.isPlaying()) {
			player.pause();
			paused = true;
		}
	}

	public static void resume() {
		// Restarts only after a pause made by pause(), not after playback has finished.
		if (player != null && paused) {
			player.start();
			paused = false;
		}
	}

	public static void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
