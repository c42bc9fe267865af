package app.primary;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Listener added to every sound player. MainCanvas starts, stops and rewinds the players itself,
 * so their events need no handling.
 */
final class MediaPlayerListener implements PlayerListener {
	/**
	 * Ignores every event, end of media and errors alike; no game state follows from them.
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
	}
}
