package unnamed;

/**
 * What form scripts call on their form: send('cmd') hands a command to the game as an element
 * does, open('sub') shows sub-form sub as "m:" does, back() closes the form as the back key does,
 * close() closes it and returns to its parent, set('id', 'v') sets an element's value (an
 * input's text) or, with no such element, a script value. valueOf gives what {id} stands for: an
 * input's answer, else the element's val, else its text; {focus} is the id of the focused element
 * and {sub.id} is element id of sub-form sub.
 */
public final class FormScriptHook {

	private FormPanel form;

	public FormScriptHook(FormPanel form) {
		this.form = form;
	}

	public final void call(String name, String[] args) {
		if (name.equals("send")) {
			form.forwardEvent(form.focusedItem, args[0]);
		} else if (name.equals("open")) {
			FormPanel sub;
			if ((sub = form.findChildByName(args[0])) != null) {
				form.handle(sub);
				sub.running = true;
			}
		} else if (name.equals("back")) {
			form.goBack();
		} else if (name.equals("close")) {
			form.closeAndReturn();
		} else if (name.equals("set")) {
			BaseElement e = find(args[0]);
			if (e instanceof InputField) {
				((InputField) e).setText(args[1]);
			} else if (e instanceof UiElement) {
				((UiElement) e).value = args[1];
			} else {
				form.getScript().set(args[0], new Command(args[1]));
			}
		}
	}

	public final String valueOf(String id) {
		if (id.equals("focus")) {
			return form.focusedItem == null ? "" : form.focusedItem.id;
		}
		BaseElement e = find(id);
		if (e instanceof InputField) {
			return ((InputField) e).answer;
		}
		if (e instanceof UiElement && ((UiElement) e).value != null) {
			return ((UiElement) e).value;
		}
		return e == null || e.text == null ? "" : e.text;
	}

	private BaseElement find(String id) {
		int dot = id.indexOf('.');
		if (dot > 0) {
			return form.findChildByName(id.substring(0, dot)).findById(id.substring(dot + 1));
		}
		return form.findById(id);
	}
}
