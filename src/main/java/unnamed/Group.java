/*
 * Holds an ordered list of child UI elements and builds that list from markup. parseContent steps
 * the parser to this element's end tag: non-blank text becomes a UiElement, and a known start tag
 * becomes the matching element type through parseTag. add and insert set each child's parent and
 * grow the array as needed. findById, replaceById and remove search nested groups depth-first, and
 * collectLeaves gathers the selectable descendants.
 */
package unnamed;

import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

public abstract class Group extends BaseElement {

	/**
	 * Starts with 4 slots and doubles when full; only the first childCount entries are live.
	 */
	public BaseElement[] children = new BaseElement[4];
	public short childCount = 0;
	public int tagDepth = -1;


	public final void add(BaseElement child) {
		if (children.length <= childCount) {
			grow();
		}
		children[childCount++] = child;
		child.parent = this;
	}


	/**
	 * After the match, later entries shift left one place. Groups met before the match are
	 * searched recursively, so a child held by a nested group is removed there, and this group's
	 * count drops only on a direct match.
	 */
	public final void remove(BaseElement child) {
		boolean found = false;
		for (int i = 0; i < childCount; i++) {
			if (children[i] == child || found) {
				found = true;
				if (i + 1 < children.length) {
					children[i] = children[i + 1];
				}
			} else if (children[i] instanceof Group) {
				((Group) children[i]).remove(child);
			}
		}
		if (found) {
			childCount--;
		}
	}


	public final void removeAt(int index) {
		if (index >= children.length) {
			return;
		}
		remove(children[index]);
	}


	public final void clear() {
		childCount = 0;
		// Swaps in a fresh array instead of clearing slots, so old references are released.
		children = new BaseElement[4];
	}


	/**
	 * Searches depth-first and replaces the first match; the new child takes the old child's left
	 * and top and gets this group as parent. A null id returns false.
	 */
	public final boolean replaceById(String id, BaseElement newChild) {
		if (id == null) {
			return false;
		}
		for (int i = 0; i < childCount; i++) {
			if (id.equals(children[i].id)) {
				newChild.left = children[i].left;
				newChild.top = children[i].top;
				children[i] = newChild;
				newChild.parent = this;
				return true;
			}
			if (children[i] instanceof Group) {
				if (((Group) children[i]).replaceById(id, newChild)) {
					return true;
				}
			}
		}
		return false;
	}


	public final BaseElement get(int index) {
		// Returns null for indices outside 0 to childCount - 1.
		if (childCount > index && index >= 0) {
			return children[index];
		}
		return null;
	}


	public final int indexOf(BaseElement child) {
		for (int i = 0; i < childCount; i++) {
			if (children[i] == child) {
				return i;
			}
		}
		return -1;
	}


	public final void insert(BaseElement child, int pos) {
		// The array may grow even when pos is rejected below; a pos past childCount, such as 5
		// with 3 children, inserts nothing.
		if (children.length <= childCount) {
			grow();
		}
		if (pos <= childCount) {
			for (int i = childCount - 1; i >= pos; i--) {
				children[i + 1] = children[i];
			}
			children[pos] = child;
			child.parent = this;
			childCount++;
		}
	}


	/**
	 * Only br, a, i, tb, tr and td produce children; any other tag adds nothing.
	 */
	public final void parseTag(AttributeParser parser) throws Exception {
		String tag;
		if ((tag = parser.tagName).equals("br")) {
			Spacer br = new Spacer(this);
			br.parseAttributes(parser);
			add(br);
			return;
		}

		if (tag.equals("a")) {
			UiElement el = new UiElement(this);
			el.loadAttributes(parser);
			add(el);
			return;
		}

		if (tag.equals("i")) {
			InputField edit = new InputField(this);
			edit.parseAttributes(parser);
			add(edit);
			return;
		}

		if (tag.equals("tb")) {
			Form form = new Form(this);
			form.parseAttributes(parser);
			add(form);
			return;
		}

		if (tag.equals("tr")) {
			ColumnLayout row = new ColumnLayout(this);
			row.parseAttributes(parser);
			add(row);
			return;
		}

		if (tag.equals("td")) {
			TableCell cell = new TableCell(this);
			cell.parse(parser);
			add(cell);
		}
	}


	public final void parseText(AttributeParser parser) throws Exception {
		String text;
		if ((text = parser.getText()) != null) {
			// Newlines and carriage returns become spaces before trimming, so whitespace-only text
			// adds no element.
			String clean = text.replace('\n', ' ').replace('\r', ' ').trim();
			if (clean.length() > 0) {
				UiElement textEl = new UiElement(this);
				textEl.text = clean;
				add(textEl);
			}
		}
	}


	private void grow() {
		// Doubles capacity, so 4 slots become 8, then 16.
		BaseElement[] newArr = new BaseElement[children.length << 1];
		System.arraycopy(children, 0, newArr, 0, childCount);
		children = newArr;
	}


	public final BaseElement findById(String id) {
		// Checks this element first, then each child in order, depth-first.
		if (super.id != null && super.id.equals(id)) {
			return this;
		}
		for (int i = 0; i < childCount; i++) {
			BaseElement found;
			if ((found = get(i).findById(id)) != null) {
				return found;
			}
		}
		return null;
	}


	public static Vector collectLeaves(Group parent, Vector acc) {
		if (acc == null) {
			acc = new Vector();
		}
		short count = parent.childCount;
		for (int i = 0; i < count; i++) {
			BaseElement child;
			// A selectable child is collected without descending into it; only groups that are not
			// selectable are searched further.
			if ((child = parent.get(i)).isSelectable()) {
				acc.addElement(child);
			} else if (child instanceof Group) {
				collectLeaves((Group) child, acc);
			}
		}
		return acc;
	}


	/**
	 * Parses text and child tags up to the end tag of this element, the one at the current depth.
	 */
	public final void parseContent(AttributeParser parser, String tag) throws Exception {
		// The depth is recorded before advancing, so a nested tag with the same name but a
		// different depth does not end the loop. After parseTag returns, the parser must be on
		// that child's end tag, or expect fails.
		int level = parser.depth;
		do {
			parser.next();
			String name = parser.tagName;
			parseText(parser);
			if (parser.eventType == XmlPullParser.START_TAG) {
				parseTag(parser);
				parser.expect(XmlPullParser.END_TAG, null, name);
			}
		} while (parser.eventType != XmlPullParser.END_TAG || !parser.tagName.equals(tag) || parser.depth != level);
	}
}
