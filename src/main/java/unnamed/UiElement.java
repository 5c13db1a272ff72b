package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Inherits parent, the clip box, visible, text, bgColor, hitBox, hint and key fields from
 * BaseElement; colours are read as palette[theme][slot].
 */
public final class UiElement extends BaseElement
{

    /**
     * Drawn with skin.drawNumber at the top-left of a TableCell parent, and only while it is
     * greater than zero.
     */
    public byte itemNumber = 0;
    /**
     * Set from the type attribute: menu 1, cell 2, but 3, chat 4, undln 5, rim 6. It stays 0 when
     * the attribute is absent or unknown.
     */
    public byte kind = 0;
    /**
     * 0 flows text character by character, 1 (pl="min") wraps text into centred rows, and 2
     * (pl="s") keeps a single line that scrolls when it is too wide.
     */
    public byte layout = 0;
    /**
     * Icon id drawn on top of the picture; -1 means no overlay.
     */
    public byte overlay = -1;
    /**
     * Advanced once per paint of a visible item and wrapped back to 0 at 127. Its parity
     * alternates the focus borders, and tick/2 selects animation frames.
     */
    private byte tick;
    /**
     * Horizontal offset of the layout 2 marquee, relative to cb.x.
     */
    private short scrollX;
    /**
     * When this equals 2, paint ends by calling goBack on the form.
     */
    private byte mode;
    public char hotkey = 0;
    /**
     * Text colour; when left at this default and a command is set, paint uses palette slot 11
     * instead.
     */
    public int color = palette[theme][3];
    /**
     * Colon-separated command string that dispatch sends; a non-null value makes the item
     * selectable.
     */
    public String command = null;
    /**
     * Script run on the form after every dispatch that gets past the picId checks.
     */
    public String onClick = null;
    /**
     * Script run on the parent form's script engine, not on this form's.
     */
    public String onTap = null;
    /**
     * Run instead of the normal dispatch when picId is 10000.
     */
    public String onFocus = null;
    /**
     * The value "showFight" adds 10000 to the second-last entry of codes before every measure or
     * draw.
     */
    public String value = null;
    /**
     * Decoded from the eq attribute in groups of three digits. When non-null, the picture is
     * measured and drawn through the skin's packed calls instead of by picId.
     */
    public short codes[] = null;
    /**
     * -1 means no picture; 10010 makes dispatch do nothing, and 10000 diverts it to onFocus.
     */
    public short picId = -1;
    public String picName;
    /**
     * Pixels from the centre of the first text row to the menu cursor; it stays 0 until a layout 1
     * text pass has set it.
     */
    private int cursorOffset;
    /**
     * While set, paint draws nothing and hands cb back unchanged.
     */
    public String deleteTarget;
    /**
     * Size of the button or rim frame. Each text pass recomputes it, and the frame is drawn at the
     * start of the next paint, so the first paint uses 0 by 0.
     */
    public short frameWidth = 0;
    public short frameHeight = 0;
    /**
     * The value "lr" makes the frame span the full width even for a single line of text.
     */
    public String buttonName;
    /**
     * "ff" or "fs" makes the item blink; any other value, or null, draws every frame.
     */
    public String flashMode;

    /**
     * Only links the parent; every other field keeps its initial value until loadAttributes or the
     * setters run.
     */
    public UiElement(BaseElement element)
    {
        parent = element;
    }

    /**
     * Draws the item at the cursor cb, moves cb past what was drawn and returns it, so the next
     * sibling continues from there. Drawing is skipped when cb is off screen, but the layout and
     * hit rectangles are still worked out.
     */
    public final Bounds paint(Graphics g, Bounds cb) {
        // Hidden items leave cb and tick untouched.
        if (!visible) {
            return cb;
        }
        tick++;
        if (tick >= 127)
            tick = 0;
        if (deleteTarget != null) 
            return cb;
        // Returns early only when there is no picName, no picture id and the text is null or
        // empty.
        if (picName == null && picId < 0 && ("".equals(text) || text == null)) 
            return cb;
        // The item takes the parent's clip as its own box; width is the wrap limit and is narrowed
        // later for framed kinds.
        clipX = left = parent.clipX;
        clipY = top = parent.clipY;
        clipW = width = parent.clipW;
        // Each entry is {x1, y1, x2, y2} for one drawn run, picture or row.
        Vector hitRects = new Vector();
        short runRect[] = null;
        // hitBox is rebuilt from hitRects on every paint, so contains() always tests the latest layout.
        hitBox = null;
        // Set to the starting row so that, when no rectangle is recorded, the 3px gap test at the
        // end still applies.
        top = cb.y;
        boolean hasFocus = getForm().focusedItem == this;
        if (bgColor != -1 && (parent instanceof TableCell)) {
            g.setColor(bgColor);
            g.fillRoundRect(parent.clipX, parent.clipY, parent.clipW, parent.height, 4, 4);
        }
        // In layout 1 the picture is placed later, after the vertical centring has been worked
        // out.
        if (layout != 1) {
            cb = layoutPicture(g, cb, hitRects, runRect);
        }

        if (text != null) {
            int frameX;
            if (cb.isVisible()) {
                // Button: the upper and lower halves get different fills and the focused state
                // swaps both colours. The frame is centred in layout 1 and left-aligned otherwise.
                if (kind == 3)
                {
                    if (layout == 1)
                        frameX = cb.x + (width - frameWidth) / 2;
                    else
                        frameX = cb.x;

                    if (hasFocus) {
                        g.setColor(palette[theme][35]);
                    } else {
                        g.setColor(palette[theme][24]);
                    }
                    g.fillRoundRect(frameX, cb.y, frameWidth, frameHeight / 2, 4, 4);

                    if (hasFocus) {
                        g.setColor(palette[theme][36]);
                    } else {
                        g.setColor(palette[theme][25]);
                    }

                    g.fillRoundRect(frameX, cb.y + frameHeight / 2, frameWidth, frameHeight / 2, 4, 4);
                    g.setColor(palette[theme][15]);
                    g.drawRoundRect(frameX, cb.y, frameWidth - 1, frameHeight - 1, 5, 5);
                    g.drawRect(frameX + 1, cb.y + 1, (frameWidth - 2) - 1, (frameHeight - 2) - 1);
                    // The focus border alternates between an inset of 1 and of 2 on every tick,
                    // which makes it pulse.
                    if (hasFocus) {
                        g.setColor(0xff00);
                        if (tick % 2 == 0) {
                            g.drawRoundRect(frameX + 1, cb.y + 1, (frameWidth - 2) - 1, (frameHeight - 2) - 1, 3, 3);
                        } else {
                            g.drawRoundRect(frameX + 2, cb.y + 2, (frameWidth - 4) - 1, (frameHeight - 4) - 1, 3, 3);
                        }
                    }
                    // Moves the text 3px right and 2px down inside the frame and takes 6px off the
                    // width, 3 for each side.
                    cb.x += 3;
                    cb.y += 2;
                    width -= 6;
                }
                // Rim: the skin draws the border, passing state 1 when focused and 0 otherwise;
                // the text is shifted just as for buttons.
                if (kind == 6) {
                    if (layout == 1) {
                        frameX = cb.x + (width - frameWidth) / 2;
                    } else {
                        frameX = cb.x;
                    }
                    if (hasFocus) {
                        UiSkin.drawFrameBorder(g, frameX + 1, cb.y + 1, frameWidth - 1, frameHeight - 2, 1);
                    } else {
                        UiSkin.drawFrameBorder(g, frameX + 1, cb.y + 1, frameWidth - 1, frameHeight - 2, 0);
                    }

                    cb.x += 3;
                    cb.y += 2;
                    width -= 6;
                }
                // A focused cell fills the whole parent area before the text is drawn over it.
                if (hasFocus && kind == 2) {
                    g.setColor(palette[theme][37]);
                    g.fillRoundRect(parent.clipX, parent.clipY, parent.clipW, parent.height, 4, 4);
                }
            }
            // The row is at least one line tall, even when a shorter picture started it.
            if (cb.rowHeight < Bounds.lineHeight) {
                cb.rowHeight = (short) Bounds.lineHeight;
            }
            int textLen = text.length();
            int textColor;
            // Focus uses a fixed colour; otherwise a command item still on the default colour
            // takes palette slot 11, and any explicit colour is kept.
            if (hasFocus) {
                textColor = 0x790d3b;
            } else if (command != null && this.color == palette[theme][3]) {
                textColor = palette[theme][11];
            } else {
                textColor = this.color;
            }
            g.setColor(textColor);
            if (layout == 2)
            {
                // Text wider than the box scrolls left 2px per paint. With width 100 and text 150
                // wide, scrollX runs 0, -2, … down to -150, then jumps to 95 so the text comes
                // back in from the right.
                if (Bounds.font.stringWidth(text) > width) {
                    scrollX -= 2;
                    if (scrollX <= -Bounds.font.stringWidth(text)) {
                        scrollX = (short) (width - 5);
                    }
                    if (cb.isVisible()) {
                        // The clip is narrowed to the text box so the scrolling text is cut at its
                        // edges, then the caller's clip is restored.
                        int clipOrgX = g.getClipX();
                        int clipOrgY = g.getClipY();
                        int clipOrgW = g.getClipWidth();
                        int clipOrgH = g.getClipHeight();
                        g.setClip(cb.x, cb.y, width, Bounds.lineHeight);
                        // "ff" and "fs" make the item blink at different rates
                        boolean drawText = true;
                        // With "ff", the text is hidden whenever frameCounter is a multiple of 3, so
                        // it shows 2 frames in 3. With "fs" it shows 4 frames in 5.
                        if (flashMode != null) {
                            if (flashMode.equals("ff")) {
                                drawText = GameCanvas2.frameCounter % 3 > 0;
                            } else if (flashMode.equals("fs")) {
                                drawText = GameCanvas2.frameCounter % 5 > 0;
                            }
                        } else {
                            drawText = true;
                        }
                        if (drawText) {
                            drawText(g, text, cb.x + scrollX, cb.y, Graphics.TOP | Graphics.LEFT, hasFocus);
                        }
                        g.setClip(clipOrgX, clipOrgY, clipOrgW, clipOrgH);
                    }
                } else {
                    // Text that fits is centred on the middle of the box and does not scroll.
                    if (cb.isVisible()) {
                        boolean drawText = true;
                        if (flashMode != null) {
                            if (flashMode.equals("ff")) {
                                drawText = GameCanvas2.frameCounter % 3 > 0;
                            } else if (flashMode.equals("fs")) {
                                drawText = GameCanvas2.frameCounter % 5 > 0;
                            }
                        } else {
                            drawText = true;
                        }
                        if (drawText) {
                            drawText(g, text, cb.x + (width >> 1), cb.y, Graphics.TOP | Graphics.HCENTER, hasFocus);
                        }
                    }
                }
                // The hit area spans the full box width for one line, whether the text scrolls or
                // not.
                hitRects.addElement(new short[] {
                    cb.x, cb.y, (short) (cb.x + width), (short) (cb.y + Bounds.lineHeight)
                });
            } else if (layout == 1) {
                // A picture on the same row takes its width away from the text, so rows wrap in
                // the space that is left.
                if (picId >= 0) {
                    width -= measureWidth(cb);
                }
                String txtRows[] = wrapText(text, width, Bounds.font);
                short textTop = cb.y;
				
                // A frame around several rows, or with btn="lr", spans the whole width plus 6;
                // otherwise it fits the string plus 6. The height is rows times lineHeight plus 4,
                // so two rows at 14 give 32.
                if (kind == 3 || kind == 6) {
                    if (txtRows.length > 1 || buttonName != null && buttonName.equals("lr")) {
                        frameWidth = (short) (width + 6);
                        frameHeight = (short) (Bounds.lineHeight * txtRows.length + 4);
                    } else {
                        frameWidth = (short) (Bounds.font.stringWidth(text) + 6);
                        frameHeight = (short) (Bounds.lineHeight + 4);
                    }
                }
                // Centring applies only when the parent's grandparent is a Form. Picture and text
                // are centred in parent.height separately, and textTop tracks the top of the text.
                if (parent != null && parent.parent != null && parent.parent.parent != null
                        && (parent.parent.parent instanceof Form)) {
                    if (picId >= 0) {
                        // When both picture and text are taller than the cell, only the text
                        // moves, down to the picture's middle.
                        if (measureHeight(cb) > parent.height && txtRows.length * Bounds.lineHeight > parent.height) {
                            if (measureHeight(cb) > txtRows.length * Bounds.lineHeight) {
                                textTop += (measureHeight(cb) - txtRows.length * Bounds.lineHeight) / 2;
                            }
                        } else if (measureHeight(cb) > parent.height) {
                            textTop += (measureHeight(cb) - txtRows.length * Bounds.lineHeight) / 2;
                        } else if (txtRows.length * Bounds.lineHeight <= parent.height) {
                            if (measureHeight(cb) > txtRows.length * Bounds.lineHeight) {
                                cb.y += (parent.height - measureHeight(cb)) / 2;
                                textTop += (parent.height - txtRows.length * Bounds.lineHeight) / 2;
                            } else {
                                textTop += (parent.height - txtRows.length * Bounds.lineHeight) / 2;
                                cb.y = textTop;
                            }
                        }
                    } else if (parent.height > txtRows.length * Bounds.lineHeight) {
                        cb.y += (parent.height - txtRows.length * Bounds.lineHeight) / 2;
                    }
                }
                // The picture is drawn at the centred spot. cb.y is then reset to the text top,
                // since layoutPicture may have wrapped it onto a new row.
                if (picId >= 0) {
                    cb = layoutPicture(g, cb, hitRects, runRect);
                    cb.y = textTop;
                }
                // Half the first row's width, estimated as length times charWidth, shifted after
                // the multiply, plus 3. Four characters at charWidth 12 give 27. layoutPicture reads
                // this on the next paint, so it is 0 on the first.
                cursorOffset = txtRows[0].length() * Bounds.charWidth >> 1;
                cursorOffset += 3;
                // The first row's rectangle; each later row adds its own as the loop moves down.
                hitRects.addElement(new short[] {
                    cb.x, cb.y, (short) (cb.x + width), (short) (cb.y + Bounds.lineHeight)
                });
                for (int i = 0; i < txtRows.length; i++) {
                    if (cb.isVisible()) {
                        boolean drawText = true;
                        if (flashMode != null) {
                            if (flashMode.equals("ff")) {
                                drawText = GameCanvas2.frameCounter % 3 > 0;
                            } else if (flashMode.equals("fs")) {
                                drawText = GameCanvas2.frameCounter % 5 > 0;
                            }
                        } else {
                            drawText = true;
                        }
                        if (drawText) {
                            drawText(g, txtRows[i], cb.x + (width >> 1), cb.y, Graphics.TOP | Graphics.HCENTER, hasFocus);
                        }
                    }
                    // Moves down only between rows, so cb.y ends on the last row and the next
                    // sibling can continue beside it.
                    if (i < txtRows.length - 1) {
                        cb.rowHeight = (short) Bounds.lineHeight;
                        cb.y += cb.rowHeight;
                        hitRects.addElement(new short[] {
                            cb.x, cb.y, (short) (cb.x + width), (short) (cb.y + Bounds.lineHeight)
                        });
                    }
                }
            } else {
                // Start of the text, kept to size the frame once the last run is known.
                short lineX = cb.x;
                short lineY = cb.y;
                for (int i = 0; i < textLen; i++) {
                    char ch = text.charAt(i);
                    // '`' forces a line break
                    if (cb.x + Bounds.charWidth > clipX + width || ch == '`') {
                        // The open run is closed with its bottom at the new row's top, which is
                        // also the old row's bottom.
                        cb.y += cb.rowHeight;
                        if (runRect != null) {
                            runRect[2] = cb.x;
                            runRect[3] = cb.y;
                            hitRects.addElement(runRect);
                            runRect = null;
                        }
                        cb.x = clipX;
                        cb.rowHeight = (short) Bounds.lineHeight;
                        if (ch == '`') {
                            continue;
                        }
                    }
                    // A new run starts at the first character of each row.
                    if (runRect == null) {
                        runRect = new short[4];
                        runRect[0] = cb.x;
                        runRect[1] = cb.y;
                    }
                    if (cb.isVisible()) {
                        boolean drawText = true;
                        if (flashMode != null) {
                            if (flashMode.equals("ff")) {
                                drawText = GameCanvas2.frameCounter % 3 > 0;
                            } else if (flashMode.equals("fs")) {
                                drawText = GameCanvas2.frameCounter % 5 > 0;
                            }
                        } else {
                            drawText = true;
                        }
                        if (drawText) {
                            drawChar(g, ch, cb.x, cb.y, Graphics.TOP | Graphics.LEFT, hasFocus);
                        }
                    }
                    // Characters below 255 advance by their font width, all others by the fixed
                    // charWidth.
                    if (ch < 255) {
                        cb.x += Bounds.font.charWidth(ch);
                    } else {
                        cb.x += Bounds.charWidth;
                    }
                }

                // The last run ends where the cursor stopped, one row height below its top.
                if (runRect != null) {
                    runRect[2] = cb.x;
                    runRect[3] = (short) (cb.y + cb.rowHeight);
                    hitRects.addElement(runRect);
                    // A frame wider than one run is used when more than one rectangle was
                    // collected; picture rectangles added earlier count too. A single run from
                    // x=10 to x=60 gives a frameWidth of 56.
                    if (kind == 3 || kind == 6) {
                        if (hitRects.size() > 1 || (buttonName != null && buttonName.equals("lr"))) {
                            frameWidth = (short) (width + 6);
                        } else {
                            frameWidth = (short) (runRect[2] - lineX + 6);
                        }
                        frameHeight = (short) (runRect[3] - lineY + 4);
                    }
                }
            }
        }
        if (cb.isVisible()) {
            // The focused cell border is drawn after the content so it stays on top, and it
            // alternates between 1px outside the cell and on its edge.
            if (hasFocus && kind == 2) {
                g.setColor(0xff00);
                if (tick % 2 == 0) {
                    g.drawRoundRect(parent.clipX - 1, parent.clipY - 1, parent.clipW + 2, parent.height + 2, 4, 4);
                } else {
                    g.drawRoundRect(parent.clipX, parent.clipY, parent.clipW, parent.height, 4, 4);
                }
            }
        }

        // left and top become the first rectangle's corner, so later code sees where the item
        // really began.
        if (hitBox == null && hitRects.size() > 0) {
            hitBox = new short[hitRects.size()][4];
            hitRects.copyInto(hitBox);
            left = hitBox[0][0];
            top = hitBox[0][1];
        }
        // When the item ended on the row where it started, a 3px gap is left before the next
        // sibling; after a wrap no gap is added.
        if (top == cb.y) {
            cb.x += 3;
        }
        if (mode == 2) {
            getForm().goBack();
        }
        return cb;
    }

    /**
     * Places the picture at the cursor, moving it to a new row when it does not fit, records its
     * hit rectangle, raises the row height to the picture's height, and draws it in the style of
     * kind. The cursor then moves past the picture plus a 2px gap; without a picture, bounds comes
     * back unchanged.
     */
    private Bounds layoutPicture(Graphics g, Bounds bounds, Vector hitRects, short runRect[]) {
        boolean hasFocus = getForm().focusedItem == this;
        if (picId >= 0) {
            short cursorIcon;
            // Inside a table cell, the hit rectangle covers the whole cell rather than just the
            // picture.
            if (parent instanceof TableCell) {
                // A centred cell with no text centres its picture. A height of -32768 marks an
                // unknown height, and vertical centring is then skipped.
                if (((TableCell) parent).align == 1 && text == null) {
                    // With clipX 0, clipW 100 and a 30px picture, x becomes 0 + 50 - 15 = 35.
                    bounds.x = (short) (clipX + (clipW >> 1) - (measureWidth(bounds) >> 1));
                    if (parent.height != -32768) {
                        bounds.y = (short) (clipY + (parent.height >> 1) - (measureHeight(bounds) >> 1));
                    }
                } else if (bounds.x + measureWidth(bounds) > clipX + clipW) {
                    bounds.y += bounds.rowHeight;
                    bounds.x = clipX;
                }
                hitRects.addElement(new short[] {
                    bounds.x, bounds.y, (short) (bounds.x + parent.clipW), (short) (bounds.y + parent.height)
                });
            } else {
                // Outside cells, the picture wraps to a new row at clipX when its right edge would
                // pass the clip.
                if (bounds.x + measureWidth(bounds) > clipX + clipW) {
                    bounds.y += bounds.rowHeight;
                    bounds.x = clipX;
                }
                hitRects.addElement(new short[] {
                    bounds.x, bounds.y, (short) (bounds.x + measureWidth(bounds)),
                    (short) (bounds.y + measureHeight(bounds))
                });
            }
            if (bounds.rowHeight < measureHeight(bounds)) {
                bounds.rowHeight = (short) measureHeight(bounds);
            }
            if (bounds.isVisible()) 
            {
                // Plain picture; while focused, a green frame alternates between 1px outside the
                // picture and on its edge.
                if (kind == 0)
                {
                    boolean draw = true;
                    if (flashMode != null) {
                        if (flashMode.equals("ff")) {
                            draw = GameCanvas2.frameCounter % 3 > 0;
                        } else if (flashMode.equals("fs")) {
                            draw = GameCanvas2.frameCounter % 5 > 0;
                        }
                    } else {
                        draw = true;
                    }
                    if (draw) {
                        drawPicture(g, bounds, bounds.x, bounds.y);
                    }
                    if (hasFocus) {
                        g.setColor(0xff00);
                        if (tick % 2 == 0) {
                            g.drawRect(bounds.x - 1, bounds.y - 1, measureWidth(bounds) + 2, measureHeight(bounds) + 2);
                        } else {
                            g.drawRect(bounds.x, bounds.y, measureWidth(bounds), measureHeight(bounds));
                        }
                    }
                } else if (kind == 1)
                {
                    // A focused menu entry shows a cursor cycling through sprites 151 to 153, one
                    // frame per two ticks. When cursorOffset is known, the cursor sits left of the
                    // centred text.
                    if (hasFocus) {
                        if (this.cursorOffset > 0) {
                            cursorIcon = 151;
                            // With width 100 and cursorOffset 27, the cursor sits 23px from
                            // bounds.x. Ticks 0–1 show 151, 2–3 show 152 and 4–5 show 153. Menu
                            // entries draw only this cursor, never picId.
                            bounds.skin.drawIcon(g, cursorIcon + (tick / 2) % 3, bounds.x + (width >> 1) - this.cursorOffset, bounds.y + 3, 0);
                        } else {
                            cursorIcon = 151;
                            bounds.skin.drawIcon(g, cursorIcon + (tick / 2) % 3, bounds.x, bounds.y + 3, 0);
                        }
                    }
                } else if (kind == 4) {
                    // Chat pictures alternate between picId and picId + 1 every two ticks.
                    bounds.skin.drawIcon(g, picId + (tick / 2) % 2, bounds.x, bounds.y + 3, 0);
                } else if (kind == 2)
                {
                    if (hasFocus) {
                        g.setColor(palette[theme][37]);
                        g.fillRoundRect(parent.clipX, parent.clipY, parent.clipW, parent.height, 4, 4);
                    }
                    boolean draw = true;
                    if (flashMode != null) {
                        if (flashMode.equals("ff")) {
                            draw = GameCanvas2.frameCounter % 3 > 0;
                        } else if (flashMode.equals("fs")) {
                            draw = GameCanvas2.frameCounter % 5 > 0;
                        }
                    } else {
                        draw = true;
                    }
                    if (draw) {
                        drawPicture(g, bounds, bounds.x, bounds.y);
                    }
                } else if (kind == 3) {
                    boolean draw = true;
                    if (flashMode != null) {
                        if (flashMode.equals("ff")) {
                            draw = GameCanvas2.frameCounter % 3 > 0;
                        } else if (flashMode.equals("fs")) {
                            draw = GameCanvas2.frameCounter % 5 > 0;
                        }
                    } else {
                        draw = true;
                    }
                    if (draw) {
                        drawPicture(g, bounds, bounds.x, bounds.y);
                    }
                    // The button focus rectangle alternates between the picture's edge and 1px
                    // inside it.
                    if (hasFocus) {
                        g.setColor(0xff00);
                        if (tick % 2 == 0) {
                            g.drawRect(bounds.x, bounds.y, measureWidth(bounds), measureHeight(bounds));
                        } else {
                            g.drawRect(bounds.x + 1, bounds.y + 1, measureWidth(bounds) - 2, measureHeight(bounds) - 2);
                        }
                    }
                }
                // The overlay is drawn at the picture's top-left, after the picture, so it covers
                // it.
                if (overlay != -1) {
                    boolean draw = true;
                    if (flashMode != null) {
                        if (flashMode.equals("ff")) {
                            draw = GameCanvas2.frameCounter % 3 > 0;
                        } else if (flashMode.equals("fs")) {
                            draw = GameCanvas2.frameCounter % 5 > 0;
                        }
                    } else {
                        draw = true;
                    }
                    if (draw) {
                        bounds.skin.drawIcon(g, overlay, bounds.x, bounds.y, 0);
                    }
                }
                // The number is drawn in white at the cell's corner, not at the picture's
                // position.
                if (itemNumber > 0 && (parent instanceof TableCell)) {
                    boolean draw = true;
                    if (flashMode != null) {
                        if (flashMode.equals("ff")) {
                            draw = GameCanvas2.frameCounter % 3 > 0;
                        } else if (flashMode.equals("fs")) {
                            draw = GameCanvas2.frameCounter % 5 > 0;
                        }
                    } else {
                        draw = true;
                    }
                    if (draw) {
                        g.setColor(0xffffff);
                        TableCell cell = (TableCell) parent;
                        bounds.skin.drawNumber(g, itemNumber, cell.clipX, cell.clipY);
                    }
                }
            }
            bounds.x += measureWidth(bounds) + 2;
        }
        return bounds;
    }

    /**
     * Returns true when the point lies strictly inside any rectangle from the last paint; points
     * on an edge miss. Before the first paint, or when nothing was recorded, hitBox is null and
     * the result is false.
     */
    public final boolean contains(int cx, int cy) {
        if (hitBox != null) {
            for (int i = 0; i < hitBox.length; i++) {
                if (cx > hitBox[i][0] && cy > hitBox[i][1] && cx < hitBox[i][2] && cy < hitBox[i][3]) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Only a visible item with a command can take focus.
     */
    public final boolean isSelectable() {
        if (command != null && visible) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Dispatches only while key 14, 15 or 17 is pressed, consuming the key first.
     */
    public final void activate() {

        FormPanel form = getForm();
        // With no canvas the key test is skipped and nothing is dispatched.
        if (form.canvas != null && (form.canvas.isKeyPressed((byte) 14)
                || form.canvas.isKeyPressed((byte) 15) || form.canvas.isKeyPressed((byte) 17))) {
            form.canvas.consumeKey();
            dispatch();
        }
    }

    /**
     * The coordinates are not checked here; every call dispatches.
     */
    public final void handlePointer(int cx, int cy) {
        dispatch();
    }

    /**
     * Splits str into three-digit decimal groups, so "001002003" gives {1, 2, 3}. A null string,
     * or one whose length is not a multiple of 3, clears codes. The tables are only used in
     * jadMode 0.
     */
    public final void setCodes(String str) {
        byte firstCodeGroups[][] = {
            {
                0, 7, 8, 4, 5, 15
            },
            {
                1, 2, 3, 11, 9, 14
            }
        };
        byte secondCodeRanges[][] = {
            {
                0, 2
            },
            {
                3, 5
            },
            {
                6, 8
            },
            {
                9, 11
            },
            {
                12, 14
            },
            {
                15, 17
            },
            {
                18, 20
            },
            {
                22, 22
            },
            {
                24, 26
            },
            {
                27, 40
            }
        };
        if (str != null && str.length() % 3 == 0) {
            codes = new short[str.length() / 3];
            for (int i = 0; i < codes.length; i++) {
                codes[i] = Short.parseShort(str.substring(i * 3, i * 3 + 3), 10);
                // In jadMode 0, the first entry becomes 0 or 1 by which row of firstCodeGroups lists it.
                // The second becomes the index of the secondCodeRanges range that holds it, so 10 becomes
                // 3. Every later entry except the last is zeroed. A value that no table matches is
                // kept as is.
                if (GameCanvas2.jadMode == 0) {
                    switch (i) {
                        case 0:
                            // Both rows are checked at each column before moving on, so 0 becomes
                            // 0, 1 becomes 1, and 6, which is in neither row, stays 6.
                            for (int j = 0; j < firstCodeGroups[0].length; j++) {
                                if (firstCodeGroups[0][j] == codes[i]) {
                                    codes[i] = 0;
                                    break;
                                }
                                if (firstCodeGroups[1][j] == codes[i]) {
                                    codes[i] = 1;
                                    break;
                                }
                            }

                            break;

                        case 1:
                            // The ranges are inclusive and checked in order, so 25 becomes 8 and
                            // 30 becomes 9.
                            for (short range = 0; range < secondCodeRanges.length; range++) {
                                if (codes[i] < secondCodeRanges[range][0] || codes[i] > secondCodeRanges[range][1]) {
                                    continue;
                                }
                                codes[i] = range;
                                break;
                            }

                            break;

                        default:
                            if (i != codes.length - 1) {
                                codes[i] = 0;
                            }
                            break;
                    }
                } else if (GameCanvas2.jadMode == 1) {
                    // In jadMode 1 only the fifth entry is zeroed, and the rest keep their parsed
                    // values.
                    switch (i) {
                        case 4:
                            codes[i] = 0;
                            break;
                    }
                }
            }

        } else {
            codes = null;
        }
    }

    /**
     * Writes each entry except the last two as three digits, then the second-last taken mod 10000,
     * then "000" in place of the last entry. {1, 2, 10005, 7} gives "001002005000", so the
     * showFight flag and the last value are not written out.
     */
    public final String codesToString() {
        if (codes == null) {
            return null;
        }
        String str = "";
        int i = 0;
        do {
            if (i >= codes.length - 2) {
                break;
            }
            str += codes[i] / 100;
            str += (codes[i] % 100) / 10;
            str += codes[i] % 10;
            i++;
        } while (true);
        str += (codes[codes.length - 2] % 10000) / 100;
        str += ((codes[codes.length - 2] % 10000) % 100) / 10;
        str += (codes[codes.length - 2] % 10000) % 10;
        str += "000";
        return str;
    }

    /**
     * Reads every attribute of the current tag into the fields, then the tag body as text, and
     * finally calls finishTag for "a". A bad c colour is printed and ignored, but a bad bc colour
     * or a bad number throws to the caller.
     */
    public final void loadAttributes(AttributeParser parser)
            throws Exception {
        String str;
        // The picture id is cast to short by setPicId.
        if ((str = parser.getAttribute(null, "pic")) != null) {
            setPicId(Short.parseShort(str));
        }
        if ((str = parser.getAttribute(null, "pica")) != null && !str.equals("")) {
            picName = str;
        }
        try {
            String colorText;
            if ((colorText = parser.getAttribute(null, "c")) != null) {
                color = Integer.parseInt(colorText, 16);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if ((str = parser.getAttribute(null, "bc")) != null && !str.equals("")) {
            bgColor = Integer.parseInt(str, 16);
        }

        loadId(parser);
        if ((str = parser.getAttribute(null, "id")) != null) {
            Integer.parseInt(str);
        }

        // str still holds the pl value at the next test, so layout 2 comes from pl="s".
        if ((str = parser.getAttribute(null, "pl")) != null && str.equals("min")) {
            layout = 1;
        }
        if (str != null && str.equals("s")) {
            layout = 2;
        }
        command = parser.getAttribute(null, "cmd");
        if ((str = parser.getAttribute(null, "num")) != null) {
            itemNumber = Byte.parseByte(str);
        }
        // An unknown type leaves kind unchanged.
        if ((str = parser.getAttribute(null, "type")) != null) {
            if (str.equals("menu")) {
                kind = 1;
            } else if (str.equals("cell")) {
                kind = 2;
            } else if (str.equals("but")) {
                kind = 3;
            } else if (str.equals("chat")) {
                kind = 4;
            } else if (str.equals("undln")) { // underline
                kind = 5;
            } else if (str.equals("rim")) {
                kind = 6;
            }
        }
        if ((str = parser.getAttribute(null, "btn")) != null) {
            buttonName = str;
        }
        this.flashMode = parser.getAttribute(null, "flash");
        this.hint = parser.getAttribute(null, "alt");
        // Only the presence of isa counts; its value is not read.
        if ((str = parser.getAttribute(null, "isa")) != null) {
            hintShown = true;
        }
        if ((str = parser.getAttribute(null, "hk")) != null && str.length() > 0) {
            hotkey = str.charAt(0);
        }
        if ((str = parser.getAttribute(null, "udk1")) != null && str.length() > 0) {
            keyLeft = Byte.parseByte(str);
        }
        if ((str = parser.getAttribute(null, "udk2")) != null && str.length() > 0) {
            keyRight = Byte.parseByte(str);
        }
        if ((str = parser.getAttribute(null, "udk1_s")) != null && str.length() > 0) {
            keyLeftScript = str;
        }
        if ((str = parser.getAttribute(null, "udk2_s")) != null && str.length() > 0) {
            keyRightScript = str;
        }
        onClick = parser.getAttribute(null, "oc");
        onTap = parser.getAttribute(null, "ot");
        onFocus = parser.getAttribute(null, "of");
        value = parser.getAttribute(null, "val");
        // A missing eq attribute gives null, which clears codes.
        setCodes(parser.getAttribute(null, "eq"));
        if ((str = parser.getAttribute(null, "cov")) != null) {
            overlay = Byte.parseByte(str);
        }
        if ((str = parser.getAttribute(null, "del")) != null) {
            deleteTarget = str;
        }
        // Any value other than "n" hides the item, including an empty one.
        if ((str = parser.getAttribute(null, "hide")) != null && !str.equals("n")) {
            visible = false;
        }
        // A hotkey is put in front of the body, so hk="A" and body "x" give "Ax". A body that is
        // empty or all whitespace leaves text as it was.
        String body = parser.getText();
        if (hotkey != 0) {
            body = hotkey + body;
        }
        if (body.trim().length() != 0) {

            text = body;
        }
        finishTag(parser, "a");
    }

    /**
     * Builds a command from command, then ":name=answer" for each input field found by
     * collectLeaves in the order it returns them, then ":" and the form's navTarget. The first
     * token picks the action: "m" opens a named child form, "s" goes back and fills the parent's
     * focused field, and anything else is forwarded as it is. onClick and onTap run after the
     * action.
     */
    public final void dispatch() {
        if (picId == 10010) {
            return;
        }
        FormPanel form = getForm();

        StringBuffer sb = new StringBuffer(command);
        Vector collected = Group.collectLeaves(form, null);
        for (int i = 0; i < collected.size(); i++) {
            BaseElement item;
            if ((item = (BaseElement) collected.elementAt(i)) instanceof InputField) {
                InputField inputField = (InputField) item;
                sb.append(':');
                sb.append(inputField.fieldName);
                sb.append('=');
                sb.append(inputField.answer);
            }
        }

        if (form.navTarget != null) {
            sb.append(':');
            sb.append(form.navTarget);
        }
        // For picId 10000 the built string is only handed to onFocus as cmd, and no action or
        // other script runs.
        if (picId == 10000) {
            if (onFocus != null) {
                form.getScript().set("cmd", new Command(sb.toString()));
                form.getScript().run(onFocus);
            }
            return;
        }

        String cmd;
        // readToken removes tokens from sb, so after the "m" or "s" branch sb holds only what
        // remains.
        if ((cmd = readToken(sb, ':')).equals("m")) 
        {
            FormPanel frm;
            // For "m:shop:qty=3" the child form "shop" gets navTarget "qty=3" and is marked
            // running after being handed to the form.
            if ((frm = form.findChildByName(readToken(sb, ':'))) != null) {
                if (sb.length() > 0) {
                    frm.navTarget = sb.toString();
                }
                form.handle(frm);
                frm.running = true;
            }
        } else if (cmd.equals("s")) {
            form.goBack();
            EventHandler handler;
            FormPanel parentForm;
            // The parent form's focused input field takes this item's text as its label and the
            // next token as its answer.
            if ((handler = form.parent) instanceof FormPanel && (parentForm = (FormPanel) handler) != null
                    && parentForm.focusedItem instanceof InputField) {
                InputField inputField = (InputField) parentForm.focusedItem;
                inputField.label = text;
                inputField.answer = readToken(sb, ':');
            }
        } else {

            // Puts back the token that readToken took. "buy:x" is rebuilt as "buy:x", but a
            // command with no colon, such as "buy", comes back as "buy:".
            sb.insert(0, ':');
            sb.insert(0, cmd);

            form.forwardEvent(this, sb.toString());
        }
        if (onClick != null) 
        {
            // cmd holds sb as it is now, so after "m:shop:qty=3" it is "qty=3", not the full
            // command.
            form.getScript().set("cmd", new Command(sb.toString()));
            form.getScript().run(onClick);
        }
        EventHandler handler;
        // onTap runs on the parent form's script and does not set cmd.
        if (onTap != null && ((handler = form.parent) instanceof FormPanel)) {
            ((FormPanel) handler).getScript().run(onTap);
        }
    }

    /**
     * Removes characters from the front of sb up to and including the first c and returns those
     * before it. For "m:shop:x" it returns "m" and leaves "shop:x". When c is absent it returns
     * the whole rest and leaves sb empty; an empty sb gives "".
     */
    public static String readToken(StringBuffer sb, char c) {
        StringBuffer b = new StringBuffer();
        while (sb.length() > 0) {
            char ch = sb.charAt(0);
            sb.deleteCharAt(0);
            if (ch == c) {
                break;
            }
            b.append(ch);
        }

        return b.toString();
    }

    /**
     * The literal string "null" clears the command, so it can be unset through a string.
     */
    public final void setCommand(String str) {
        if (str != null && str.equals("null")) {
            command = null;
        } else {
            command = str;
        }
    }

    /**
     * Cast to byte, so 200 becomes -56 and the number is then not drawn.
     */
    public final void setItemNumber(int i) {
        itemNumber = (byte) i;
    }

    /**
     * Cast to byte, so 255 becomes -1, which means no overlay.
     */
    public final void setOverlay(int i) {
        overlay = (byte) i;
    }

    public final void setPicId(int i) {
        picId = (short) i;
    }

    public final int getPicId() {
        return picId;
    }

    /**
     * With codes, the second-last entry is reduced mod 10000 before the flag is added again, so
     * repeated calls never pile up: 5 becomes 10005 under showFight, and 10005 goes back to 5 and
     * then 10005 again.
     */
    private int measureWidth(Bounds bounds) {
        if (codes == null) {
            return bounds.skin.widthOf(picId);
        } else {
            codes[codes.length - 2] = (short) (codes[codes.length - 2] % 10000);
            if (value != null && value.equals("showFight")) {
                codes[codes.length - 2] += 10000;
            }
            return bounds.skin.packedWidth(codes);
        }
    }

    /**
     * The packed height is capped at the parent's height unless that height is the -32768 unknown
     * marker.
     */
    private int measureHeight(Bounds bounds) {
        if (codes == null) {
            return bounds.skin.heightOf(picId);
        }

        codes[codes.length - 2] = (short) (codes[codes.length - 2] % 10000);
        if (value != null && value.equals("showFight")) {
            codes[codes.length - 2] += 10000;
        }

        if (parent.height != -32768 && bounds.skin.packedHeight(codes) > parent.height) {
            return parent.height;
        }
        return bounds.skin.packedHeight(codes);
    }

    /**
     * Packed pictures are drawn within the parent's clip width and height, with the same showFight
     * adjustment as the measures.
     */
    private void drawPicture(Graphics g, Bounds bounds, int drawX, int drawY) {
        if (codes == null) {
            bounds.skin.drawIcon(g, picId, drawX, drawY, 0);
        } else {
            codes[codes.length - 2] = (short) (codes[codes.length - 2] % 10000);
            if (value != null && value.equals("showFight")) {
                codes[codes.length - 2] += 10000;
            }

            bounds.skin.drawPacked(g, codes, drawX, drawY, parent.clipW, parent.height, 0);
        }
    }

    /**
     * When focused, fills a highlight box under the string before drawing it. Each anchor bit
     * moves the box, so a 40px string at HCENTER x=60 gets a fill starting at 40. Buttons and
     * cells styled "btn" get no fill, and the colour in use is restored afterwards.
     */
    private void drawText(Graphics g, String str, int originX, int originY, int alignment, boolean hasFocus) {
        if (hasFocus) {
            int strWidth = Bounds.font.stringWidth(str);
            int fillX = originX;
            int fillY = originY;
            int oldColor = g.getColor();
            g.setColor(palette[theme][37]);
            if ((alignment | Graphics.RIGHT) == alignment) {
                fillX = originX - strWidth;
            }
            if ((alignment | Graphics.HCENTER) == alignment) {
                fillX = originX - (strWidth >> 1);
            }
            if ((alignment | Graphics.VCENTER) == alignment) {
                fillY = originY - (Bounds.lineHeight >> 1);
            }
            if ((alignment | Graphics.BOTTOM) == alignment) {
                fillY = originY - Bounds.lineHeight;
            }

            if (kind != 3 && !(parent instanceof TableCell && ((TableCell) parent).style != null
                    && ((TableCell) parent).style.equals("btn"))) {
                g.fillRect(fillX, fillY, strWidth, Bounds.lineHeight);
            }
            g.setColor(oldColor);
        }
        g.drawString(str, originX, originY, alignment);
        // The kind 5 underline runs 2 px above the bottom of the font, under the string as drawn.
        if (kind == 5) {
            int strWidth = Bounds.font.stringWidth(str);
            int strHeight = Bounds.font.getHeight();
            if ((alignment | Graphics.HCENTER) == alignment) {
                originX -= strWidth >> 1;
            }
            g.drawLine(originX, originY + strHeight - 2, originX + strWidth, originY + strHeight - 2);
        }
    }

    /**
     * The single-character form of drawText; paint calls it only with TOP|LEFT, so the kind 5
     * underline starts at originX without adjustment.
     */
    private void drawChar(Graphics g, char ch, int originX, int originY, int alignment, boolean hasFocus) {
        if (hasFocus) {
            int strWidth = Bounds.font.charWidth(ch);
            int fillX = originX;
            int fillY = originY;

            int oldColor = g.getColor();
            g.setColor(palette[theme][37]);
            if ((alignment | Graphics.RIGHT) == alignment) {
                fillX = originX - strWidth;
            }
            if ((alignment | Graphics.HCENTER) == alignment) {
                fillX = originX - (strWidth >> 1);
            }
            if ((alignment | Graphics.VCENTER) == alignment) {
                fillY = originY - (Bounds.lineHeight >> 1);
            }
            if ((alignment | Graphics.BOTTOM) == alignment) {
                fillY = originY - Bounds.lineHeight;
            }
            if (kind != 3 && !(parent instanceof TableCell && ((TableCell) parent).style != null
                    && ((TableCell) parent).style.equals("btn"))) {
                g.fillRect(fillX, fillY, strWidth, Bounds.lineHeight);
            }
            g.setColor(oldColor);
        }
        g.drawChar(ch, originX, originY, alignment);
        if (kind == 5) {
            int charWidth = Bounds.font.charWidth(ch);
            int charHeight = Bounds.font.getHeight();
            g.drawLine(originX, originY + charHeight - 2, originX + charWidth, originY + charHeight - 2);
        }
    }
}
