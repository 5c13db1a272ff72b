package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music through MMAPI. Without a sound device nothing plays and the game goes on.
 */
public final class BgmPlayer {

	private String[] files;
	private String[] mimeTypes;
	private Player player;

	/**
	 * kinds gives the kind of each file (1 = music, the only kind shipped); every kind plays the same way.
	 */
	public BgmPlayer(String[] files, String[] mimeTypes, int[] kinds) {
		this.files = files;
		this.mimeTypes = mimeTypes;
	}

	/**
	 * Replaces the current music with file index; loop repeats it forever, else it plays count times.
	 */
	public final void play(int index, int count, boolean loop) {
		stop();
		try {
			player = Manager.createPlayer("".getClass().getResourceAsStream(files[index]), mimeTypes[index]);
			player.setLoopCount(loop ? -1 : count);
			player.start();
		} catch (Throwable e) {
			player = null;
		}
	}

	public final void stop() {
		if (player != null) {
			try {
				player.close();
			} catch (Throwable e) {
			}
			player = null;
		}
	}
}
