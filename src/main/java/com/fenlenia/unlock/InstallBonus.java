package com.fenlenia.unlock;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.webkit.WebView;

public class InstallBonus {
	// The promoted app is not known here; this is a placeholder package name.
	private static final String INSTALL_PROMOTE_APP_PACKAGE = "com.example.promoteapp";
	/**
	 * One instance per process. Tests clear this field by its name through reflection, so renaming
	 * it breaks them.
	 */
	private static InstallBonus sharedbonus = null;
	private Activity _activity;
	private UnlockSuccedListener listener = null;

	/**
	 * Each call rebinds the instance to the given activity, so the store page and finish() act on
	 * the activity passed in most recently. The web view belongs to the ad network and is not used.
	 */
	public static synchronized InstallBonus getSharedBonus(Activity activity, WebView webView) {
		if (InstallBonus.sharedbonus == null) {
			InstallBonus.sharedbonus = new InstallBonus();
		}
		sharedbonus._activity = activity;
		return sharedbonus;
	}

	public void setUnlockListener(UnlockSuccedListener listener) {
		this.listener = listener;
	}

	// Showed true means that the promoted app is installed.
	public boolean didUserInstalledPromoteApp() {
		try {
			// Only whether the package exists matters. A missing package throws
			// NameNotFoundException, which means not installed.
			_activity.getPackageManager().getPackageInfo(INSTALL_PROMOTE_APP_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void onUnlockClicked() {
		// The install is checked again on every click. After installing from the store, the next
		// click unlocks.
		if (didUserInstalledPromoteApp()) {
			if (listener != null) {
				listener.didUserUnlockedApp(Unlock.UNLOCK_TYPE_INSTALL);
			}
			// This finishes the activity bound most recently. The poster rebinds itself in every
			// onResume.
			_activity.finish();
		} else {
			// This will go to the promoted app's Market Page.
			RateBonus.openMarketPage(_activity, INSTALL_PROMOTE_APP_PACKAGE);
		}
	}

}
