package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parser of the form files. kXML reads the XML in relaxed mode, so chat text with a stray '&'
 * or '<' and unclosed tags still parse. The current event's type (2 start tag, 3 end tag, 4 text),
 * name and depth are kept in fields; an end tag has the depth of its start tag.
 */
public final class AttributeParser extends KXmlParser {

	public String tagName;
	public int eventType;
	public int depth;

	public AttributeParser(InputStream in) throws XmlPullParserException {
		setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
		setInput(in, "UTF-8");
	}

	/**
	 * Reading past the end of the document throws, so a loop waiting for a closing tag that never
	 * comes ends.
	 */
	public final int next() throws XmlPullParserException, IOException {
		if (eventType == END_DOCUMENT) {
			throw new EOFException();
		}
		eventType = super.next();
		tagName = getName();
		depth = getDepth();
		return eventType;
	}

	/**
	 * "" at tag events, so text read at a start tag is blank, never null.
	 */
	public final String getText() {
		return eventType == TEXT ? super.getText() : "";
	}

	public final String getAttribute(String namespace, String name) {
		return getAttributeValue(namespace, name);
	}

	/**
	 * Skips forward to the event type with this name at the current depth: from an unknown start
	 * tag to its end tag. Returns at once when already there.
	 */
	public final void expect(int type, String namespace, String name) throws XmlPullParserException, IOException {
		int level = depth;
		while (eventType != type || !name.equals(tagName) || depth != level) {
			next();
		}
	}
}
