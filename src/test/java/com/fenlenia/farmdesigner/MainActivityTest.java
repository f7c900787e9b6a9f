/*
 * Checks MainActivity's start-up against the stored unlock state. While the game is locked, it
 * starts the poster activity for the stored type; once unlocked, it starts nothing. A rating
 * unlock completed on the poster ends in MainActivity's toast. Each test first clears the unlock
 * singletons, so the state comes only from the preferences written before the launch.
 */
package com.fenlenia.farmdesigner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.fenlenia.unlock.RateToUnlock;
import com.fenlenia.unlock.Unlock;
import com.fenlenia.unlock.UnlockTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void newProcess() throws Exception {
		UnlockTestSupport.newProcess();
	}

	@Test
	public void startOpensThePosterOfTheStoredTypeWhileLocked() {
		UnlockTestSupport.storeUnlockType(Unlock.UNLOCK_TYPE_RATEUS);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent poster = shadowOf(main).getNextStartedActivity();
		assertEquals(RateToUnlock.class.getName(), poster.getComponent().getClassName());
	}

	@Test
	public void startOpensNoPosterOnceUnlocked() {
		UnlockTestSupport.storeUnlockType(Unlock.UNLOCK_TYPE_RATEUS);
		// With one launch, one store click and two yes clicks stored, the test expects the game to
		// count as unlocked, so no poster is started.
		UnlockTestSupport.storeRateCounts(1, 1, 2);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void unlockingByRatingTellsThePlayer() {
		UnlockTestSupport.storeUnlockType(Unlock.UNLOCK_TYPE_RATEUS);
		// One stored yes click still leaves the game locked. The poster's dialog then takes the
		// second yes, which the test expects to unlock and to reach MainActivity as its listener.
		UnlockTestSupport.storeRateCounts(1, 1, 1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		RateToUnlock poster = Robolectric.buildActivity(RateToUnlock.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		poster.findViewById(R.id.bonus_unlock_btn).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the dialog click posted before the toast text is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("The full game is unlocked!", ShadowToast.getTextOfLatestToast());
	}

}
