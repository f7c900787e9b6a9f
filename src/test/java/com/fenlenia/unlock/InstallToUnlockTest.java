/*
 * Drives the install-to-unlock path. The poster shows the install image, and a click sends the
 * player to the promoted app's market page until that package is present in the shadow package
 * manager. After that, a click unlocks, toasts through MainActivity and finishes the poster. It
 * also checks the toast shown when no store activity resolves, and that Unlock consults the bonus
 * of the stored type and opens that type's poster.
 */
package com.fenlenia.unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.fenlenia.farmdesigner.MainActivity;
import com.fenlenia.farmdesigner.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstallToUnlockTest {

	@Before
	public void newProcess() throws Exception {
		UnlockTestSupport.newProcess();
	}

	private static InstallToUnlock openPoster(Intent intent) {
		return Robolectric.buildActivity(InstallToUnlock.class, intent).setup().get();
	}

	/**
	 * Registers the package name InstallBonus probes, so its getPackageInfo lookup stops throwing
	 * NameNotFoundException.
	 */
	private static void installPromotedApp(Activity activity) {
		PackageInfo promoted = new PackageInfo();
		promoted.packageName = "com.example.promoteapp";
		shadowOf(activity.getPackageManager()).installPackage(promoted);
	}

	@Test
	public void installingThePromotedAppUnlocks() {
		UnlockTestSupport.storeUnlockType(Unlock.UNLOCK_TYPE_INSTALL);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		InstallToUnlock poster = openPoster(shadowOf(main).getNextStartedActivity());
		Drawable image = ((ImageView) poster.findViewById(R.id.bonus_poster)).getDrawable();
		assertEquals(R.drawable.install_poster, shadowOf(image).getCreatedFromResId());

		poster.findViewById(R.id.bonus_unlock_btn).performClick();
		// Without the promoted package, the click only starts a market URI for it and leaves the
		// poster open.
		assertEquals("market://details?id=com.example.promoteapp",
				shadowOf(poster).getNextStartedActivity().getDataString());
		assertFalse(poster.isFinishing());

		installPromotedApp(poster);
		poster.findViewById(R.id.bonus_unlock_btn).performClick();
		assertEquals("The full game is unlocked!", ShadowToast.getTextOfLatestToast());
		assertTrue(poster.isFinishing());
		// The shared Unlock, fetched again, is expected to report the game unlocked now that the
		// promoted package exists.
		assertTrue(Unlock.getSharedUnlock(main, null).hasUnlocked());
	}

	@Test
	public void unlockWithoutAStoreToasts() {
		InstallToUnlock poster = openPoster(null);
		// checkActivities(true) makes startActivity throw when nothing resolves the intent, so the
		// store page cannot open and the bonus is expected to toast instead.
		shadowOf(poster.getApplication()).checkActivities(true);
		poster.findViewById(R.id.bonus_unlock_btn).performClick();
		assertEquals("Could not connect the App Store.", ShadowToast.getTextOfLatestToast());
		assertFalse(poster.isFinishing());
	}

	/**
	 * Clears the singletons and stores the type before getSharedUnlock, so each call builds a new
	 * Unlock over that type; showUnlockPoster then starts the poster from the given activity.
	 */
	private static Unlock unlockOfType(Activity activity, int unlockType) throws Exception {
		UnlockTestSupport.newProcess();
		UnlockTestSupport.storeUnlockType(unlockType);
		Unlock unlock = Unlock.getSharedUnlock(activity, null);
		unlock.showUnlockPoster();
		return unlock;
	}

	private static String nextStarted(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void eachTypeAsksItsOwnBonusAndOpensItsPoster() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With the promoted app installed, the install type reports unlocked while rate does not,
		// so each type answers from its own bonus.
		installPromotedApp(activity);
		assertFalse(unlockOfType(activity, Unlock.UNLOCK_TYPE_RATEUS).hasUnlocked());
		assertEquals(RateToUnlock.class.getName(), nextStarted(activity));
		assertTrue(unlockOfType(activity, Unlock.UNLOCK_TYPE_INSTALL).hasUnlocked());
		assertEquals(InstallToUnlock.class.getName(), nextStarted(activity));

		UnlockTestSupport.storeRateCounts(1, 1, 2);
		// Type 7 matches neither constant. The test expects it to stay locked and to start no
		// poster, even though the rate counts now mark rating as done.
		assertFalse(unlockOfType(activity, 7).hasUnlocked());
		assertNull(nextStarted(activity));
		assertTrue(unlockOfType(activity, Unlock.UNLOCK_TYPE_RATEUS).hasUnlocked());
	}

}
