package unnamed;

/**
 * Callback run with a FormPanel; implementers also provide getParent and reset.
 */
public interface EventHandler {
	void handle(FormPanel e);
	EventHandler getParent();
	void reset();
}
