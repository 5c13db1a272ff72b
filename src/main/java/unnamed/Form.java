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

	public final void parseAttributes(AttributeParser mxp) throws Exception {
		String t;
		loadBounds(mxp);
		if((t = mxp.getAttribute(null, "gap")) != null) gap = Integer.parseInt(t);
		if((t = mxp.getAttribute(null, "st")) != null) styleId = Integer.parseInt(t);
		defaultStyle = mxp.getAttribute(null, "style");
		type = mxp.getAttribute(null, "type");
		parseContent(mxp, "tb");
	}
}
