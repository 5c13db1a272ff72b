/*
 * Runs queued RequestTasks one at a time without blocking. Each call to process first hands a
 * finished canvas.httpTask answer to RequestTask.show, then either starts the head task with the
 * canvas not ready or, once that task is done, makes the canvas ready again and calls finish.
 */
package unnamed;

import java.util.Vector;

/**
 * 通行证请求队列：一次一个，在绘制线程里推进，不等待联网
 */
public final class RequestQueue {
	private static Vector tasks = new Vector();
	private static RequestTask current;

	public static void enqueue(RequestTask task) {
		tasks.addElement(task);
	}

	public static void process() {
		GameCanvas2 canvas = GameCanvas2.instance;
		HttpConnection http = canvas.httpTask;
		if (http != null && http.done) {// g:htp 的应答
			canvas.httpTask = null;
			String body = RequestTask.toText(http.answer);
			if (body == null) {
				canvas.showMessage(GameResources.getString(23));
			} else {
				RequestTask.show(body);
			}
		}
		if (current == null) {
			if (tasks.size() > 0) {
				current = (RequestTask) tasks.elementAt(0);
				tasks.removeElementAt(0);
				current.start();
				canvas.setReady(false);
			}
		} else if (current.isDone()) {
			RequestTask task = current;
			// current is cleared before finish, so a follow-up task that finish enqueues starts on
			// a later call.
			current = null;
			canvas.setReady(true);
			task.finish();
		}
	}
}
