/*
 * Maps a Gravity value and direction to an enter (in true) or exit animation: slides for BOTTOM
 * and TOP, a fade for CENTER.
 */
package cn.tm.taskmall.view;

import android.view.Gravity;

import cn.tm.R;

public class SVProgressHUDAnimateUtil {

	private static final int INVALID = -1;

	static int getAnimationResource(int gravity, boolean in) {
		// Any other gravity, including combined flags like TOP|LEFT, returns -1.
		int animId = INVALID;
		switch (gravity) {
		case Gravity.BOTTOM: {
			animId = in ? R.anim.svslide_in_bottom : R.anim.svslide_out_bottom;
			break;
		}
		case Gravity.TOP: {
			animId = in ? R.anim.svslide_in_top : R.anim.svslide_out_top;
			break;
		}
		case Gravity.CENTER: {
			animId = in ? R.anim.svfade_in_center : R.anim.svfade_out_center;
			break;
		}
		}
		return animId;
	}
}
