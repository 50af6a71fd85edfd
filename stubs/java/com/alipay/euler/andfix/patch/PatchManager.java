// Stand-in for AndFix's PatchManager (hot patching): patches are accepted but never applied.
package com.alipay.euler.andfix.patch;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PatchManager {

	public PatchManager(Context context) {
	}

	public void init(String appVersion) {
	}

	public void loadPatch() {
	}

	/**
	 * Only checks that the file exists, while AndFix also copies and loads the patch.
	 */
	public void addPatch(String path) throws IOException {
		if (!new File(path).exists()) {
			throw new FileNotFoundException(path);
		}
	}
}
