/*
 * Tracks a per-process rate-to-unlock flow in private shared preferences. It counts app loads,
 * records whether the store page was opened, and counts how often the user confirmed rating.
 * getSharedRateUs must be called first: it binds the current activity and, on the first call only,
 * loads the counters and may show a launch reminder. showBonusPopUp and onUnlockClicked show
 * dialogs whose buttons lead to onRateUsClicked or increaseYesClickTimes. Once didUserRatedUs
 * becomes true, the registered listener is told the app was unlocked.
 */
package com.fenlenia.unlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.widget.Toast;

public class RateBonus {
	private static final String RATEUS_UNLOCK_ALERT_TITLE = "Have you RATED?";
	private static final String RATEUS_UNLOCK_RATE_MSG_RATE1ST = "Please rate us first!";
	private static final String RATEUS_UNLOCK_RATE_MSG_NOT_IN_DB = "Sorry, we can't find your rating in our database temporarily. If you have just rated, please try \"UNLOCK\" secs later. Otherwise, please rate us fisrt. thanks!";
	private static final String RATEUS_UNLOCK_RATE_MSG_FINAL_ASK = "Have you rated this app?";
	private static final String RATEUS_PRODUCT_LOAD_TIMES_KEY = "rateus_productloadtimes";
	private static final String RATEUS_YES_CLICK_TIMES_KEY = "rateus_yesclicktimes";
	private static final String RATEUS_RATE_CLICK_TIMES_KEY = "rateus_rateclicktimes";
	private static final String RATEUS_SHARED_PREF_KEY = "RATEUS_BONUS";
	private static final int RATEUS_UNLOCK_ASK_TIMES = 2;
	private static final String RATEUS_AFTER_TIMES_MSG = "You have launched this game %d times. Consider giving us a five-star rating so we can keep providing more great updates!";
	private static final String RATEUS_AFTER_TIMES_TITLE = "Please RATE us";
	private static final int RATEUS_AFTER_TIMES_MAX_COUNT = 10;
	/**
	 * Shared instance. Each getSharedRateUs call repoints it at the caller's activity, which later
	 * dialogs, finish calls and saves all use.
	 */
	private static RateBonus sharedrateus = null;
	private Activity _activity;
	private int _yesClickTimes;
	/**
	 * Stays 0 until the store page has been opened, then becomes 1 and stays there;
	 * onRateUsClicked is the only place that sets it.
	 */
	private int _rateUsClickTimes;
	/**
	 * Launch counter, kept only while the store page has never been opened and capped at 20.
	 */
	private int _productLoadTimes;
	/**
	 * Makes init read the counters and consider the reminder only on the first getSharedRateUs
	 * call in the process.
	 */
	private boolean hasInited = false;
	private UnlockSuccedListener listener = null;

	public static synchronized RateBonus getSharedRateUs(Activity activity) {
		if (RateBonus.sharedrateus == null) {
			RateBonus.sharedrateus = new RateBonus();
		}
		// The activity is set before init because init reads preferences and builds its dialog
		// from it.
		sharedrateus._activity = activity;
		sharedrateus.init();
		return sharedrateus;
	}

	private void init() {
		if (!hasInited) {
			hasInited = true;
			SharedPreferences settings = _activity.getSharedPreferences(
					RATEUS_SHARED_PREF_KEY, Context.MODE_PRIVATE);
			_yesClickTimes = settings.getInt(RATEUS_YES_CLICK_TIMES_KEY, 0);
			_rateUsClickTimes = settings
					.getInt(RATEUS_RATE_CLICK_TIMES_KEY, 0);
			_productLoadTimes = settings.getInt(RATEUS_PRODUCT_LOAD_TIMES_KEY,
					0);
			// Launches are counted, and the reminder shown, only until the user has opened the
			// store page once.
			if (_rateUsClickTimes < 1) {
				increaseProductLoadTimes();
				// The reminder shows when the count is above 10 and a multiple of 4, that is at
				// 12, 16 and 20; because the count stops at 20, every later launch shows it again.
				if (_productLoadTimes > RATEUS_AFTER_TIMES_MAX_COUNT) {
					if (_productLoadTimes % 4 == 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								_activity);
						builder.setMessage(
								String.format(RATEUS_AFTER_TIMES_MSG,
										_productLoadTimes))
								.setCancelable(false)
								.setPositiveButton("RATE NOW!",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												onRateUsClicked();
											}
										})
								.setNegativeButton("Rate Later",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						builder.setTitle(RATEUS_AFTER_TIMES_TITLE);
						builder.create().show();
					}
				}
			}
		}
	}

	public void setUnlockListener(UnlockSuccedListener listener) {
		this.listener = listener;
	}

	private void increaseYesClickTimes() {
		// Counts past 4 are pinned at 4, which still meets the 2 needed by didUserRatedUs.
		if (++_yesClickTimes > RATEUS_UNLOCK_ASK_TIMES * 2) {
			_yesClickTimes = RATEUS_UNLOCK_ASK_TIMES * 2;
		}
		saveInt(RATEUS_YES_CLICK_TIMES_KEY, _yesClickTimes);
	}

	private void increaseProductLoadTimes() {
		if (++_productLoadTimes > 20) {
			_productLoadTimes = 20;
		}
		saveInt(RATEUS_PRODUCT_LOAD_TIMES_KEY, _productLoadTimes);
	}

	// Showed true means that the user has rated us.
	public boolean didUserRatedUs() {
		return _yesClickTimes >= RATEUS_UNLOCK_ASK_TIMES
				&& _rateUsClickTimes >= 1;
	}

	// The pop-up bonus to tell the user to rate ours and get a bonus.
	public void showBonusPopUp() {
		// Skipped once the store page has been opened.
		if (_rateUsClickTimes == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
			SpannableString msgText = new SpannableString(
					"Rate us to get full game ($0.99) for FREE now!");
			// Offsets 26 to 31 cover "$0.99" and 37 to 41 cover "FREE" in the message, so any
			// change to the text means recomputing them.
			msgText.setSpan(new StrikethroughSpan(), 26, 31, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			msgText.setSpan(new ForegroundColorSpan(Color.RED), 26, 31, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			msgText.setSpan(new ForegroundColorSpan(Color.GREEN), 37, 41,
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			builder.setTitle("Bonus").setMessage(msgText).setCancelable(false)
					.setNegativeButton("RATE NOW!",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									onRateUsClicked();
								}
							})
					.setPositiveButton("Rate Later",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			// Not shown when the activity is finishing, because this runs from a delayed post and
			// the screen may already be closing.
			if (!_activity.isFinishing()) {
				builder.create().show();
			}
		}
	}

	// This will go to Rate Market Page.
	public void onRateUsClicked() {
		// The visit is marked before the store opens, and the save comes after the call; since
		// openMarketPage catches the no-store case, the counter still becomes 1 and is saved.
		_rateUsClickTimes = 1;
		openMarketPage(_activity, _activity.getPackageName());
		saveInt(RATEUS_RATE_CLICK_TIMES_KEY, _rateUsClickTimes);
	}

	// Opens the store page of the given package, or tells the user when nothing can open it.
	static void openMarketPage(Activity activity, String packageName) {
		// The market scheme is handled by an installed store app; if none exists, startActivity
		// throws ActivityNotFoundException and a toast is shown instead.
		String url = "market://details?id=" + packageName;
		Uri uri = Uri.parse(url);
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			activity.startActivity(marketIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, "Could not connect the App Store.",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Walks the user through up to three dialogs on successive taps: rate first, then a first
	 * confirmation, then a final confirmation that fires the listener. Does nothing once
	 * didUserRatedUs is true.
	 */
	public void onUnlockClicked() {

		if (!didUserRatedUs()) {
			if (_rateUsClickTimes == 0) {
				System.out.println("never clicked rateus");
				AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
				builder.setMessage(RATEUS_UNLOCK_RATE_MSG_RATE1ST)
						.setCancelable(false)
						.setNegativeButton("RATE NOW!",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										onRateUsClicked();
									}
								})
						.setPositiveButton("Rate Later",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
										_activity.finish();
									}
								});
				builder.setTitle(RATEUS_UNLOCK_ALERT_TITLE);
				builder.create().show();
			} else if (_rateUsClickTimes == 1 && _yesClickTimes == 0) {
				// Ask the use if they clicked rate page
				System.out.println("clicked once rated us");
				AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
				builder.setMessage(RATEUS_UNLOCK_RATE_MSG_NOT_IN_DB)
						.setCancelable(false)
						.setPositiveButton("Yes, I have",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										increaseYesClickTimes();
										_activity.finish();
									}
								})
						.setNegativeButton("No, rate now",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										onRateUsClicked();
									}
								});
				builder.setTitle(RATEUS_UNLOCK_ALERT_TITLE);
				builder.create().show();
			} else {
				// Ask if user has rated, after "rateus_unlock_ask_times" times
				// of unlocks.
				AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
				builder.setMessage(RATEUS_UNLOCK_RATE_MSG_FINAL_ASK)
						.setCancelable(false)
						.setPositiveButton("Yes, I have",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										increaseYesClickTimes();
										// The listener gets UNLOCK_TYPE_RATEUS and the screen
										// closes only after the check passes; with no listener
										// set, the screen still closes.
										if (didUserRatedUs()) {
											if (listener != null) {
												listener.didUserUnlockedApp(Unlock.UNLOCK_TYPE_RATEUS);
											}
											_activity.finish();
										}
									}
								})
						.setNegativeButton("No, I haven't",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
										_activity.finish();
									}
								});
				builder.setTitle(RATEUS_UNLOCK_ALERT_TITLE);
				builder.create().show();
			}
		}
	}

	/**
	 * Reopens the preference file on each save and commits synchronously, so each counter change
	 * is written before the method returns.
	 */
	private void saveInt(String key, int value) {
		SharedPreferences settings = _activity.getSharedPreferences(
				RATEUS_SHARED_PREF_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		editor.commit();
	}

}
