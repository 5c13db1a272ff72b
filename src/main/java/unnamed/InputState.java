package unnamed;

/**
 * Whether the pointer is held on the game screen, as of the last frame without a form.
 */
public final class InputState {

	public static boolean paused;
}
