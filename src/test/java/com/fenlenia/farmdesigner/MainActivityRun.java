package com.fenlenia.farmdesigner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity under Robolectric, the Android host here, as a launcher would,
 * and opens the poster it starts. Not part of the test suite; the README shows how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityRun {

	@Test
	public void start() throws Exception {
		// setup() runs create, start and resume, so MainActivity's request to open the poster is
		// recorded.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		// No started activity means hasUnlocked() was true at launch.
		if (next == null) {
			System.out.println("MainActivity started; the game is unlocked, no poster.");
			return;
		}
		// The class comes from the intent, so either poster opens, and it gets the intent
		// MainActivity sent.
		Activity poster = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
		ImageView image = (ImageView) poster.findViewById(R.id.bonus_poster);
		ImageView button = (ImageView) poster.findViewById(R.id.bonus_unlock_btn);
		// getCreatedFromResId gives the drawable resource the poster set.
		System.out.println("MainActivity started; poster opened: " + poster.getLocalClassName()
				+ ", poster image " + main.getResources().getResourceEntryName(
						shadowOf(image.getDrawable()).getCreatedFromResId())
				+ ", unlock button shown: " + button.isShown());
	}

}
