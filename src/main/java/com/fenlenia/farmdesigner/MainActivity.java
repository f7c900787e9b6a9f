package com.fenlenia.farmdesigner;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import com.fenlenia.unlock.Unlock;
import com.fenlenia.unlock.UnlockSuccedListener;

/**
 * Launcher activity: sets the unlock part going and opens the unlock poster while the game is
 * locked. The game itself is not part of this project.
 */
public class MainActivity extends Activity implements UnlockSuccedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The ad network's view, handed on to the install bonus.
		WebView webView = new WebView(this);
		setContentView(webView);
		Unlock unlock = Unlock.getSharedUnlock(this, webView);
		unlock.setSuccUnlockedListener(this);
		// The poster opens only while locked. Once unlocked, a launch starts no activity.
		if (!unlock.hasUnlocked()) {
			unlock.showUnlockPoster();
		}
	}

	/**
	 * The unlock type is ignored here. Every successful unlock shows the same toast.
	 */
	public void didUserUnlockedApp(int unlockType) {
		Toast.makeText(this, "The full game is unlocked!", Toast.LENGTH_LONG).show();
	}

}
