package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Line break element with an optional extra height. <br> tag
 */
public final class Spacer extends BaseElement {

	/**
	 * Extra gap in pixels added below the line break.
	 */
	public short spacing = 0; // in pixels
	
	public Spacer(BaseElement parent) {
		this.parent = parent;
	}

	public final Bounds paint(Graphics g, Bounds bounds) {
		
		// Return to the parent's left content edge and drop below the current line, e.g. y 40, rowHeight
		// 12, spacing 4 gives y 56.
		bounds.x = parent.clipX;
		
		// break
		bounds.y += bounds.rowHeight + spacing;
		bounds.rowHeight = 0;
		
		return bounds;
	}
	
	public final void parseAttributes(AttributeParser parser) throws Exception {
		String t;
		
		// height in pixels, or in percent of the parent's height
		if((t = parser.getAttribute(null, "h")) != null) {
			// With a percent, parent height 200 and "10%" give 20.
			if(t.indexOf('%') < 0) spacing = Byte.parseByte(t);
			else if(parent.height > 0) spacing = (short)(parent.height * Byte.parseByte(t.substring(0, t.indexOf('%'))) / 100);
		}
		
		finishTag(parser, "br");
	}
}
