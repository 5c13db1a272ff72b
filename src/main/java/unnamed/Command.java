package unnamed;

/**
 * A value handed to a form script, e.g. the command string of the element that ran it.
 */
public final class Command {

	public String text;

	public Command(String text) {
		this.text = text;
	}
}
