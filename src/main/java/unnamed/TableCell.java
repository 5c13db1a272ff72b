package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Table cell; its row sets its box before painting it. <td> tag: w = width in percent ("25%") or
 * pixels, al "c" = a picture alone is centred, st = style id (a UiSkin box), style "btn" = no
 * highlight under focused text.
 */
public final class TableCell extends Group {

	// 1 = percent, 2 = pixels, 0 = not set
	public byte widthUnit = 0;
	public short widthValue;
	public byte align;
	public String style;

	public TableCell(BaseElement parent) {
		this.parent = parent;
	}

	public final Bounds paint(Graphics g, Bounds bounds) {
		if(styleId != -1) bounds.skin.drawStyledBox(g, left, top, width, height, styleId);
		for(int i = 0; i < childCount; i++) {
			bounds = children[i].paint(g, bounds);
		}
		return bounds;
	}

	public final void parse(AttributeParser parser) throws Exception {
		String t;
		loadId(parser);
		if((t = parser.getAttribute(null, "w")) != null) {
			widthUnit = (byte)(t.endsWith("%") ? 1 : 2);
			widthValue = Short.parseShort(widthUnit == 1 ? t.substring(0, t.length() - 1) : t);
		}
		if("c".equals(parser.getAttribute(null, "al"))) align = 1;
		if((t = parser.getAttribute(null, "st")) != null) styleId = Integer.parseInt(t);
		style = parser.getAttribute(null, "style");
		parseContent(parser, "td");
	}
}
