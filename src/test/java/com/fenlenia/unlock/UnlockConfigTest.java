/*
 * Checks how Unlock picks the unlock type on first use. It asks the HTTP endpoint named by the
 * unlock.config.url property and saves the answer as unlock_type in the Default preferences. A
 * body of 1 gives rate. A body of 2, any other digit, an empty or non-digit body, a 404 and an
 * unreachable host all give install. A saved type is kept as it is.
 */
package com.fenlenia.unlock;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import config.ConfigServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnlockConfigTest {

	/**
	 * The property as it stood before the tests, saved so stopServer can put it back after each
	 * one.
	 */
	private final String configUrl = System.getProperty("unlock.config.url");
	private HttpServer server;
	private Activity activity;

	@Before
	public void newProcess() throws Exception {
		UnlockTestSupport.newProcess();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
		System.setProperty("unlock.config.url", configUrl);
	}

	private int chosenType(String answer, String path) throws Exception {
		// Port 0 lets the system pick a free port, and the URL is built from the port actually
		// bound.
		server = ConfigServer.start(0, answer);
		System.setProperty("unlock.config.url",
				"http://127.0.0.1:" + server.getAddress().getPort() + path);
		// Building the shared Unlock is what makes the lookup happen; a read of -1 would mean
		// nothing was saved.
		Unlock.getSharedUnlock(activity, null);
		return activity.getSharedPreferences("Default", Context.MODE_PRIVATE).getInt("unlock_type", -1);
	}

	@Test
	public void oneChoosesRateAndIsSaved() throws Exception {
		assertEquals(Unlock.UNLOCK_TYPE_RATEUS, chosenType("1", "/statistics_play/"));
	}

	@Test
	public void twoOrAnyOtherDigitChoosesInstall() throws Exception {
		assertEquals(Unlock.UNLOCK_TYPE_INSTALL, chosenType("2", "/statistics_play/"));
		stopServer();
		newProcess();
		assertEquals(Unlock.UNLOCK_TYPE_INSTALL, chosenType("5", "/statistics_play/"));
	}

	@Test
	public void non2xxEmptyNonDigitAndUnreachableFallBackToInstall() throws Exception {
		// ConfigServer answers 404 for any path outside /statistics_play/, so the 1 it holds is
		// never read.
		assertEquals(Unlock.UNLOCK_TYPE_INSTALL, chosenType("1", "/elsewhere/"));
		for (String answer : new String[] { "", "x1" }) {
			stopServer();
			newProcess();
			assertEquals(answer, Unlock.UNLOCK_TYPE_INSTALL, chosenType(answer, "/statistics_play/"));
		}
		stopServer();
		newProcess();
		// The test expects nothing to listen on local port 9, so the request fails without any
		// answer.
		System.setProperty("unlock.config.url", "http://127.0.0.1:9/statistics_play/");
		Unlock.getSharedUnlock(activity, null);
		assertEquals(Unlock.UNLOCK_TYPE_INSTALL, activity.getSharedPreferences("Default",
				Context.MODE_PRIVATE).getInt("unlock_type", -1));
	}

	@Test
	public void savedTypeIsNotAskedAgain() throws Exception {
		UnlockTestSupport.storeUnlockType(Unlock.UNLOCK_TYPE_RATEUS);
		assertEquals(Unlock.UNLOCK_TYPE_RATEUS, chosenType("2", "/statistics_play/"));
	}

}
