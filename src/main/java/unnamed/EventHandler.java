package unnamed;

/**
 * Callback run with a FormPanel; implementers also provide copy and reset.
 */
public interface EventHandler {
	void handle(FormPanel e);
	EventHandler copy();
	void reset();
}
