/*
 * Shows the install poster image and an unlock button, and hands each click to the shared
 * InstallBonus. The bonus either reports the unlock and finishes this screen, or opens the
 * promoted app's store page. The bonus is fetched again in onResume, so it is bound to this
 * activity whenever the screen is in front.
 */
package com.fenlenia.unlock;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.fenlenia.farmdesigner.R;
import com.umeng.analytics.MobclickAgent;

/**
 * Poster screen for install-to-unlock. The unlock button goes through the shared InstallBonus.
 */
public class InstallToUnlock extends Activity {

	private InstallBonus installBonus = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unlock_poster);
		ImageView imageView = (ImageView) findViewById(R.id.bonus_poster);
		imageView.setImageDrawable(this.getResources().getDrawable(
				R.drawable.install_poster));
		ImageView unlockBtn = (ImageView) findViewById(R.id.bonus_unlock_btn);
		unlockBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				installBonus.onUnlockClicked();
			}
		});
	}

	@Override
	public void onResume() {
		// Rebinding on every resume keeps the shared bonus acting on this activity after another
		// screen has rebound it, so finish() and the store page apply here.
		installBonus = InstallBonus.getSharedBonus(this, null);
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

}
