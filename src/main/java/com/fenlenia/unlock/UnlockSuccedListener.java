package com.fenlenia.unlock;

/**
 * Told when the player has unlocked the full game, with the unlock type that did it.
 */
public interface UnlockSuccedListener {
	/**
	 * Receives the type constant of the unlock that succeeded, for example
	 * Unlock.UNLOCK_TYPE_INSTALL.
	 */
	public void didUserUnlockedApp(int unlockType);
}
