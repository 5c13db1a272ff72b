/*
 * Defines a name table and factory for records, with index lookup by name.
 */
package unnamed;

import java.util.Vector;

public abstract class Lookup {

	public abstract RecordSkill create(ItemOwner parent, Vector children, int index);


	public abstract String[] getNames();


	/**
	 * Compares name with each entry in lower case, so "Fire" never matches; a null table gives -1.
	 */
	public final int indexOf(String name) {
		String[] names;
		if ((names = getNames()) != null) {
			for (int i = 0; i < names.length; i++) {
				if (name.equals(names[i].toLowerCase())) {
					return i;
				}
			}
		}
		return -1;
	}
}
