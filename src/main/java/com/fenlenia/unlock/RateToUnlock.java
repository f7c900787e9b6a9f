/*
 * Full-screen rate poster that forwards taps on the unlock image to the shared RateBonus and
 * offers the bonus popup half a second after creation. The RateBonus reference is fetched in
 * onResume, so the click handler and the delayed popup both rely on onResume having run.
 */
package com.fenlenia.unlock;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.fenlenia.farmdesigner.R;
import com.umeng.analytics.MobclickAgent;

public class RateToUnlock extends Activity {

	private RateBonus rateBonus = null;
	private final Handler bonusDialogHandler = new Handler();
	private final Runnable popupBonusDialog = new Runnable() {
		public void run() {
			rateBonus.showBonusPopUp();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unlock_poster);
		ImageView imageView = (ImageView) findViewById(R.id.bonus_poster);
		imageView.setImageDrawable(this.getResources().getDrawable(
				R.drawable.rate_poster));
		ImageView unlockBtn = (ImageView) findViewById(R.id.bonus_unlock_btn);
		unlockBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rateBonus.onUnlockClicked();
			}
		});
		// Posted with a 500 ms delay; the runnable calls rateBonus, which is only assigned in
		// onResume.
		bonusDialogHandler.postDelayed(popupBonusDialog, 500);
	}

	@Override
	public void onResume() {
		// Fetching again on every resume rebinds the shared RateBonus to this activity, so the
		// finish calls in its dialogs close this screen.
		rateBonus = RateBonus.getSharedRateUs(this);
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

}
