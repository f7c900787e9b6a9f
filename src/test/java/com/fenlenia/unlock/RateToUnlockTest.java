/*
 * Covers the rate-to-unlock flow through RateToUnlock and the shared RateBonus. It uses the three
 * counts kept in the RATEUS_BONUS preferences: launches, store-page clicks and yes answers. Each
 * test tells which dialog a click raised by the start of its message, answers it, then checks the
 * counts, the started store intent, whether the poster finishes and what the recording listener
 * heard. Rating unlocks only after the store page has been opened and yes has been answered twice.
 */
package com.fenlenia.unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ImageView;

import com.fenlenia.farmdesigner.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RateToUnlockTest {

	private static final String STORE_PAGE = "market://details?id=com.fenlenia.farmdesigner";
	/**
	 * Unlock types reported to the listener that openPoster installs, in order; JUnit builds a new
	 * instance per test, so the list starts empty each time.
	 */
	private final List<Integer> unlocks = new ArrayList<Integer>();

	@Before
	public void newProcess() throws Exception {
		UnlockTestSupport.newProcess();
	}

	private RateToUnlock openPoster() {
		RateToUnlock poster = Robolectric.buildActivity(RateToUnlock.class).setup().get();
		// The listener is set on the shared bonus fetched for this poster, so unlock callbacks
		// land in the list rather than anywhere else.
		RateBonus.getSharedRateUs(poster).setUnlockListener(new UnlockSuccedListener() {
			public void didUserUnlockedApp(int unlockType) {
				unlocks.add(unlockType);
			}
		});
		return poster;
	}

	private static AlertDialog clickUnlock(RateToUnlock poster, String expectedMessage) {
		poster.findViewById(R.id.bonus_unlock_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith(expectedMessage));
		return dialog;
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling the main looper runs anything the button click posted before the test inspects
		// the results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	/**
	 * Reads a stored counter directly; -1 means the key was never written.
	 */
	private static int rateCount(String key) {
		return RuntimeEnvironment.getApplication().getSharedPreferences("RATEUS_BONUS",
				Context.MODE_PRIVATE).getInt(key, -1);
	}

	@Test
	public void posterShowsItsImageButtonAndTheBonusPopup() {
		RateToUnlock poster = openPoster();
		ImageView image = (ImageView) poster.findViewById(R.id.bonus_poster);
		assertEquals(R.drawable.rate_poster, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertTrue(poster.findViewById(R.id.bonus_unlock_btn).isShown());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The bonus popup is expected only after the main looper advances 500 ms, not at once; its
		// negative button leads to the store page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		AlertDialog bonus = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(bonus.isShowing());
		assertEquals("Bonus", shadowOf(bonus).getTitle().toString());
		click(bonus, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(STORE_PAGE, nextStarted(poster));
	}

	@Test
	public void noBonusPopupOnceTheStoreWasOpened() {
		// A stored store-click count of one is expected to suppress the delayed popup.
		UnlockTestSupport.storeRateCounts(1, 1, 0);
		openPoster();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void rateNowWithoutAStoreToastsAndStillSavesTheClick() {
		RateToUnlock poster = openPoster();
		// With the market intent unable to resolve, the click is still counted: the store-click
		// count reads 1 even though opening failed.
		shadowOf(poster.getApplication()).checkActivities(true);
		RateBonus.getSharedRateUs(poster).onRateUsClicked();
		assertEquals("Could not connect the App Store.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, rateCount("rateus_rateclicktimes"));
	}

	@Test
	public void twoYesAfterOpeningTheStoreUnlock() {
		RateToUnlock poster = openPoster();
		// First dialog, before any store visit: the negative button opens the store page and
		// raises the click count from unwritten to one.
		click(clickUnlock(poster, "Please rate us first!"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(STORE_PAGE, nextStarted(poster));
		assertEquals(1, rateCount("rateus_rateclicktimes"));

		// After a store visit but before any yes, yes finishes the poster without unlocking; it is
		// the first of the two yes answers.
		click(clickUnlock(poster, "Sorry, we can't find"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(poster.isFinishing());
		assertTrue(unlocks.isEmpty());

		// A fresh poster now sees one yes click, so the dialog asks whether the app was rated, and
		// the second yes unlocks with the rate type.
		poster = openPoster();
		click(clickUnlock(poster, "Have you rated this app?"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of(Unlock.UNLOCK_TYPE_RATEUS), unlocks);
		assertTrue(poster.isFinishing());
	}

	@Test
	public void otherAnswersCloseOrRateWithoutUnlocking() throws Exception {
		RateToUnlock poster = openPoster();
		click(clickUnlock(poster, "Please rate us first!"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(poster.isFinishing());

		UnlockTestSupport.storeRateCounts(1, 1, 0);
		// Clearing the singletons after writing the counts makes the next getSharedRateUs build a
		// new bonus over one store click and no yes.
		UnlockTestSupport.newProcess();
		poster = openPoster();
		// Negative at this question reopens the store page and keeps the poster open.
		click(clickUnlock(poster, "Sorry, we can't find"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(STORE_PAGE, nextStarted(poster));
		assertFalse(poster.isFinishing());

		UnlockTestSupport.storeRateCounts(1, 1, 1);
		UnlockTestSupport.newProcess();
		poster = openPoster();
		// Negative at the final question closes the poster and does not unlock.
		click(clickUnlock(poster, "Have you rated this app?"), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(poster.isFinishing());
		assertTrue(unlocks.isEmpty());
	}

	@Test
	public void reminderShowsAtTwelveLaunchesNotEleven() throws Exception {
		// Ten stored launches plus this bonus make eleven, with no reminder. The next fresh bonus
		// makes twelve and shows the reminder, so each new bonus counts one launch.
		UnlockTestSupport.storeRateCounts(10, 0, 0);
		RateBonus.getSharedRateUs(Robolectric.buildActivity(Activity.class).get());
		assertEquals(11, rateCount("rateus_productloadtimes"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		UnlockTestSupport.newProcess();
		RateBonus.getSharedRateUs(Robolectric.buildActivity(Activity.class).get());
		assertEquals(12, rateCount("rateus_productloadtimes"));
		AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please RATE us", shadowOf(reminder).getTitle().toString());
	}

	@Test
	public void launchesAreNotCountedOnceTheStoreWasOpened() {
		// With a store click stored, the launch count stays at eleven instead of reaching twelve,
		// and no reminder appears.
		UnlockTestSupport.storeRateCounts(11, 1, 0);
		RateBonus.getSharedRateUs(Robolectric.buildActivity(Activity.class).get());
		assertEquals(11, rateCount("rateus_productloadtimes"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

}
