package org.melsavo.android.massengeschmack.util;

import android.app.Activity;
import android.view.View;

/**
 * Hides parts of the system UI (status bar, navigation bar) for an anchor view, as chosen by the
 * flags given to {@link #getInstance}.
 */
public class SystemUiHider {
	/**
	 * Also hide the navigation bar.
	 */
	public static final int FLAG_HIDE_NAVIGATION = 0x2;

	/**
	 * Hide the status bar, so the anchor view takes the full screen.
	 */
	public static final int FLAG_FULLSCREEN = 0x4;

	private final View mAnchorView;
	private final int mFlags;
	private int mHideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;

	public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
		return new SystemUiHider(anchorView, flags);
	}

	protected SystemUiHider(View anchorView, int flags) {
		mAnchorView = anchorView;
		mFlags = flags;
	}

	/**
	 * Works out which system UI parts hide() hides. Call before hide().
	 */
	public void setup() {
		mHideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		if ((mFlags & FLAG_FULLSCREEN) != 0) {
			mHideFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
		if ((mFlags & FLAG_HIDE_NAVIGATION) != 0) {
			mHideFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
	}

	public void hide() {
		mAnchorView.setSystemUiVisibility(mHideFlags);
	}
}
