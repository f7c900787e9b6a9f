/*
 * Chooses, once, whether the app unlocks through rating or through the InstallBonus path, and
 * exposes both helpers from one shared instance. getSharedUnlock binds the activity, runs init,
 * and fetches the shared InstallBonus and RateBonus; the other methods depend on those fields. The
 * chosen type comes from the "unlock_type" preference or, when that is unset, from a remote text
 * file. It decides which check hasUnlocked uses and which poster activity showUnlockPoster starts.
 */
package com.fenlenia.unlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Unlock {
	/**
	 * These values also match the first character of the remote config body and the value stored
	 * in preferences.
	 */
	public static final int UNLOCK_TYPE_RATEUS = 1;
	public static final int UNLOCK_TYPE_INSTALL = 2;
	private static final String UNLOCK_TYPE_END_URL = "https://config.example/statistics_play/";
	private static Unlock sharedUnlock = null;
	private Activity activity = null;
	private boolean hasInit = false;
	/**
	 * Holds -1 until init runs; init then sets it to 1 or 2 whenever it has to fetch the value.
	 */
	private int unLockType = -1;
	private InstallBonus installBonus;
	private RateBonus rateBonus;

	public static synchronized Unlock getSharedUnlock(Activity activity, WebView revMobWebView) {
		if (Unlock.sharedUnlock == null) {
			Unlock.sharedUnlock = new Unlock();
		}
		// The activity is set before init because init reads preferences through it.
		sharedUnlock.activity = activity;
		sharedUnlock.init();
		sharedUnlock.installBonus = InstallBonus.getSharedBonus(activity, revMobWebView);
		sharedUnlock.rateBonus = RateBonus.getSharedRateUs(activity);
		return sharedUnlock;
	}
	
	/**
	 * Needs getSharedUnlock to have filled both helpers first. Both helpers get the same listener,
	 * so either unlock path reports through it.
	 */
	public void setSuccUnlockedListener(UnlockSuccedListener listener) {
		installBonus.setUnlockListener(listener);
		rateBonus.setUnlockListener(listener);
	}
	
	public InstallBonus getInstallBonus() {
		return installBonus;
	}
	
	public RateBonus getRateBonus() {
		return rateBonus;
	}
	
	public boolean hasUnlocked() {
		boolean unlocked = false;
		switch(unLockType) {
		case UNLOCK_TYPE_RATEUS:
			unlocked = rateBonus.didUserRatedUs();
			break;
		case UNLOCK_TYPE_INSTALL:
			unlocked = installBonus.didUserInstalledPromoteApp();
			break;
		// An unset or unrecognised type counts as locked.
		default:
			unlocked = false;
		}
		return unlocked;
	}
	
	public void showUnlockPoster() {
		switch(unLockType) {
		case UNLOCK_TYPE_RATEUS:
			 Intent rate_intent = new Intent();
			  rate_intent.setClass(activity, RateToUnlock.class);
			  activity.startActivity(rate_intent);
			break;
		case UNLOCK_TYPE_INSTALL:
			 Intent install_intent = new Intent();
			  install_intent.setClass(activity, InstallToUnlock.class);
			  activity.startActivity(install_intent);
			break;
		default:
			break;
		}
	}
	
	private void init() {
		if(!hasInit) {
			hasInit = true;
			SharedPreferences config = activity.getSharedPreferences("Default", Context.MODE_PRIVATE);
		    unLockType = config.getInt("unlock_type", -1);
		    // The request runs only when no type was stored, and its result is saved below so
		    // later processes skip the network. It runs on the calling thread and waits until it
		    // finishes or times out.
		    if(unLockType == -1) {
		    	DefaultHttpClient httpClient = new DefaultHttpClient();
		    	try {
		    		// The URL is the unlock.config.url system property or the built-in base,
		    		// followed by the package name and ".html".
		    		HttpGet getMethod = new HttpGet(System.getProperty("unlock.config.url", UNLOCK_TYPE_END_URL) + activity.getPackageName() + ".html");
		    		HttpParams httpParams = new BasicHttpParams();
		    		// Allows 4 s to connect and 6 s per socket read.
		    		HttpConnectionParams.setConnectionTimeout(httpParams, 4000);
		    		HttpConnectionParams.setSoTimeout(httpParams, 6000);
		    		httpClient.setParams(httpParams);
		    		HttpResponse response = httpClient.execute(getMethod);
		    		int statusCode = response.getStatusLine().getStatusCode();
		    		HttpEntity entity = null;
		    		if (statusCode < 300 && statusCode >= 200) {
		    			entity = response.getEntity();
		    		} else {
		    			// A non-2xx status drops into the catch, which picks the install type.
		    			throw new Exception();
		    		}
		    		StringBuilder build = new StringBuilder();
		    		BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
		    		String line = null;
		    		while ((line = reader.readLine()) != null) {
		    			build.append(line).append("\n");
		    		}
		    		reader.close();
		    		String body = build.toString();
		    		// Only the first character counts: a body starting with "1" selects rating and
		    		// any other digit selects install. An empty body or a non-digit start throws
		    		// into the catch, which also selects install.
		    		int unlockType = Integer.parseInt(body.substring(0, 1));
		    		switch(unlockType) {
		    		case UNLOCK_TYPE_RATEUS:
		    			unLockType = UNLOCK_TYPE_RATEUS;
		    			break;
		    		case UNLOCK_TYPE_INSTALL:
		    			unLockType = UNLOCK_TYPE_INSTALL;
		    			break;
		    		default:
		    			unLockType = UNLOCK_TYPE_INSTALL;
		    			break;
		    		}
		    	} catch (Exception e) {
		    		e.printStackTrace();
					unLockType = UNLOCK_TYPE_INSTALL;
		    	} finally {
		    		// Releases the client's connections whether the request succeeded or failed.
		    		httpClient.getConnectionManager().shutdown();
		    	}
		    }
		    // Also runs when the type came from preferences, rewriting the same value.
		    SharedPreferences.Editor editor = config.edit();
		    editor.putInt("unlock_type", unLockType);
		    editor.commit();
		}
	}

}
