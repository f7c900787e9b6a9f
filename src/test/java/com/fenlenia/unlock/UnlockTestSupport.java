package com.fenlenia.unlock;

import android.content.Context;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * The unlock singletons live as long as the process; Robolectric keeps one per test class, so each
 * test starts from a fresh process state here.
 */
public class UnlockTestSupport {

	public static void newProcess() throws Exception {
		// These names must match the private static fields, or every test fails with
		// NoSuchFieldException.
		clear(Unlock.class, "sharedUnlock");
		clear(RateBonus.class, "sharedrateus");
		clear(InstallBonus.class, "sharedbonus");
	}

	public static void storeUnlockType(int unlockType) {
		// commit() writes synchronously, so the value is stored before the next read. The file and
		// key must match what Unlock reads.
		RuntimeEnvironment.getApplication().getSharedPreferences("Default", Context.MODE_PRIVATE)
				.edit().putInt("unlock_type", unlockType).commit();
	}

	public static void storeRateCounts(int loadTimes, int rateClickTimes, int yesClickTimes) {
		// The file and keys must match RateBonus's.
		RuntimeEnvironment.getApplication().getSharedPreferences("RATEUS_BONUS", Context.MODE_PRIVATE)
				.edit().putInt("rateus_productloadtimes", loadTimes)
				.putInt("rateus_rateclicktimes", rateClickTimes)
				.putInt("rateus_yesclicktimes", yesClickTimes).commit();
	}

	private static void clear(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		// The owner is null because the fields are static.
		field.set(null, null);
	}

}
