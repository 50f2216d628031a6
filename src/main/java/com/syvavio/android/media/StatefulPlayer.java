package com.syvavio.android.media;

/**
 * Interface of a class that maintains its state
 * 
 */
public interface StatefulPlayer {

	/**
	 * Only NormalStop and Playing are set by SnapshotPlayer.
	 */
	enum PlayerState {
		PlayerStateErrorStop, PlayerStateNormalStop, PlayerStatePlay, PlayerStatePlaying
	};

	/**
	 * Get current state
	 * 
	 * @return the current {@link PlayerState}
	 */
	PlayerState getPlayerState();

	/**
	 * Set current state
	 * 
	 * @param param
	 *            the new {@link PlayerState}
	 */
	void setPlayerState(PlayerState param);
}
