package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Table of rows. <tb> tag: gap = space between cells, st = style id and style = style name for
 * cells that have none (both only with a gap), type "n" = no cell borders, "h2" = double borders.
 */
public final class Form extends Group {

	public int gap;
	public String defaultStyle;
	public String type;

	public Form(BaseElement parent) {
		this.parent = parent;
	}

	// the table starts below the current line and takes the parent's content width
	public final Bounds paint(Graphics g, Bounds bounds) {
		if(!visible) return bounds;
		bounds.y += bounds.rowHeight;
		bounds.rowHeight = 0;
		clipX = left = parent.clipX;
		clipY = top = bounds.y;
		clipW = width = parent.clipW;
		for(int i = 0; i < childCount; i++) {
			bounds = children[i].paint(g, bounds);
		}
		clipH = height = (short)(bounds.y - top);
		bounds.x = parent.clipX;
		return bounds;
	}

	public final void parseAttributes(AttributeParser parser) throws Exception {
		String t;
		loadId(parser);
		if((t = parser.getAttribute(null, "gap")) != null) gap = Integer.parseInt(t);
		if((t = parser.getAttribute(null, "st")) != null) styleId = Integer.parseInt(t);
		defaultStyle = parser.getAttribute(null, "style");
		type = parser.getAttribute(null, "type");
		parseContent(parser, "tb");
	}
}
