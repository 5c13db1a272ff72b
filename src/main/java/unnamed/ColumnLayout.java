package unnamed;

import javax.microedition.lcdui.Graphics;

import org.xmlpull.v1.XmlPullParser;

/**
 * Table row that dynamically adjusts the widths of its cells to fill its parent. <tr> tag
 * 
 */
public final class ColumnLayout extends Group {
	
	public String heightText;
	
	/**
	 * Short.MIN_VALUE marks a height that was never parsed.
	 */
	public short heightValue = Short.MIN_VALUE;
	// 1 = percent, 2 = pixels, 0 = not set
	public byte heightUnit = 0;

	// height from the first layout that had cells
	public short cachedHeight = 0;
	
	public ColumnLayout(BaseElement parent) {
		this.parent = parent;
	}
	
	// draw children
	public final Bounds paint(Graphics g, Bounds bounds) {
		if(!visible) return bounds;
		width = parent.clipW;
		clipW = width;
		clipX = left = parent.clipX;
		short y0 = bounds.y;
		int rowHeight = 0;
		int cellHeight;
	
		short cols = childCount;
        int space = ((Form)parent).gap;

        // Gaps come off first: width 200, 3 columns, gap 4 leave 192.
        int remainingWidth = clipW - (cols - 1) * space;
        
        if(cols <= 0) {
    		// Tag with no kids
    		if(height > 0) rowHeight = height;
    	} else {
            int[] colWidths = new int[cols];
            int total = 0;
            int set = 0;
        	
        	for(int i = 0; i < cols; i++) {
        		TableCell c = (TableCell)get(i);
        		if(c.widthUnit == 1) {
	    			// Percent cells take their share of the gap-free width, e.g. 25% of 192 is 48.
	    			colWidths[i] = remainingWidth * c.widthValue / 100;
	    			total += colWidths[i];
					set++;
	    		} else if(c.widthUnit == 2) {
	    			colWidths[i] = c.widthValue;
	    			total += colWidths[i];
					set++;
	    		}
        	}
			
			if(cols - set > 0) {
				// Cells still at 0, including ones explicitly 0 wide, split the rest evenly, e.g.
				// 144 over two gives 72 each.
				int defaultCellWidth = (remainingWidth - total) / (cols - set);
		        for(int i = 0; i < cols; i++) {
		        	if(colWidths[i] == 0) {
		        		colWidths[i] = defaultCellWidth;
		        		total += colWidths[i];
		        	}
		        }
				// adjust width because of rounding errors due to integer division
				if(total < remainingWidth) colWidths[cols-1] += remainingWidth - total;
			} else {
				// Only a shortfall goes to the last column; widths adding up to more than
				// remainingWidth are kept.
				if(total < remainingWidth) colWidths[cols-1] += remainingWidth - total;
			}
	        
	        // set style for div border
	        if(space > 0) {
				// use form style if available
				if(((Form)parent).styleId != -1) {
					for(int i = 0; i < cols; i++) {
						BaseElement child = get(i);
						if(child.styleId == -1) 
							child.styleId = ((Form)parent).styleId;
					}
				} else {
					if(((Form)parent).defaultStyle != null) {
						String ds = ((Form)parent).defaultStyle;
				        for(int i = 0; i < cols; i++) {
				        	BaseElement child = get(i);
				        	if(child instanceof TableCell) {
				        		if(((TableCell)child).style == null)
				        			((TableCell)child).style = ds;
				        	}
				        }
					}
				}
	        }
	        
	        // set column bounds and layout
	        int x = left;
			for(int i = 0; i < cols; i++) {
	        	BaseElement col = get(i);

		        col.left = (short)x;
		        col.top = y0;
		        // A 1-pixel inset on each side leaves the content width at width - 2.
		        col.clipX = (short)(col.left + 1);
		        col.clipY = (short)(col.top + 1);
		        col.width = (short)colWidths[i];
		        col.clipW = (short)(col.width - 2);
		        x += col.width;
		        if(i < cols - 1) x += space;
			    
		        bounds.x = col.clipX;
		        bounds.y = col.clipY;
		        bounds.rowHeight = 0;
		        
		    	bounds = col.paint(g, bounds);
	        
		    	bounds.y++;
		    	// Cell height is its content height plus one, at least 1 and at least the row's
		    	// height; every cell gets the row's final height after the loop.
		    	if((cellHeight = bounds.y + bounds.rowHeight - y0) < 1) cellHeight = 1;

				if(rowHeight < cellHeight) rowHeight = cellHeight;
				if(rowHeight < height) rowHeight = height;
				col.height = (short)(rowHeight - 2);
	        }
			height = (short)rowHeight;
			for(int i = 0; i < cols; i++) get(i).height = (short)(rowHeight - 2);
			if(cachedHeight == 0) cachedHeight = (short)rowHeight;

			// bounds now covers the whole row so the visibility check sees it.
			bounds.y = y0;
			bounds.rowHeight = (short)rowHeight;

			x = left;
		    if(bounds.isVisible()) {
		    	g.setColor(BaseElement.palette[BaseElement.theme][15]);
		    	for(int i = 0; i < cols; i++) {
		    		// Type "n" draws no borders and "h2" adds an inner one.
		    		if(((Form)parent).type == null || !((Form)parent).type.equals("n")) {
						g.drawRoundRect(x, y0, colWidths[i], rowHeight, 5, 5);
						if(((Form)parent).type != null && ((Form)parent).type.equals("h2")) {
							g.drawRoundRect(x + 1, y0 + 1, colWidths[i] - 2, rowHeight - 2, 4, 4);
						}
			        	x += colWidths[i];
			        	if(i < cols - 1) x += space;
		    		}
		        }
			}
    	}

	    // The cursor moves to the row's bottom with a fresh line height.
	    bounds.x = parent.clipX;
	    bounds.y = (short)(y0 + rowHeight);
	    bounds.rowHeight = 0;
	    return bounds;
	}
	
	// read row attributes, then parse the cells up to the matching </tr>
	public final void parseAttributes(AttributeParser parser) throws Exception {
		String t;
		
		// Remembers the depth of this <tr> to find its own end tag.
		tagDepth = parser.depth;

		loadId(parser);

		if((t = parser.getAttribute(null, "hide")) != null) {
			// Any value other than "n" hides the row.
			if(!t.equals("n")) {
				visible = false;
			}
		}

		if((heightText = parser.getAttribute(null, "h")) != null) {
			heightText = heightText.trim();
			if(heightText.length() != 0) {
				try {
					if(heightText.indexOf('%') >= 0) {
						// The last character is dropped as the %, so "50%" gives 50; a % placed
						// elsewhere fails parsing and leaves the height unset.
						heightText = heightText.substring(0, heightText.length() - 1);
						heightUnit = 1;
					} else {
						heightUnit = 2;
					}
					
					int parsed = Integer.parseInt(heightText);
					heightValue = (short)parsed;
					
					// percentages are capped at 100
					if(heightUnit == 1 && parsed > 100) heightValue = 100;					
				} catch(Exception e) {
					heightUnit = 0;
				}
			}
		}
				
		// Start tags are parsed as cells; the loop exits only on </tr> at the recorded
		// depth.
		do {
			parser.next();	

			String tagName = parser.tagName;

			// found content
			if(parser.eventType == XmlPullParser.START_TAG) {
				parseTag(parser);

				// assume children will terminate itself
				parser.expect(XmlPullParser.END_TAG, null, tagName);
			}

			if( parser.eventType == XmlPullParser.END_TAG && 
				 parser.tagName.equals("tr") && 
				 tagDepth == parser.depth) {
				break;
			}
		} while(true);
	}
}
