package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Form script interpreter. A program (the <s> tag) holds definitions name(){stmt;stmt}; a
 * statement calls fn('text', ...). In a text, {name} is replaced by a value set on the engine
 * (cmd: the command string of the element that ran the script) or else by the hook's value of the
 * element with that id; braces nest, so {{focus}} is the value of the focused element. Calls of
 * functions the program does not define go to the hook, which ignores unknown ones. run never
 * throws.
 */
public final class ScriptEngine {

	private Hashtable functions = new Hashtable();
	private Hashtable values = new Hashtable();
	private FormScriptHook listener;

	public final void load(String program) {
		Vector defs = split(program, '}');
		for (int i = 0; i < defs.size(); i++) {
			String def = (String) defs.elementAt(i);
			int body = def.indexOf('{');
			if (body > 0) {
				functions.put(def.substring(0, def.indexOf('(')).trim(), def.substring(body + 1));
			}
		}
	}

	public final void setListener(FormScriptHook hook) {
		listener = hook;
	}

	public final void set(String name, Command value) {
		values.put(name, value);
	}

	public final void run(String script) {
		try {
			Vector statements = split(script, ';');
			for (int i = 0; i < statements.size(); i++) {
				String s = (String) statements.elementAt(i);
				int open = s.indexOf('(');
				if (open < 0) {
					continue;
				}
				Vector args = split(s.substring(open + 1, s.lastIndexOf(')')), ',');
				String[] texts = new String[args.size()];
				for (int j = 0; j < texts.length; j++) {
					String arg = ((String) args.elementAt(j)).trim();
					texts[j] = expand(arg.startsWith("'") ? arg.substring(1, arg.length() - 1) : arg);
				}
				String name = s.substring(0, open).trim();
				String body = (String) functions.get(name);
				if (body != null) {
					run(body);
				} else {
					listener.call(name, texts);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String expand(String s) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '{') {
				out.append(c);
				continue;
			}
			int end = i;
			for (int level = 1; level > 0;) {
				c = s.charAt(++end);
				if (c == '{') {
					level++;
				} else if (c == '}') {
					level--;
				}
			}
			String name = expand(s.substring(i + 1, end));
			Command value = (Command) values.get(name);
			out.append(value != null ? value.text : listener.valueOf(name));
			i = end;
		}
		return out.toString();
	}

	/**
	 * Splits at sep outside '…' quotes.
	 */
	private static Vector split(String s, char sep) {
		Vector parts = new Vector();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (c == sep && !quoted) {
				parts.addElement(s.substring(start, i));
				start = i + 1;
			}
		}
		parts.addElement(s.substring(start));
		return parts;
	}
}
