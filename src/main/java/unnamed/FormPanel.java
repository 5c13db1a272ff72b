/*
 * Implements a scripted UI panel that builds itself from form markup and then draws and drives
 * itself on each frame. parse reads the attributes, sizes and places the panel, parses nested
 * forms, scripts and elements, and ends with layout, which works out the scrollable content
 * rectangle. Each frame, render runs the open, periodic and lifetime logic, then calls paint,
 * which draws the frame, tabs, children, hint, soft keys, title and scroll bar and polls the keys.
 * Panels stack through child and parent, and input always goes down to the topmost child. In a
 * tabbed panel the numbered sub forms are pages, and copyFrom moves a page's content into this
 * panel. The static inputEnabled flag gates pointer input and key polling for every panel.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.xmlpull.v1.XmlPullParser;

public final class FormPanel extends Group implements EventHandler {
	/**
	 * Gets handle calls when this panel closes or its lifetime runs out; setParent and handle set
	 * it.
	 */
	public EventHandler parent;
	/**
	 * The panel shown on top of this one. render paints it after this panel, and every input
	 * method hands off to it while it is set.
	 */
	public FormPanel child;
	/**
	 * The overlay bar rectangle (barX, barY, barWidth, barHeight) uses -32768 to mean unset.
	 * layout fills it in from the alignment, and paint uses it for the overlay.
	 */
	private short barX = -32768;
	public GameCanvas2 overlay;
	private String openScript;
	/**
	 * Nested forms parsed from this panel's markup. In a tabbed panel, parse moves the numerically
	 * named ones into numericChildren.
	 */
	private Vector subForms = new Vector(0);
	/**
	 * The first letter of the "up" tag's t attribute; 110 is 'n', which leaves the overlay bar out
	 * of layout.
	 */
	private byte alignment = 110;
	public boolean upMarked;
	/**
	 * Text of the "ob" attribute. goBack reads a script token and a stop flag from it, split on
	 * ':'.
	 */
	private StringBuffer commandBuffer = new StringBuffer();
	/**
	 * Set by paint only when a scroll bar is drawn and reset to -1 by copyFrom. While it is -1,
	 * onPointerPressed skips scroll bar hits.
	 */
	private int thumbOffset = -1;
	private int thumbLength = -1;
	/**
	 * Content height measured in the last paint, from the final layout cursor minus scrollY. Used
	 * for the scroll bar and drag clamping.
	 */
	public int totalHeight;
	private short barWidth = -32768;
	/**
	 * Pointer y captured when the thumb is pressed; -1 means no drag is active.
	 */
	private int dragY = -1;
	private short barHeight = -32768;
	public BaseElement focusedItem;
	/**
	 * Layout cursor that render fills with the content origin and passes to paint on each frame.
	 */
	public Bounds bounds = new Bounds();
	/**
	 * "ld" places the panel at the bottom left. "fw" makes handle place it next to the parent's
	 * focused item.
	 */
	private String layoutMode;
	private String closeScript;
	/**
	 * Runs every refreshRate-th rendered frame while running is true.
	 */
	public String runScript;
	private short barY = -32768;
	/**
	 * When set, paint draws only the children, with no background, title, soft keys or key
	 * polling, and setParent registers the panel as the canvas overlay form.
	 */
	public String template = null;
	public String type = "";
	public boolean running;
	/**
	 * Makes the next render run openScript once; handle sets it on each panel it opens.
	 */
	public boolean pendingOpen;
	public static int counter;
	private GameCanvas2 handler;
	/**
	 * A positive value from "ub" stops goBack from detaching this panel.
	 */
	private int keepOpen = 0;
	private ScriptEngine script;
	/**
	 * Y at which content starts. It equals clipY when scrolled to the top and goes lower as
	 * content scrolls up.
	 */
	private int scrollY = -32768;
	/**
	 * Lifetime in the "lc" attribute's units; render closes the panel once it has passed.
	 */
	private String lifetime = null;
	/**
	 * Time at which the lifetime clock started; 0 means not started.
	 */
	public long lastTick = 0L;
	/**
	 * When the current focus began; paint's hint timer counts from it.
	 */
	public long focusTime = 0L;
	public String title;
	public GameCanvas canvas;
	public static int titleHeight = Bounds.lineHeight + 6;
	public static int margin = 5;
	public static int gap = 2;
	public static int labelHeight = Bounds.lineHeight + 4;
	private static boolean inputEnabled = true;
	/**
	 * The run script fires only on frames where tickCounter is a multiple of this value.
	 */
	public int refreshRate = 1;
	/**
	 * "n" drops the inner gradient panel and its border on full-screen panels.
	 */
	public String chrome = "";
	public String leftKeyText;
	public String rightKeyText;
	public String okScript;
	public String navTarget;
	/**
	 * Number of tabs from the "lab" attribute; a value above zero turns on the tab strip, tab keys
	 * and tab hit testing.
	 */
	public int labelTotal;
	public int selectedTab;
	public String labelText;
	/**
	 * Hotkey char for this panel as a tab page; parse also puts it in front of labelText.
	 */
	public char labelKey = '\0';
	/**
	 * firstVisible and lastVisible bound the window of tabs shown in the strip; paint and the tab
	 * handlers move it.
	 */
	public int firstVisible;
	public int lastVisible;
	/**
	 * Left edge of the right scroll arrow, saved by paint so labelHit can test it.
	 */
	public int arrowX;
	/**
	 * Per-tab flags sized to labelTotal; a set flag makes that tab's label blink.
	 */
	public boolean[] labelHidden;
	/**
	 * Marquee text scrolled between the soft keys; a tabbed panel gets a default hint if "msg" is
	 * absent.
	 */
	public String message;
	public short marqueeX;
	public int tickCounter;
	public static int softKeyHeight = FormPanel.titleHeight;
	/**
	 * One {left, top, right, bottom} short array per tab drawn, in order from firstVisible,
	 * rebuilt on every paint.
	 */
	public Vector labelBounds;
	/**
	 * Tab pages found by id "0", "1", and so on through findNumericChild.
	 */
	public Vector numericChildren;

	/**
	 * Only stores the canvas and handler; parse or load must follow before the panel has a size,
	 * position or content.
	 */
	public FormPanel(final GameCanvas canvas, final GameCanvas2 handler) {
		this.setCanvas(canvas, handler);
	}

	/**
	 * Leaves canvas and handler unset.
	 */
	public FormPanel() {
	}

	private void setCanvas(final GameCanvas canvas, final GameCanvas2 handler) {
		this.canvas = canvas;
		this.handler = handler;
	}

	/**
	 * Steps run in order: the pending open script, this panel's paint, the child's render, the
	 * periodic script, then the lifetime check.
	 */
	public final void render(final Graphics graphics, final UiSkin skin) {
		// Clearing the flag first makes the open script run once for each opening.
		if (this.pendingOpen && this.openScript != null) {
			this.pendingOpen = false;
			this.getScript().run(this.openScript);
		}
		// A full-screen child covers this panel completely, so this panel is not painted at all.
		if (this.child == null || !this.child.isFullScreen()) {
			// The cursor starts at the content rectangle's left edge and at the current scroll
			// offset.
			this.bounds.x = this.clipX;
			this.bounds.y = (short) this.scrollY;
			this.bounds.clipHeight = this.clipH;
			this.bounds.clipY = this.clipY;
			this.bounds.skin = skin;
			this.paint(graphics, this.bounds);
		}
		if (this.child != null) {
			this.child.render(graphics, skin);
		}
		if (this.runScript != null && this.running) {
			++this.tickCounter;
			// Wraps the counter so the modulo below keeps working over long sessions.
			if (this.tickCounter > 65535) {
				this.tickCounter = 0;
			}
			// For example, with refreshRate 3 the script runs on ticks 3, 6, 9 and so on.
			if (this.tickCounter % this.refreshRate == 0) {
				this.getScript().run(this.runScript);
			}
		}
		// The clock starts on the first frame after opening or after it was cleared.
		if (this.lifetime != null && this.lastTick == 0L) {
			this.lastTick = GameCanvas.currentTime;
		}
		// the lifetime is given in (roughly) seconds
		if (this.lifetime != null && (GameCanvas.currentTime - this.lastTick) >> 10 > Integer.parseInt(this.lifetime) && this.parent != null) {
			// Reached once the elapsed milliseconds shifted right by 10 exceed the lifetime. For
			// "3" that first holds at 4096 ms. Passing this.child to the parent replaces this
			// panel in the chain with its own child, or with null. Clearing lastTick restarts the
			// clock on the next opening.
			this.lastTick = 0L;
			this.parent.handle(this.child);
		}
	}

	/**
	 * Draws the panel with bounds as the layout cursor and returns the cursor after the children
	 * have moved it on. Painting order matters: background, children, hint, overlay bar, soft
	 * keys, title, frame, scroll bar, then key polling.
	 */
	public final Bounds paint(final Graphics graphics, Bounds bounds) {
		// A hidden panel returns the cursor unchanged, so its children are not drawn and its keys
		// are not polled.
		if (!this.visible) {
			return bounds;
		}
		graphics.setClip(this.left, this.top, this.width, this.height);
		// Template panels skip every background.
		if (this.template == null) {
			if (this.isFullScreen() && !this.isCompact()) {
				// With chrome "n", a full-screen panel gets only the plain rounded background.
				if (this.chrome.equals("n")) {
					graphics.setColor(BaseElement.palette[BaseElement.theme][2]);
					graphics.fillRoundRect(0, 0, this.width, this.height, 5, 5);
				}
				else {
					graphics.setColor(BaseElement.palette[BaseElement.theme][2]);
					graphics.fillRoundRect(0, 0, this.width, this.height, 5, 5);
					// The inner panel is inset 5 px and starts below the title strip plus a 2 px
					// gap, with the same space kept at the bottom for the soft keys. With height
					// 320 and titleHeight 18, panelH is 320 - 50 - 1 = 269.
					final int panelX = this.left + 5;
					final int panelY = this.top + 5 + FormPanel.titleHeight + 2;
					final int panelW = this.width - 10;
					final int panelH = this.height - (5 + FormPanel.titleHeight + 2) * 2 - 1;
					// gradient rows; the first two and last two rows are shortened to round the corners
					for (int it = 0; it < panelH; ++it) {
						graphics.setColor(BaseElement.gradientColor(BaseElement.palette[BaseElement.theme][0], BaseElement.palette[BaseElement.theme][1], it, panelH));
						if (it == 0 || it == panelH - 1) {
							graphics.fillRect(panelX + 2, panelY + it, panelW - 4, 1);
						}
						else if (it == 1 || it == panelH - 2) {
							graphics.fillRect(panelX + 1, panelY + it, panelW - 2, 1);
						}
						else {
							graphics.fillRect(panelX, panelY + it, panelW, 1);
						}
					}
					// The tab strip sits 2 px below the inner panel's top edge, labelHeight tall.
					if (this.labelTotal > 0) {
						graphics.setColor(BaseElement.palette[BaseElement.theme][30]);
						graphics.fillRoundRect(panelX, panelY + 2, panelW - 1, FormPanel.labelHeight, 5, 5);
						int tabX = panelX + 2;
						// The left arrow appears only when tabs have scrolled off to the left, and
						// it takes up 12 px.
						if (this.firstVisible > 0) {
							GameCanvas2.resources.drawIcon(graphics, 7, tabX, panelY + 2 + (FormPanel.labelHeight - 10) / 2, 0);
							tabX += 12;
						}
						// Rebuilt on every paint so pointer hit tests always match the tabs last
						// drawn.
						this.labelBounds = new Vector();
						for (int tabIndex = this.firstVisible; tabIndex < this.labelTotal; ++tabIndex) {
							final FormPanel tab;
							// An index with no page draws nothing and leaves tabX alone, but still
							// becomes lastVisible below.
							if ((tab = this.findNumericChild("" + tabIndex)) != null) {
								int tabWidth;
								// A tab is its label width plus 4 px; a tab with no label is sized
								// by a fixed fallback string.
								if (tab.labelText != null) {
									tabWidth = GameCanvas2.instance.font.stringWidth(tab.labelText) + 4;
								}
								else {
									tabWidth = GameCanvas2.instance.font.stringWidth("没有") + 4;
								}
								if (this.selectedTab == tabIndex) {
									graphics.setColor(BaseElement.palette[BaseElement.theme][24]);
								}
								else {
									graphics.setColor(BaseElement.palette[BaseElement.theme][25]);
								}
								// Four short lines, two inset by 2 px and two by 1 px, round the
								// tab's top corners above the filled body.
								graphics.drawLine(tabX + 2, panelY + 2, tabX + 2 + tabWidth - 4, panelY + 2);
								graphics.drawLine(tabX + 2, panelY + 2 + 1, tabX + 2 + tabWidth - 4, panelY + 2 + 1);
								graphics.drawLine(tabX + 1, panelY + 2 + 2, tabX + 1 + tabWidth - 2, panelY + 2 + 2);
								graphics.drawLine(tabX + 1, panelY + 2 + 3, tabX + 1 + tabWidth - 2, panelY + 2 + 3);
								graphics.fillRect(tabX, panelY + 2 + 4, tabWidth + 1, FormPanel.labelHeight - 4);
								if (this.selectedTab == tabIndex) {
									graphics.setColor(BaseElement.palette[BaseElement.theme][3]);
								}
								else {
									graphics.setColor(BaseElement.palette[BaseElement.theme][11]);
								}
								// Hidden labels blink: they are drawn only while frameCounter / 2 is
								// odd, so they switch on and off every two ticks.
								if (tab.labelText != null && (!this.labelHidden[tabIndex] || GameCanvas2.frameCounter / 2 % 2 > 0)) {
									graphics.drawString(tab.labelText, tabX + 2, panelY + 2 + 1, Graphics.TOP | Graphics.LEFT);
								}
								// Moves past the tab and a 3 px gap; the stored rectangle below
								// works out the tab's left edge from this advanced value.
								tabX += tabWidth + 3;
								if (this.labelBounds != null) {
									this.labelBounds.addElement(new short[] { (short) (tabX - tabWidth - 3), (short) (panelY + 2), (short) (tabX - 3), (short) (panelY + 2 + FormPanel.labelHeight) });
								}
								final FormPanel nextTab;
								// Looks ahead at the next tab to decide whether the strip has room
								// for it.
								if (tabIndex < this.labelTotal - 1 && (nextTab = this.findNumericChild("" + (tabIndex + 1))) != null) {
									int nextWidth;
									if (nextTab.labelText != null) {
										nextWidth = GameCanvas2.instance.font.stringWidth(nextTab.labelText) + 4;
									}
									else {
										nextWidth = GameCanvas2.instance.font.stringWidth("没有") + 4;
									}
									// stop when the next tab (plus the scroll arrow) no longer fits
									if (tabX + nextWidth > this.width - 5 - 3 || (tabIndex < this.labelTotal - 2 && tabX + nextWidth + 10 > this.width - 5 - 3)) {
										// The strip ends at this tab. If the selection lies beyond
										// it, both ends shift right by the difference. For
										// example, with lastVisible 3 and selectedTab 5, both
										// move up by 2, and the next paint draws the shifted
										// range.
										this.lastVisible = tabIndex;
										if (this.lastVisible < this.selectedTab) {
											this.firstVisible += this.selectedTab - this.lastVisible;
											this.lastVisible += this.selectedTab - this.lastVisible;
										}
										// The break skips the lastVisible assignment after the if,
										// so lastVisible keeps the value set here.
										break;
									}
								}
							}
							// Each index that did not break the loop becomes the last visible one.
							this.lastVisible = tabIndex;
						}
						// Tabs remain to the right, so an arrow is drawn after the last tab,
						// clamped to end 10 px before the right inset; labelHit tests this
						// position.
						if (this.lastVisible < this.labelTotal - 1) {
							this.arrowX = ((tabX < this.width - 5 - 3 - 10) ? tabX : (this.width - 5 - 3 - 10));
							GameCanvas2.resources.drawIcon(graphics, 29, this.arrowX, panelY + 2 + (FormPanel.labelHeight - 10) / 2, 0);
						}
					}
				}
			}
			else if (this.title != null) {
				// A windowed panel with a title fills its body below the title strip and a 2 px
				// gap.
				final int bodyY = this.top + FormPanel.titleHeight + 2;
				final int bodyH = this.height - FormPanel.titleHeight - 2;
				for (int row = 0; row < bodyH; ++row) {
					graphics.setColor(BaseElement.gradientColor(BaseElement.palette[BaseElement.theme][4], BaseElement.palette[BaseElement.theme][5], row, bodyH));
					if (row == 0 || row == bodyH - 1) {
						graphics.fillRect(this.left + 2, bodyY + row, this.width - 4, 1);
					}
					else if (row == 1 || row == bodyH - 2) {
						graphics.fillRect(this.left + 1, bodyY + row, this.width - 2, 1);
					}
					else {
						graphics.fillRect(this.left, bodyY + row, this.width, 1);
					}
				}
				// A 2 px separator under the title, drawn in the last gradient colour the loop
				// set.
				graphics.fillRect(this.left + 3, this.top + FormPanel.titleHeight, this.width - 6, 2);
			}
			else {
				for (int i = 0; i < this.height; ++i) {
					graphics.setColor(BaseElement.gradientColor(BaseElement.palette[BaseElement.theme][4], BaseElement.palette[BaseElement.theme][5], i, this.height));
					if (i == 0 || i == this.height - 1) {
						graphics.fillRect(this.left + 2, this.top + i, this.width - 4, 1);
					}
					else if (i == 1 || i == this.height - 2) {
						graphics.fillRect(this.left + 1, this.top + i, this.width - 2, 1);
					}
					else {
						graphics.fillRect(this.left, this.top + i, this.width, 1);
					}
				}
			}
			// A second extra skin sprite, when present, is drawn centred on the panel.
			if (UiSkin.extraSprites != null && UiSkin.extraSprites[1] != null) {
				graphics.drawImage(UiSkin.extraSprites[1].image, this.left + (this.width >> 1), this.top + (this.height >> 1), Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		// Narrows the clip to the content rectangle; the +1 includes the right and bottom edges.
		graphics.clipRect(this.clipX, this.clipY, this.clipW + 1, this.clipH + 1);
		FormPanel firstTab;
		// A tabbed panel with no children yet loads page "0" on its first paint.
		if (this.labelTotal > 0 && this.childCount == 0 && (firstTab = this.findNumericChild("0")) != null) {
			this.copyFrom(firstTab);
			this.focusedItem = null;
			bounds.rowHeight = 0;
			this.scrollY = this.clipY;
		}
		// Each child returns bounds advanced past itself, so after the loop bounds.y +
		// bounds.rowHeight is the bottom of the content.
		bounds.rowHeight = 0;
		// Each child draws at the cursor and returns it moved on for the next child.
		for (int j = 0; j < this.childCount; ++j) {
			bounds = this.get(j).paint(graphics, bounds);
		}
		// Template panels stop here, so they draw no hint, soft keys or title and never poll keys.
		if (this.template != null) {
			return bounds;
		}
		graphics.setClip(this.left, this.top, this.width, this.height);
		// For example, with scrollY 40 and a final cursor at y 300 with rowHeight 20, totalHeight
		// is 280.
		this.totalHeight = bounds.y + bounds.rowHeight - this.scrollY;
		graphics.setColor(3);
		// the hint of the focused item shows from 1 to 11 seconds after focusing, or always if hintShown is set
		String hint;
		if (this.focusedItem != null && (hint = this.focusedItem.hint) != null && ((!this.focusedItem.hintShown && GameCanvas.currentTime - this.focusTime > 1000L && GameCanvas.currentTime - this.focusTime < 11000L) || this.focusedItem.hintShown)) {
			int hintWidth;
			// A hint for an item as wide as the screen is narrowed by 15 px and one char so it
			// fits after the one-char indent.
			if (this.focusedItem.width == GameCanvas.screenWidth) {
				hintWidth = this.focusedItem.width - 15 - Bounds.charWidth;
			}
			else {
				hintWidth = this.focusedItem.width;
			}
			final String[] hintLines = BaseElement.wrapText(hint, hintWidth, Bounds.font);
			int hintX = this.focusedItem.left + Bounds.charWidth;
			final int hintHeight = hintLines.length * Bounds.lineHeight + 2;
			int hintY = this.focusedItem.top - hintHeight;
			// A hint that runs off the right edge is moved left to end 2 px before it.
			if (hintX + hintWidth > GameCanvas.screenWidth) {
				hintX = GameCanvas.screenWidth - hintWidth - 2;
			}
			// A one-line hint box shrinks to its text width only after the edge check, so the box
			// stays where that check put it.
			if (hintLines.length == 1) {
				hintWidth = hintLines[0].length() * Bounds.charWidth + 2;
			}
			// With no room above the item inside the content area, the hint goes one line below
			// the item's top.
			if (hintY < this.clipY) {
				hintY = this.focusedItem.top + Bounds.lineHeight;
			}
			graphics.setColor(16513201);
			graphics.fillRect(hintX, hintY, hintWidth, hintHeight);
			graphics.setColor(8421504);
			for (int k = 0; k < hintLines.length; ++k) {
				graphics.drawString(hintLines[k], hintX + 1, hintY + 1 + k * Bounds.lineHeight, Graphics.TOP | Graphics.LEFT);
			}
			graphics.drawRect(hintX, hintY, hintWidth, hintHeight);
		}
		// The overlay bar area from layout is cleared and handed to the overlay to draw.
		if (this.overlay != null) {
			graphics.setClip(this.barX, this.barY, this.barWidth, this.barHeight);
			graphics.setColor(4078132);
			graphics.fillRect(this.barX, this.barY, this.barWidth + 1, this.barHeight);
			this.overlay.onFormItemPaint(this, graphics, this.barX, this.barY);
		}
		graphics.setColor(16383622);
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// Soft keys
		if (this.isFullScreen() && !this.isCompact()) {
			// The soft key bar copies the title bar's look: inset 5 px, 1 px and 2 px corner
			// rounding on its rows, and a double border.
			final int keysX = this.left + 5;
			final int keysY = this.height - (5 + FormPanel.softKeyHeight);
			final int keysW = this.width - 10;
			for (int it = 0; it < FormPanel.softKeyHeight; ++it) {
				graphics.setColor(BaseElement.gradientColor(BaseElement.palette[BaseElement.theme][19], BaseElement.palette[BaseElement.theme][20], it, FormPanel.softKeyHeight));
				if (it == 0 || it == FormPanel.softKeyHeight - 1) {
					graphics.fillRect(keysX + 2, keysY + it, keysW - 4, 1);
				}
				else if (it == 1 || it == FormPanel.softKeyHeight - 2) {
					graphics.fillRect(keysX + 1, keysY + it, keysW - 2, 1);
				}
				else {
					graphics.fillRect(keysX, keysY + it, keysW, 1);
				}
			}
			graphics.setColor(BaseElement.palette[BaseElement.theme][22]);
			graphics.drawRoundRect(this.left + 5, keysY, this.width - 11, FormPanel.softKeyHeight - 1, 5, 5);
			graphics.drawRect(this.left + 6, keysY + 1, this.width - 13, FormPanel.softKeyHeight - 3);
			graphics.setColor(16383622);
			String rightKeyText;
			if (this.rightKeyText != null) {
				rightKeyText = this.rightKeyText;
			}
			else {
				rightKeyText = "返回";
			}
			// The right key is always labelled, with a fixed fallback text when rightKeyText is
			// unset.
			graphics.drawString(rightKeyText, GameCanvas.screenWidth - 14, GameCanvas.screenHeight - 5 - 3, Graphics.BOTTOM | Graphics.RIGHT);
			// The left key is labelled only when something can be confirmed: a focused item (input
			// fields get their own label) or an okScript.
			if (this.focusedItem != null) {
				String leftKeyText;
				if (this.focusedItem instanceof InputField) {
					leftKeyText = "输入";
				}
				else if (this.leftKeyText != null) {
					leftKeyText = this.leftKeyText;
				}
				else {
					leftKeyText = "确定";
				}
				graphics.drawString(leftKeyText, 14, GameCanvas.screenHeight - 5 - 3, Graphics.BOTTOM | Graphics.LEFT);
			}
			else if (this.okScript != null) {
				String leftKeyText;
				if (this.leftKeyText != null) {
					leftKeyText = this.leftKeyText;
				}
				else {
					leftKeyText = "确定";
				}
				graphics.drawString(leftKeyText, 14, GameCanvas.screenHeight - 5 - 3, Graphics.BOTTOM | Graphics.LEFT);
			}
			// scrolling message between the two soft keys
			if (this.message != null) {
				final int stringWidth = Bounds.font.stringWidth(this.message);
				// The marquee runs between the soft key labels, each side keeping 14 px, two chars
				// and 10 px.
				final int marqueeWidth = GameCanvas.screenWidth - (14 + Bounds.charWidth * 2 + 10) * 2;
				graphics.setClip(14 + Bounds.charWidth * 2 + 10, keysY, marqueeWidth, FormPanel.softKeyHeight - 3);
				// Moves 2 px per paint. With text 100 px wide and an 80 px area, it starts at 0,
				// reaches -96 after 48 paints (at or below -95) and jumps back to 75.
				this.marqueeX -= 2;
				if (this.marqueeX <= -stringWidth + 5) {
					this.marqueeX = (short) (marqueeWidth - 5);
				}
				graphics.drawString(this.message, 14 + Bounds.charWidth * 2 + 10 + this.marqueeX, GameCanvas.screenHeight - 5 - 3, Graphics.BOTTOM | Graphics.LEFT);
				graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			}
		}
		// Title
		if (this.title != null) {
			if (this.isFullScreen() && !this.isCompact()) {
				final int titleX = this.left + 5;
				final int titleY = this.top + 5;
				final int titleW = this.width - 10;
				for (int l = 0; l < FormPanel.titleHeight; ++l) {
					graphics.setColor(BaseElement.gradientColor(BaseElement.palette[BaseElement.theme][19], BaseElement.palette[BaseElement.theme][20], l, FormPanel.titleHeight));
					if (l == 0 || l == FormPanel.titleHeight - 1) {
						graphics.fillRect(titleX + 2, titleY + l, titleW - 4, 1);
					}
					else if (l == 1 || l == FormPanel.titleHeight - 2) {
						graphics.fillRect(titleX + 1, titleY + l, titleW - 2, 1);
					}
					else {
						graphics.fillRect(titleX, titleY + l, titleW, 1);
					}
				}
				graphics.setColor(BaseElement.palette[BaseElement.theme][21]);
				// Counts horizontal grid lines as (titleHeight - 8) / 7 + 1; with titleHeight 18
				// that is two lines, at 4 and 11 px.
				for (int line = 0; line <= (FormPanel.titleHeight - 8) / 7; ++line) {
					graphics.drawLine(this.left + 5, this.top + 5 + 4 + line * 7, this.left + 5 + this.width - 10 - 1, this.top + 5 + 4 + line * 7);
				}
				for (int column = 0; column < (this.width - 8) / 8; ++column) {
					graphics.drawLine(this.left + 4 + 8 * column, this.top + 5, this.left + 4 + 8 * column, this.top + 5 + FormPanel.titleHeight - 1);
				}
				GameResources.drawOutlinedString(graphics, this.title, this.left + (this.width >> 1), this.top + 5 + 3, 9729590, 16383622, 17);
				graphics.setColor(BaseElement.palette[BaseElement.theme][22]);
				graphics.drawRoundRect(this.left + 5, this.top + 5, this.width - 11, FormPanel.titleHeight - 1, 5, 5);
				graphics.drawRect(this.left + 6, this.top + 6, this.width - 13, FormPanel.titleHeight - 3);
			}
			else {
				for (int row = 0; row < FormPanel.titleHeight; ++row) {
					graphics.setColor(BaseElement.gradientColor(BaseElement.palette[BaseElement.theme][19], BaseElement.palette[BaseElement.theme][20], row, FormPanel.titleHeight));
					if (row == 0 || row == FormPanel.titleHeight - 1) {
						graphics.fillRect(this.left + 2, this.top + row, this.width - 4, 1);
					}
					else if (row == 1 || row == FormPanel.titleHeight - 2) {
						graphics.fillRect(this.left + 1, this.top + row, this.width - 2, 1);
					}
					else {
						graphics.fillRect(this.left, this.top + row, this.width, 1);
					}
				}
				graphics.setColor(BaseElement.palette[BaseElement.theme][21]);
				for (int line = 0; line <= (FormPanel.titleHeight - 8) / 7; ++line) {
					graphics.drawLine(this.left, this.top + 4 + line * 7, this.left + this.width - 1, this.top + 4 + line * 7);
				}
				for (int column = 0; column <= (this.width - 8) / 8; ++column) {
					graphics.drawLine(this.left + 4 + 8 * column, this.top, this.left + 4 + 8 * column, this.top + FormPanel.titleHeight - 1);
				}
				graphics.setColor(16383622);
				graphics.drawString(this.title, this.left + (this.width >> 1), this.top + 3, Graphics.TOP | Graphics.HCENTER);
				graphics.setColor(BaseElement.palette[BaseElement.theme][23]);
				graphics.drawRoundRect(this.left, this.top, this.width - 1, FormPanel.titleHeight - 1, 5, 5);
				graphics.drawRect(this.left + 1, this.top + 1, this.width - 3, FormPanel.titleHeight - 3);
			}
		}
		graphics.setColor(BaseElement.palette[BaseElement.theme][3]);
		if (this.isFullScreen() && !this.isCompact()) {
			graphics.setColor(BaseElement.palette[BaseElement.theme][22]);
			// The inner border and corner sprites follow the inner panel, so chrome "n" drops them
			// too.
			if (!this.chrome.equals("n")) {
				graphics.drawRoundRect(this.left + 5, this.top + 5 + FormPanel.titleHeight + 2, this.width - 10 - 1, this.height - (5 + FormPanel.titleHeight + 2) * 2 - 1, 5, 5);
				graphics.drawRect(this.left + 5 + 1, this.top + 5 + FormPanel.titleHeight + 2 + 1, this.width - 10 - 3, this.height - (5 + FormPanel.titleHeight + 2) * 2 - 3);
				if (UiSkin.extraSprites != null) {
					// One corner sprite is drawn in each inner corner, with a different transform
					// for each corner.
					UiSkin.extraSprites[0].draw(graphics, this.left + 8, this.top + FormPanel.titleHeight + 10, 0, UiSkin.transformRot180);
					UiSkin.extraSprites[0].draw(graphics, this.left + this.width - 8 - 11, this.top + FormPanel.titleHeight + 10, 0, UiSkin.transformFlipV);
					UiSkin.extraSprites[0].draw(graphics, this.left + 8, this.top + this.height - FormPanel.titleHeight - 10 - 12, 0, UiSkin.transformMirrorH);
					UiSkin.extraSprites[0].draw(graphics, this.left + this.width - 8 - 11, this.top + this.height - FormPanel.titleHeight - 10 - 12, 0, 0);
				}
			}
		}
		else {
			graphics.setColor(BaseElement.palette[BaseElement.theme][23]);
			if (this.title != null) {
				graphics.drawRoundRect(this.left, this.top + FormPanel.titleHeight + 2, this.width - 1, this.height - (FormPanel.titleHeight + 2) - 1, 5, 5);
				graphics.drawRect(this.left + 1, this.top + FormPanel.titleHeight + 2 + 1, this.width - 3, this.height - (FormPanel.titleHeight + 2) - 3);
				if (UiSkin.extraSprites != null) {
					UiSkin.extraSprites[0].draw(graphics, this.left + 3, this.top + FormPanel.titleHeight + 5, 0, UiSkin.transformRot180);
					UiSkin.extraSprites[0].draw(graphics, this.left + this.width - 3 - 11, this.top + FormPanel.titleHeight + 5, 0, UiSkin.transformFlipV);
					UiSkin.extraSprites[0].draw(graphics, this.left + 3, this.top + this.height - 3 - 12, 0, UiSkin.transformMirrorH);
					UiSkin.extraSprites[0].draw(graphics, this.left + this.width - 3 - 11, this.top + this.height - 3 - 12, 0, 0);
				}
			}
			else {
				graphics.drawRoundRect(this.left, this.top, this.width - 1, this.height - 1, 5, 5);
				graphics.drawRect(this.left + 1, this.top + 1, this.width - 3, this.height - 3);
				if (UiSkin.extraSprites != null) {
					UiSkin.extraSprites[0].draw(graphics, this.left + 3, this.top + 3, 0, UiSkin.transformRot180);
					UiSkin.extraSprites[0].draw(graphics, this.left + this.width - 3 - 11, this.top + 3, 0, UiSkin.transformFlipV);
					UiSkin.extraSprites[0].draw(graphics, this.left + 3, this.top + this.height - 3 - 12, 0, UiSkin.transformMirrorH);
					UiSkin.extraSprites[0].draw(graphics, this.left + this.width - 3 - 11, this.top + this.height - 3 - 12, 0, 0);
				}
			}
			// Ok and back icons are loaded once and kept in a static shared by all panels. On
			// failure the exception is printed and the array stays allocated, so loading is not
			// retried.
			if (UiSkin.altSprites == null) {
				try {
					UiSkin.altSprites = new Sprite[2];
					UiSkin.altSprites[0] = new Sprite(Image.createImage("/ui/ok.png"));
					UiSkin.altSprites[1] = new Sprite(Image.createImage("/ui/back.png"));
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			// The icons sit in the bottom corners, matching the 10 px corner areas that softKeyHit
			// reports as 2 and 3.
			UiSkin.altSprites[0].draw(graphics, this.left + 3, this.top + this.height - 3 - 9, 0, 0);
			UiSkin.altSprites[1].draw(graphics, this.left + this.width - 3 - 9, this.top + this.height - 3 - 9, 0, 0);
		}
		// scroll bar
		if (this.totalHeight > this.clipH) {
			final int barTop = this.clipY + 4;
			final int barLength = this.clipH - 8;
			graphics.setColor(4784128);
			graphics.fillRect(this.left + this.width - 3 - 3 + 2, barTop + 1, 3, barLength - 2);
			graphics.fillRect(this.left + this.width - 3 - 2 + 2, barTop, 1, barLength);
			// Both values scale by barLength / totalHeight. With clipY 50, clipH 200 and
			// totalHeight 400, barTop is 54 and barLength 192. At scrollY 50 the offset is
			// 4*192/400 = 1; at scrollY -150 it is 204*192/400 = 97. The length is 192*192/400 + 2
			// = 94.
			this.thumbOffset = (barTop - this.scrollY) * barLength / this.totalHeight;
			this.thumbLength = barLength * barLength / this.totalHeight + 2;
			graphics.setColor(16736411);
			graphics.fillRect(this.left + this.width - 3 - 2 + 2, barTop + this.thumbOffset + 1, 1, this.thumbLength - 2);
			graphics.fillRect(this.left + this.width - 3 - 3 + 2, barTop + this.thumbOffset + 2, 3, this.thumbLength);
		}
		// Keys are polled from paint, but only by the topmost panel, only while input is enabled,
		// and never for "sm" panels.
		if (this.child == null && FormPanel.inputEnabled && !this.type.equals("sm")) {
			this.handleInput();
		}
		return bounds;
	}

	/**
	 * Looks only at this panel's direct non-numeric sub forms, matching the id exactly; returns
	 * null when none matches.
	 */
	public final FormPanel findChildByName(final String s) {
		for (int i = 0; i < this.subForms.size(); ++i) {
			final FormPanel formPanel;
			if ((formPanel = (FormPanel) this.subForms.elementAt(i)).id != null && formPanel.id.equals(s)) {
				return formPanel;
			}
		}
		return null;
	}

	/**
	 * Looks up a tab page by its numeric id string; returns null when the panel has no pages or
	 * none matches.
	 */
	private FormPanel findNumericChild(final String s) {
		if (this.numericChildren != null) {
			for (int i = 0; i < this.numericChildren.size(); ++i) {
				final FormPanel formPanel;
				if ((formPanel = (FormPanel) this.numericChildren.elementAt(i)).id != null && formPanel.id.equals(s)) {
					return formPanel;
				}
			}
		}
		return null;
	}

	/**
	 * Works through the keys in a fixed order: the focused item's own left and right keys, tab
	 * cycling, tab hotkeys, item hotkeys, movement, back, ok, and home. Most branches return, so
	 * one key press does one thing.
	 */
	public final void handleInput() {
		if (this.child != null) {
			this.child.handleInput();
			return;
		}
		Vector leaves;
		// Focus defaults to the first leaf, and focusTime is stamped so the hint timer starts.
		if (this.focusedItem == null && (leaves = Group.collectLeaves(this, null)).size() > 0) {
			this.focusedItem = (BaseElement) leaves.firstElement();
			this.focusTime = GameCanvas.currentTime;
		}
		// Nothing below runs unless the canvas has a pending key event.
		if (this.canvas.hasKeyEvent()) {
			final Vector items = Group.collectLeaves(this, null);
			// Content height taken from this.bounds, the cursor render passes to paint.
			final int contentHeight = this.bounds.y + this.bounds.rowHeight - this.scrollY;
			// A keyLeft match without a script falls through to the general handling, and because
			// of the else, keyRight is then not checked.
			if (this.focusedItem != null && (this.focusedItem.keyLeft > 0 || this.focusedItem.keyRight > 0)) {
				final int key;
				if ((key = this.canvas.pollKey()) == this.focusedItem.keyLeft) {
					if (this.focusedItem.keyLeftScript != null) {
						this.getScript().run(this.focusedItem.keyLeftScript);
						this.canvas.consumeKey();
						return;
					}
				}
				else if (key == this.focusedItem.keyRight && this.focusedItem.keyRightScript != null) {
					this.getScript().run(this.focusedItem.keyRightScript);
					this.canvas.consumeKey();
					return;
				}
			}
			if (this.labelTotal > 0) {
				// Key code 15 moves to the next tab. Past the last tab it wraps to 0 and resets
				// the window; past lastVisible it shifts the window by one. The page is then
				// copied in and focus and scroll are reset.
				if (this.canvas.isKeyPressed((byte) 15)) {
					++this.selectedTab;
					if (this.selectedTab > this.labelTotal - 1) {
						this.selectedTab = 0;
						this.firstVisible = 0;
					}
					if (this.selectedTab > this.lastVisible) {
						++this.firstVisible;
					}
					final FormPanel page;
					if ((page = this.findNumericChild("" + this.selectedTab)) != null) {
						this.copyFrom(page);
						this.focusedItem = null;
						this.bounds.rowHeight = 0;
						this.scrollY = this.clipY;
					}
					this.canvas.consumeKey();
					return;
				}
				final int key;
				// A tab's labelKey digit minus '0' is compared with the key code, so labelKey '3'
				// matches key 3, while '*' and '#' match codes 15 and 16. Picking the current tab
				// only consumes the key.
				if ((key = this.canvas.pollKey()) != -1 && !(this.focusedItem instanceof InputField)) {
					for (int j = 0; j < this.labelTotal; ++j) {
						final FormPanel page;
						if ((page = this.findNumericChild("" + j)) != null && (page.labelKey - '0' == key || (page.labelKey == '*' && key == 15) || (page.labelKey == '#' && key == 16))) {
							if (j != this.selectedTab) {
								this.selectIndex("" + j);
							}
							this.canvas.consumeKey();
							return;
						}
					}
				}
			}
			final int key;
			// The same hotkey rule for UiElement leaves: the first match takes focus, is
			// dispatched and is scrolled into view. With item.top 30 and clipY 50, scrollY rises
			// by 20.
			if ((key = this.canvas.pollKey()) != -1 && !(this.focusedItem instanceof InputField)) {
				for (int k = 0; k < items.size(); ++k) {
					final BaseElement baseElement;
					if ((baseElement = (BaseElement) items.elementAt(k)) instanceof UiElement) {
						final UiElement item;
						if ((item = (UiElement) baseElement).hotkey - '0' == key || (item.hotkey == '*' && key == 15) || (item.hotkey == '#' && key == 16)) {
							this.focusedItem = item;
							item.dispatch();
							if (item.top < this.clipY) {
								this.scrollY += this.clipY - item.top;
							}
							// An item below the content area scrolls up by its overshoot plus one
							// line.
							if (item.top > this.clipY + this.clipH) {
								this.scrollY -= item.top - (this.clipY + this.clipH) + Bounds.lineHeight;
							}
							this.canvas.consumeKey();
							return;
						}
					}
				}
			}
			// 0 = up, 1 = down, 2 = left, 3 = right; the number keys only move when no input field has focus
			int direction = -1;
			if (this.canvas.isKeyPressed((byte) 10) || (this.canvas.isKeyPressed((byte) 2) && !(this.focusedItem instanceof InputField))) {
				direction = 0;
			}
			else if (this.canvas.isKeyPressed((byte) 11) || (this.canvas.isKeyPressed((byte) 8) && !(this.focusedItem instanceof InputField))) {
				direction = 1;
			}
			else if (this.canvas.isKeyPressed((byte) 12) || (this.canvas.isKeyPressed((byte) 4) && !(this.focusedItem instanceof InputField))) {
				direction = 2;
			}
			else if (this.canvas.isKeyPressed((byte) 13) || (this.canvas.isKeyPressed((byte) 6) && !(this.focusedItem instanceof InputField))) {
				direction = 3;
			}
			// Down and right go forward in leaf order. Down tries findNeighbor, then the first
			// later leaf on a different row, then simply the next leaf.
			if (direction == 1 || direction == 3) {
				final int nextIndex;
				if ((nextIndex = items.indexOf(this.focusedItem) + 1) < items.size()) {
					BaseElement target = null;
					if (this.focusedItem != null) {
						target = this.focusedItem.findNeighbor(this.focusedItem, (byte) direction);
					}
					if (target == null && direction == 1) {
						for (int l = nextIndex; l < items.size(); ++l) {
							final BaseElement candidate;
							if ((candidate = (BaseElement) items.elementAt(l)).top != this.focusedItem.top) {
								target = candidate;
								break;
							}
						}
					}
					if (target == null) {
						target = (BaseElement) items.elementAt(nextIndex);
					}
					// Focus moves only if the target fits above the content area's bottom edge.
					// Otherwise the content scrolls one line and snaps to the bottom position once
					// the rest fits.
					if (target.top + this.bounds.rowHeight <= this.clipY + this.clipH) {
						this.focusedItem = target;
						this.focusTime = GameCanvas.currentTime;
					}
					else {
						this.scrollY -= Bounds.lineHeight;
						if (this.bounds.y - Bounds.lineHeight + this.bounds.rowHeight <= this.clipY + this.clipH) {
							// The bottom position is clipY minus the overflow; with clipY 50,
							// contentHeight 300 and clipH 200 it is -50.
							this.scrollY = this.clipY - (contentHeight - this.clipH);
						}
					}
				}
				else if ((this.scrollY == this.clipY - (contentHeight - this.clipH) || contentHeight < this.clipH) && items.size() > 0) {
					// wrap around to the first item
					this.focusedItem = (BaseElement) items.firstElement();
					this.focusTime = GameCanvas.currentTime;
					this.scrollY = this.clipY;
				}
				else {
					this.scrollY -= Bounds.lineHeight;
					if (this.bounds.y - Bounds.lineHeight + this.bounds.rowHeight <= this.clipY + this.clipH) {
						this.scrollY = this.clipY - (contentHeight - this.clipH);
					}
				}
				// Content shorter than the area always stays pinned to the top.
				if (contentHeight < this.clipH) {
					this.scrollY = this.clipY;
				}
				return;
			}
			else if (direction == 0 || (!(this.focusedItem instanceof InputField) && direction == 2)) {
				final int previousIndex;
				if ((previousIndex = items.indexOf(this.focusedItem) - 1) >= 0) {
					BaseElement target = null;
					if (this.focusedItem != null) {
						target = this.focusedItem.findNeighbor(this.focusedItem, (byte) direction);
					}
					if (target == null && direction == 0) {
						for (int index = previousIndex; index >= 0; --index) {
							final BaseElement candidate;
							if ((candidate = (BaseElement) items.elementAt(index)).top != this.focusedItem.top) {
								target = candidate;
								break;
							}
						}
					}
					if (target == null) {
						target = (BaseElement) items.elementAt(previousIndex);
					}
					// A target above the content area scrolls the content down one line, no
					// further than the top.
					if (target.top >= this.clipY) {
						this.focusedItem = target;
						this.focusTime = GameCanvas.currentTime;
					}
					else {
						this.scrollY += Bounds.lineHeight;
						if (this.scrollY > this.clipY) {
							this.scrollY = this.clipY;
						}
					}
				}
				else if (this.scrollY == this.clipY && items.size() > 0) {
					// wrap around to the last item
					this.focusedItem = (BaseElement) items.elementAt(items.size() - 1);
					this.focusTime = GameCanvas.currentTime;
					// Wrapping from the first item to the last also jumps to the bottom scroll
					// position.
					this.scrollY = this.clipY - (contentHeight - this.clipH);
				}
				else {
					this.scrollY += Bounds.lineHeight;
					if (this.scrollY > this.clipY) {
						this.scrollY = this.clipY;
					}
				}
				if (contentHeight < this.clipH) {
					this.scrollY = this.clipY;
				}
				return;
			}
			else if (this.canvas.isKeyPressed((byte) 18) || (this.canvas.isKeyPressed((byte) 16) && !(this.focusedItem instanceof InputField))) {
				this.goBack();
				this.canvas.consumeKey();
				return;
			}
			else if (this.focusedItem == null && (this.canvas.isKeyPressed((byte) 17) || this.canvas.isKeyPressed((byte) 15)) && this.okScript != null) {
				this.getScript().run(this.okScript);
				this.canvas.consumeKey();
				return;
			}
			else if (this.canvas.isKeyPressed((byte) 0) && !(this.focusedItem instanceof InputField)) {
				if (this.focusedItem != null) {
					this.focusedItem = (BaseElement) items.firstElement();
					this.focusTime = GameCanvas.currentTime;
				}
				this.scrollY = this.clipY;
				this.canvas.consumeKey();
			}
			// Reached only by the home key or a key no branch handled; the focused item is
			// activated if its top edge lies inside the content area.
			if (this.focusedItem != null && this.focusedItem.top >= this.clipY && this.focusedItem.top <= this.clipY + this.clipH) {
				this.focusedItem.activate();
			}
		}
	}

	/**
	 * Works through the hit areas in order: tab arrows, tab rectangles, soft key areas, leaf
	 * items, then the scroll bar. Each branch that acts returns, except the leaf hit, which can
	 * still go on to the scroll bar.
	 */
	public final void onPointerPressed(final int x, final int y) {
		// While input is disabled, all pointer input is ignored.
		if (!FormPanel.inputEnabled) {
			return;
		}
		if (this.child != null) {
			this.child.onPointerPressed(x, y);
			return;
		}
		final Vector leaves = Group.collectLeaves(this, null);
		if (this.focusedItem == null && leaves.size() > 0) {
			this.focusedItem = (BaseElement) leaves.firstElement();
			if (this.focusedItem instanceof UiElement) {
				this.focusTime = GameCanvas.currentTime;
			}
		}
		if (this.labelTotal > 0) {
			// The left arrow steps back one tab and stops at 0, unlike the key, which wraps.
			if (this.labelHit(x, y) == 0) {
				--this.selectedTab;
				if (this.selectedTab < 0) {
					this.selectedTab = 0;
				}
				if (this.selectedTab < this.firstVisible) {
					--this.firstVisible;
				}
				final FormPanel page;
				if ((page = this.findNumericChild("" + this.selectedTab)) != null) {
					this.copyFrom(page);
					this.focusedItem = null;
					this.bounds.rowHeight = 0;
					this.scrollY = this.clipY;
				}
				return;
			}
			// The right arrow steps forward and stops at the last tab.
			if (this.labelHit(x, y) == 1) {
				++this.selectedTab;
				if (this.selectedTab > this.labelTotal - 1) {
					this.selectedTab = this.labelTotal - 1;
				}
				if (this.selectedTab > this.lastVisible) {
					++this.firstVisible;
				}
				final FormPanel page;
				if ((page = this.findNumericChild("" + this.selectedTab)) != null) {
					this.copyFrom(page);
					this.focusedItem = null;
					this.bounds.rowHeight = 0;
					this.scrollY = this.clipY;
				}
				return;
			}
			// Rectangle i maps to tab firstVisible + i because paint fills labelBounds starting at
			// firstVisible.
			if (this.labelBounds != null && this.labelBounds.size() > 0) {
				for (int i = 0; i < this.labelBounds.size(); ++i) {
					final short[] tabBounds = (short[]) this.labelBounds.elementAt(i);
					if (x >= tabBounds[0] && x <= tabBounds[2] && y >= tabBounds[1] && y <= tabBounds[3]) {
						this.selectedTab = this.firstVisible + i;
						final FormPanel page;
						if ((page = this.findNumericChild("" + this.selectedTab)) != null) {
							this.copyFrom(page);
							this.focusedItem = null;
							this.bounds.rowHeight = 0;
							this.scrollY = this.clipY;
						}
						return;
					}
				}
			}
		}
		// Areas 0 and 2 confirm, going to the focused item or else to okScript. Areas 1 and 3
		// close the panel.
		if (this.softKeyHit(x, y) == 0 || this.softKeyHit(x, y) == 2) {
			if (this.focusedItem != null) {
				this.focusedItem.handlePointer(x, y);
			}
			else if (this.okScript != null) {
				this.getScript().run(this.okScript);
			}
			return;
		}
		if (this.softKeyHit(x, y) == 1 || this.softKeyHit(x, y) == 3) {
			this.goBack();
			return;
		}
		// The last leaf containing the point wins. Tapping the item that already has focus passes
		// the tap to it; tapping any other item only moves focus.
		BaseElement hit = null;
		for (int j = 0; j < leaves.size(); ++j) {
			final BaseElement baseElement;
			if ((baseElement = (BaseElement) leaves.elementAt(j)).contains(x, y)) {
				hit = baseElement;
				if (baseElement instanceof UiElement) {
					this.focusTime = GameCanvas.currentTime;
				}
			}
		}
		if (hit == this.focusedItem && this.focusedItem != null) {
			this.focusedItem.handlePointer(x, y);
		}
		if (hit != null) {
			this.focusedItem = hit;
		}
		// Scroll bar hits count only after paint has drawn the bar. Pressing the thumb starts a
		// drag; pressing above or below it moves the content by the distance from the pointer to
		// the thumb's near edge.
		if (this.thumbOffset != -1) {
			if (this.scrollbarHit(x, y) == 0) {
				this.dragY = y;
				return;
			}
			if (this.scrollbarHit(x, y) == 1) {
				this.scrollY += this.clipY + 4 + this.thumbOffset - y;
				return;
			}
			if (this.scrollbarHit(x, y) == 2) {
				this.scrollY -= y - (this.clipY + 4 + this.thumbOffset + this.thumbLength);
			}
		}
	}

	/**
	 * Releasing ends any thumb drag.
	 */
	public final void onPointerReleased(final int x, final int y) {
		if (this.child != null) {
			this.child.onPointerReleased(x, y);
			return;
		}
		this.dragY = -1;
	}

	public final void onPointerDragged(final int x, final int y) {
		if (this.child != null) {
			this.child.onPointerDragged(x, y);
			return;
		}
		if (this.dragY != -1) {
			// The content follows the pointer and is clamped at the top and the bottom.
			this.scrollY -= this.dragY - y;
			// Clamped at the top, where scrollY equals clipY, and at the bottom, where scrollY
			// equals clipY minus the overflow.
			if (this.scrollY >= this.clipY) {
				this.scrollY = this.clipY;
				return;
			}
			if (this.scrollY <= this.clipY - (this.totalHeight - this.clipH)) {
				this.scrollY = this.clipY - (this.totalHeight - this.clipH);
			}
		}
	}

	// 0 = on the thumb, 1 = above it, 2 = below it, -1 = outside the scroll bar
	private int scrollbarHit(final int x, final int y) {
		// The bar's hit strip is the last 8 px of the panel's width, with strict bounds, so edge
		// pixels miss.
		if (x > this.left + this.width - 3 - 5 && y > this.clipY + 4 + this.thumbOffset && x < this.left + this.width && y < this.clipY + 4 + this.thumbOffset + this.thumbLength) {
			return 0;
		}
		if (x > this.left + this.width - 3 - 5 && x < this.left + this.width && y > this.clipY + 4 && y < this.clipY + 4 + this.thumbOffset) {
			return 1;
		}
		if (x > this.left + this.width - 3 - 5 && x < this.left + this.width && y > this.clipY + 4 + this.thumbOffset + this.thumbLength && y < this.clipY + this.clipH) {
			return 2;
		}
		return -1;
	}

	// 0 = left soft key, 1 = right soft key, 2 = bottom-left corner, 3 = bottom-right corner
	private byte softKeyHit(final int x, final int y) {
		// Soft key areas are measured from the screen edges, each two chars wide plus margins. The
		// corner areas are 10 px squares at the panel's bottom corners.
		if (x > 8 && y > GameCanvas.screenHeight - FormPanel.titleHeight - FormPanel.margin && x < 14 + Bounds.charWidth * 2 + 2 && y < GameCanvas.screenHeight - FormPanel.margin) {
			return 0;
		}
		if (x > GameCanvas.screenWidth - 14 - Bounds.charWidth * 2 - 2 && y > GameCanvas.screenHeight - FormPanel.titleHeight - FormPanel.margin && x < GameCanvas.screenWidth - 8 && y < GameCanvas.screenHeight - FormPanel.margin) {
			return 1;
		}
		if (x >= this.left && x <= this.left + 10 && y >= this.top + this.height - 10 && y <= this.top + this.height) {
			return 2;
		}
		if (x >= this.left + this.width - 10 && x <= this.left + this.width && y >= this.top + this.height - 10 && y <= this.top + this.height) {
			return 3;
		}
		return -1;
	}

	// 0 = left tab arrow, 1 = right tab arrow
	private byte labelHit(final int x, final int y) {
		// The left arrow's area sits at a fixed x from 7 to 17, and the right one spans 10 px from
		// arrowX, both within the tab strip's rows.
		if (this.firstVisible > 0 && x >= 7 && x <= 17 && y >= this.top + 5 + FormPanel.titleHeight + 4 && y <= this.top + 5 + FormPanel.titleHeight + 4 + FormPanel.labelHeight) {
			return 0;
		}
		if (this.lastVisible < this.labelTotal - 1 && x >= this.arrowX && x <= this.arrowX + 10 && y >= this.top + 5 + FormPanel.titleHeight + 4 && y <= this.top + 5 + FormPanel.titleHeight + 4 + FormPanel.labelHeight) {
			return 1;
		}
		return -1;
	}

	/**
	 * Runs when the panel closes: clears focus, stops the run script, runs the close script and
	 * clears the lifetime clock.
	 */
	public final void reset() {
		this.focusedItem = null;
		this.running = false;
		if (this.closeScript != null) {
			this.getScript().run(this.closeScript);
		}
		this.lastTick = 0L;
		// True when the id is a suffix of "chat", such as "chat" itself; the current chat
		// channel's unread flag is then cleared.
		if (this.id != null && "chat".endsWith(this.id)) {
			ChatLog.unreadFlags[ChatLog.currentChannel] = false;
		}
	}

	/**
	 * Screens up to 128 by 160 with no tabs are compact. parse then makes such panels fill the
	 * screen and drops their title, and drawing uses the windowed style.
	 */
	private boolean isCompact() {
		if (GameCanvas.screenWidth <= 128 && GameCanvas.screenHeight <= 160 && this.labelTotal == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the tag's attributes, resolves size and position, parses nested content up to the
	 * matching end tag, sorts tab pages, then lays out. Each attribute sits in its own try, so a
	 * bad value is printed and skipped.
	 */
	public final void parse(final AttributeParser parser) throws Exception {
		// Saved so the loop below stops at this form's own end tag and not at a nested one.
		this.tagDepth = parser.depth;
		// -32768 marks a position not given; it is later replaced by a centred or forced position.
		int formX = -32768;
		int formY = -32768;
		final int count = parser.getAttributeCount();
		for (int i = 0; i < count; ++i) {
			try {
				final String nameAt = parser.getAttributeName(i);
				final String valueAt = parser.getAttributeValue(i);
				if (nameAt.equals("tp")) {
					this.template = valueAt;
				}
				else if (nameAt.equals("nm")) {
					this.id = valueAt;
				}
				else if (nameAt.equals("tl")) {
					this.title = valueAt;
				}
				else if (nameAt.equals("pic")) {
					this.setPicId(Integer.parseInt(valueAt));
				}
				else if (nameAt.equals("w")) {
					// 37 is '%'. A percentage of the canvas width, so "50%" on a 240 px canvas
					// gives 120.
					if (valueAt.indexOf(37) >= 0) {
						final String trim = valueAt.trim();
						this.width = (short) (Short.parseShort(trim.substring(0, trim.length() - 1)) * this.canvas.getWidth() / 100);
					}
					else if (valueAt.indexOf("#") >= 0) {
						// "#n" sizes the width for n wide chars plus 24 px, capped at the screen
						// width.
						this.width = (short) (Short.parseShort(valueAt.trim().substring(1)) * Bounds.font.stringWidth("中") + 24);
						if (this.width > GameCanvas.screenWidth) {
							this.width = (short) GameCanvas.screenWidth;
						}
					}
					else {
						this.width = Short.parseShort(valueAt);
					}
					if (this.isCompact()) {
						this.width = (short) GameCanvas.screenWidth;
					}
				}
				else if (nameAt.equals("h")) {
					if (valueAt.indexOf(37) >= 0) {
						final String trim = valueAt.trim();
						this.height = (short) (Short.parseShort(trim.substring(0, trim.length() - 1)) * this.canvas.getHeight() / 100);
					}
					else if (valueAt.indexOf("#") >= 0) {
						// "#n" sizes the height as n lines, capped at the screen height.
						this.height = (short) (Short.parseShort(valueAt.trim().substring(1)) * Bounds.lineHeight);
						if (this.height > GameCanvas.screenHeight) {
							this.height = (short) GameCanvas.screenHeight;
						}
					}
					else {
						this.height = Short.parseShort(valueAt);
					}
					if (this.isCompact()) {
						this.height = (short) GameCanvas.screenHeight;
					}
				}
				else if (nameAt.equals("x")) {
					if (valueAt.indexOf(37) >= 0) {
						final String trim;
						formX = Short.parseShort((trim = valueAt.trim()).substring(0, trim.length() - 1)) * this.canvas.getWidth() / 100;
					}
					else {
						formX = Short.parseShort(valueAt);
					}
				}
				else if (nameAt.equals("y")) {
					if (valueAt.indexOf(37) >= 0) {
						final String trim;
						formY = Short.parseShort((trim = valueAt.trim()).substring(0, trim.length() - 1)) * this.canvas.getHeight() / 100;
					}
					else {
						formY = Short.parseShort(valueAt);
					}
				}
				else if (nameAt.equals("pl")) {
					this.layoutMode = valueAt;
				}
				else if (nameAt.equals("run")) {
					this.runScript = valueAt;
					this.running = true;
				}
				else if (nameAt.equals("ob")) {
					this.commandBuffer.append(valueAt);
				}
				else if (nameAt.equals("lc")) {
					this.lifetime = valueAt;
				}
				else if (nameAt.equals("ub")) {
					this.keepOpen = Integer.parseInt(valueAt);
				}
				else if (nameAt.equals("type")) {
					this.type = valueAt;
				}
				else if (nameAt.equals("open")) {
					this.openScript = valueAt;
					this.pendingOpen = true;
				}
				else if (nameAt.equals("close")) {
					this.closeScript = valueAt;
				}
				else if (nameAt.equals("lkt")) {
					this.leftKeyText = valueAt;
				}
				else if (nameAt.equals("rkt")) {
					this.rightKeyText = valueAt;
				}
				else if (nameAt.equals("ol")) {
					this.okScript = valueAt;
				}
				else if (nameAt.equals("rf")) {
					this.refreshRate = Integer.parseInt(valueAt);
				}
				else if (nameAt.equals("cr")) {
					this.chrome = valueAt;
				}
				else if (nameAt.equals("cc")) {
					// ignored
				}
				else if (nameAt.equals("lab")) {
					// Allocates a blink flag per tab and sets a default marquee hint unless "msg"
					// came first.
					if (valueAt != null && !valueAt.equals("")) {
						this.labelTotal = Integer.parseInt(valueAt);
						if (this.labelTotal > 0) {
							this.labelHidden = new boolean[this.labelTotal];
							if (this.message == null) {
								this.message = "按*号键切换标签";
							}
						}
					}
				}
				else if (nameAt.equals("labtxt")) {
					this.labelText = valueAt;
				}
				else if (nameAt.equals("labkey")) {
					if (valueAt != null && valueAt.length() > 0) {
						this.labelKey = valueAt.charAt(0);
					}
				}
				else if (nameAt.equals("msg")) {
					this.message = valueAt;
				}
				else if (nameAt.equals("hide") && valueAt != null && !valueAt.equals("n")) {
					this.visible = false;
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Puts the hotkey char in front of the tab label, so key '2' with label "Bag" shows
		// "2Bag".
		if (this.labelKey != '\0' && this.labelText != null && this.labelText.length() > 0) {
			this.labelText = this.labelKey + this.labelText;
		}
		if (this.isCompact()) {
			this.title = null;
		}
		// An "sm" panel is a fixed strip near the top. It clears the static inputEnabled, which turns
		// off pointer input and paint-time key polling for every panel until setInputEnabled(true).
		if (this.type != null && this.type.equals("sm")) {
			formX = this.canvas.getWidth() * 10 / 100;
			formY = 2;
			this.width = (short) (this.canvas.getWidth() * 80 / 100);
			this.height = (short) (Bounds.lineHeight + 4);
			FormPanel.inputEnabled = false;
		}
		// A missing size means the full canvas.
		if (this.width == -32768) {
			this.width = (short) this.canvas.getWidth();
		}
		if (this.height == -32768) {
			this.height = (short) this.canvas.getHeight();
		}
		// scale the declared size to the current font
		if (this.width != this.canvas.getWidth()) {
			// A width of 200 stays 200 with charWidth 12 but becomes 29 + 171*10/12 = 171 with
			// charWidth 10. Full canvas width is left alone, so full-screen panels stay
			// full-screen.
			this.width = (short) (29 + (this.width - 8 - 5 - 16) * Bounds.charWidth / 12);
		}
		if (this.height != this.canvas.getHeight()) {
			// Every 14 px beyond 8 keeps 2 px unscaled. A height of 120 gives 8 rows and stays 120
			// with lineHeight 12, but becomes 8 + 16 + 96*16/12 = 152 with lineHeight 16.
			final int rows = (this.height - 4 - 4) / 14;
			this.height = (short) (8 + rows * 2 + (this.height - 4 - 4 - rows * 2) * Bounds.lineHeight / 12);
		}
		if (formX == -32768) {
			// Centres the panel; the shift applies to the whole difference, so a 200 px panel on a
			// 240 px canvas sits at 20.
			formX = (short) (this.canvas.getWidth() - this.width >> 1);
		}
		if (formY == -32768) {
			formY = (short) (this.canvas.getHeight() - this.height >> 1);
		}
		// "ld" pins the panel 2 px from the left and bottom screen edges, overriding any given
		// position.
		if (this.layoutMode != null && this.layoutMode.equals("ld")) {
			formX = 2;
			formY = (short) (GameCanvas.screenHeight - this.height - 2);
		}
		// A windowed panel larger than the canvas shrinks to the canvas minus 4 px and sits 2 px
		// in.
		if (!this.isFullScreen()) {
			if (this.width > this.canvas.getWidth()) {
				this.width = (short) (this.canvas.getWidth() - 4);
				formX = 2;
			}
			if (this.height > this.canvas.getHeight()) {
				this.height = (short) (this.canvas.getHeight() - 4);
				formY = 2;
			}
		}
		// Stops at the form end tag at the depth of this form's own start tag.
		// Nested forms consume their own closing tags in their recursive parse.
		do {
			parser.next();
			final String tagName = parser.tagName;
			// Each event is offered to parseText before tag dispatch.
			this.parseText(parser);
			if (parser.eventType == XmlPullParser.START_TAG) {
				// Nested forms are added before parsing and share this panel's canvas and handler.
				if (tagName.equals("form")) {
					final FormPanel subForm = new FormPanel(this.canvas, this.handler);
					this.subForms.addElement(subForm);
					subForm.parse(parser);
				}
				else if (tagName.equals("up")) {
					// The "up" tag marks the panel and supplies the overlay bar's size and
					// alignment letter that layout uses.
					this.upMarked = true;
					final String w;
					if ((w = parser.getAttribute(null, "w")) != null) {
						this.barWidth = Short.parseShort(w);
					}
					final String h;
					if ((h = parser.getAttribute(null, "h")) != null) {
						this.barHeight = Short.parseShort(h);
					}
					final String t;
					if ((t = parser.getAttribute(null, "t")) != null) {
						this.alignment = (byte) t.charAt(0);
					}
				}
				else if (tagName.equals("s")) {
					// The event after the "s" start tag holds the script source; its engine
					// reports back through FormScriptHook.
					parser.next();
					final String text = parser.getText();
					this.script = new ScriptEngine();
					this.script.load(text);
					this.script.setListener(new FormScriptHook(this));
				}
				else {
					this.parseTag(parser);
				}
				// Every child element must close with its own end tag before the next one is read.
				parser.expect(XmlPullParser.END_TAG, null, tagName);
			}
		} while (parser.eventType != XmlPullParser.END_TAG || !parser.tagName.equals("form") || this.tagDepth != parser.depth);
		// sub forms named by a number are the pages of the tabs
		if (this.labelTotal > 0) {
			final int size = this.subForms.size();
			int j = 0;
			// j advances only past kept entries, since removal shifts later ones down. [a, "0", b,
			// "1"] leaves subForms [a, b] and numericChildren ["0", "1"].
			for (int k = 0; k < size; ++k) {
				final Object subForm = this.subForms.elementAt(j);
				if (this.numericChildren == null) {
					this.numericChildren = new Vector(0);
				}
				if (((FormPanel) subForm).id != null && isAllDigits(((FormPanel) subForm).id)) {
					this.numericChildren.addElement(subForm);
					this.subForms.removeElementAt(j);
				}
				else {
					++j;
				}
			}
		}
		// Layout runs last because it depends on the title, size, alignment, bar size and tab
		// count set above.
		this.layout(formX, formY);
	}

	/**
	 * Uses Character.isDigit on every char to decide whether an id names a tab page.
	 */
	private static boolean isAllDigits(final String s) {
		for (int length = s.length(), i = 0; i < length; ++i) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Moves the tab window so the chosen tab is visible, then loads that page. With window 0 to 3,
	 * tab 5 gives 2 to 5; with window 2 to 5, tab 1 gives 1 to 4.
	 */
	public final void selectIndex(final String s) {
		final int tab;
		if ((tab = Integer.parseInt(s)) > this.lastVisible && this.lastVisible > 0) {
			this.firstVisible += tab - this.lastVisible;
			this.lastVisible += tab - this.lastVisible;
		}
		else if (tab < this.firstVisible) {
			this.lastVisible -= this.firstVisible - tab;
			this.firstVisible -= this.firstVisible - tab;
		}
		this.selectedTab = tab;
		final FormPanel page;
		if ((page = this.findNumericChild("" + this.selectedTab)) != null) {
			this.copyFrom(page);
			this.focusedItem = null;
			this.bounds.rowHeight = 0;
			this.scrollY = this.clipY;
		}
	}

	/**
	 * A full-screen panel is opaque; otherwise the answer comes from the child chain, and false at
	 * its end.
	 */
	public final boolean isOpaque() {
		if (this.isFullScreen()) {
			return true;
		}
		if (this.child != null) {
			return this.child.isOpaque();
		}
		return false;
	}

	/**
	 * Follows the child chain to the topmost panel.
	 */
	public final FormPanel getActiveForm() {
		if (this.child != null) {
			return this.child.getActiveForm();
		}
		return this;
	}

	/**
	 * The panel or canvas this panel was shown on, null if none.
	 */
	public final EventHandler getParent() {
		return this.parent;
	}

	public final void goBack() {
		// The buffer text is copied before reset runs the close script, and readToken gets the
		// copy, not commandBuffer.
		final StringBuffer sb = new StringBuffer(this.commandBuffer.toString());
		this.reset();
		if (sb.length() != 0) {
			// The first token runs as a script; a second token of "0" leaves the panel attached.
			this.getScript().run(UiElement.readToken(sb, ':'));
			if ("0".equals(UiElement.readToken(sb, ':'))) {
				return;
			}
		}
		// A positive keepOpen also keeps this panel attached.
		if (this.keepOpen > 0) {
			return;
		}
		if (this.parent != null) {
			// Detaches this panel from its parent and resumes the parent's run script if it has
			// one.
			this.parent.handle(null);
			if (this.parent instanceof FormPanel && ((FormPanel) this.parent).runScript != null) {
				((FormPanel) this.parent).running = true;
			}
		}
		// Restarts the marquee from its start on the next opening.
		this.marqueeX = 0;
	}

	/**
	 * Switches this panel to a tab page by sharing the page's children array and script engine and
	 * taking its settings. Children are re-parented here, the page's sub forms are appended, and
	 * the title changes only when the page has one. The tab strip fields stay, and the scroll bar
	 * hit state resets until the next paint.
	 */
	private void copyFrom(final FormPanel formPanel) {
		this.children = formPanel.children;
		this.childCount = formPanel.childCount;
		for (int i = 0; i < this.childCount; ++i) {
			if (this.children[i] != null) {
				this.children[i].parent = this;
			}
		}
		this.handler = formPanel.handler;
		this.overlay = formPanel.overlay;
		for (int j = 0, size = formPanel.subForms.size(); j < size; ++j) {
			this.subForms.addElement(formPanel.subForms.elementAt(j));
		}
		if (formPanel.title != null) {
			this.title = formPanel.title;
		}
		this.keepOpen = formPanel.keepOpen;
		this.running = formPanel.running;
		this.navTarget = formPanel.navTarget;
		this.lifetime = formPanel.lifetime;
		this.lastTick = formPanel.lastTick;
		this.script = formPanel.script;
		this.commandBuffer = formPanel.commandBuffer;
		this.runScript = formPanel.runScript;
		this.alignment = formPanel.alignment;
		this.thumbOffset = -1;
		this.dragY = -1;
		this.pendingOpen = formPanel.pendingOpen;
		this.openScript = formPanel.openScript;
		this.closeScript = formPanel.closeScript;
		this.focusTime = 0L;
		this.leftKeyText = formPanel.leftKeyText;
		this.rightKeyText = formPanel.rightKeyText;
		this.okScript = formPanel.okScript;
		this.refreshRate = formPanel.refreshRate;
	}

	/**
	 * Only an exact match with the screen size counts as full-screen.
	 */
	public final boolean isFullScreen() {
		if (this.width == GameCanvas.screenWidth && this.height == GameCanvas.screenHeight) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the leaf before the given one, or the second leaf when it is first; null when it is
	 * the only leaf or is not found.
	 */
	public final BaseElement getAdjacentItem(final BaseElement baseElement) {
		Vector leaves;
		if ((leaves = Group.collectLeaves(this, null)).size() > 0) {
			for (int i = 0; i < leaves.size(); ++i) {
				if (leaves.elementAt(i) == baseElement) {
					if (i == 0) {
						if (leaves.size() > 1) {
							return (BaseElement) leaves.elementAt(i + 1);
						}
						return null;
					}
					else {
						return (BaseElement) leaves.elementAt(i - 1);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Turning input off also blocks canvas input, and either way the counter is reset.
	 */
	public static void setInputEnabled(final boolean enabled) {
		FormPanel.inputEnabled = enabled;
		counter = 0;
		GameCanvas.setInputBlocked(!enabled);
	}

	/**
	 * Searches only the chain of open children, not the sub forms.
	 */
	public final FormPanel findSubForm(final String s) {
		FormPanel subForm;
		if ((subForm = this.child) != null) {
			if (s.equals(subForm.id)) {
				return subForm;
			}
			return subForm.findSubForm(s);
		}
		return null;
	}

	/**
	 * Searches this panel's tree first and then the canvas root form's tree.
	 */
	public final FormPanel findForm(final String s) {
		FormPanel formPanel;
		if ((formPanel = this.findFormIn(s)) != null) {
			return formPanel;
		}
		if (this.canvas.rootForm != null) {
			return this.canvas.rootForm.findFormIn(s);
		}
		return null;
	}

	/**
	 * Matches ids ignoring case. The search order is this panel, then the sub forms depth first,
	 * then the child chain; tab pages are not searched.
	 */
	private FormPanel findFormIn(final String s) {
		if (this.id != null && this.id.toLowerCase().equals(s.toLowerCase())) {
			return this;
		}
		for (int size = this.subForms.size(), i = 0; i < size; ++i) {
			FormPanel found;
			if ((found = ((FormPanel) this.subForms.elementAt(i)).findFormIn(s)) != null) {
				return found;
			}
		}
		if (this.child != null) {
			return this.child.findFormIn(s);
		}
		return null;
	}

	/**
	 * Places the panel and derives the content rectangle by taking off the title, soft keys,
	 * frame, overlay bar, padding and tab strip. A full-screen non-compact titled panel 320 px
	 * high at top 0 with chrome and no tabs gets clipY 30 and clipH 260.
	 */
	public final void layout(final int x, final int y) {
		this.left = (short) x;
		this.top = (short) y;
		this.clipX = this.left;
		this.clipW = this.width;
		this.clipY = this.top;
		this.clipH = this.height;
		if (this.title != null) {
			if (this.isFullScreen() && !this.isCompact()) {
				this.clipY += FormPanel.margin + FormPanel.titleHeight;
				this.clipH -= FormPanel.margin + FormPanel.titleHeight;
			}
			else {
				this.clipY += 2 + FormPanel.gap + FormPanel.titleHeight;
				this.clipH -= 2 + FormPanel.gap + FormPanel.titleHeight;
			}
		}
		if (this.isFullScreen() && !this.isCompact()) {
			this.clipH -= FormPanel.margin + FormPanel.titleHeight;
		}
		else {
			this.clipH -= FormPanel.gap;
		}
		if (this.isFullScreen() && !this.isCompact() && !this.chrome.equals("n")) {
			this.clipY += 4;
			this.clipH -= 8;
		}
		// the alignment is the first letter of b(ottom), l(eft), r(ight), t(op) or n(one)
		if (this.alignment != 110) {
			switch (this.alignment) {
				case 98: {
					// Bottom bar: the content area loses barHeight, and the bar sits below it, 6
					// px in from each side.
					this.clipH -= this.barHeight;
					this.barX = (short) (this.left + 6);
					this.barY = (short) (this.clipY + this.clipH);
					this.barWidth = (short) (this.width - 12);
					break;
				}
				case 108: {
					// Left bar: the bar takes the content area's left edge and full height.
					this.barX = this.clipX;
					this.clipX += this.barWidth;
					this.clipW -= this.barWidth;
					this.barY = this.clipY;
					this.barHeight = this.clipH;
					break;
				}
				case 114: {
					this.clipW -= this.barWidth;
					this.barX = (short) (this.clipX + this.clipW);
					this.barY = this.clipY;
					this.barHeight = this.clipH;
					break;
				}
				case 116: {
					this.clipH -= this.barHeight;
					this.barY = this.clipY;
					this.clipY += this.barHeight;
					this.barX = this.clipX;
					this.barWidth = (short) (this.width - 2);
					break;
				}
				default:
					break;
			}
		}
		// Inner padding of 8 px on each side and 3 px top and bottom.
		this.clipX += 8;
		this.clipW -= 16;
		this.clipY += 3;
		this.clipH -= 6;
		if (this.labelTotal > 0) {
			this.clipY += FormPanel.labelHeight;
			this.clipH -= FormPanel.labelHeight;
		}
		// Layout always scrolls back to the top.
		this.scrollY = this.clipY;
	}

	/**
	 * A non-null child is attached on top, marked to run its open script and cleared of its own
	 * child; null detaches the current child.
	 */
	public final void handle(final FormPanel child) {
		if (child != null) {
			child.parent = this;
			child.pendingOpen = true;
			// "fw" forms open next to the focused item
			if (child.layoutMode != null && child.layoutMode.equals("fw") && this.focusedItem != null) {
				final short left = this.focusedItem.left;
				final short top = this.focusedItem.top;
				final int rightOf = left + 10;
				// With the focused item at x 200, a 60 px child and a 240 px screen, the right
				// side would overflow, so the child goes to 150.
				final int leftOf = rightOf - child.width;
				final int below = top + 10;
				// The child is kept above the bottom 23 px of the screen.
				final int lowest = GameCanvas.screenHeight - 16 - 7 - child.height;
				short childX;
				if (rightOf + child.width > GameCanvas.screenWidth) {
					childX = (short) leftOf;
				}
				else {
					childX = (short) rightOf;
				}
				short childY;
				if (below < lowest) {
					childY = (short) below;
				}
				else {
					childY = (short) lowest;
				}
				if (childX < 0) {
					childX = 0;
				}
				if (childY < 0) {
					childY = 0;
				}
				child.layout(childX, childY);
			}
			child.handle(null);
		}
		this.child = child;
	}

	/**
	 * Registers this panel on a canvas as the overlay form (template) or the root form, or as a
	 * form's child, without the open handling that handle does.
	 */
	public final void setParent(final EventHandler parent) {
		if (parent != null) {
			if (parent instanceof GameCanvas) {
				if (this.template != null) {
					((GameCanvas) parent).overlayForm = this;
				}
				else {
					((GameCanvas) parent).rootForm = this;
				}
			}
			else if (parent instanceof FormPanel) {
				((FormPanel) parent).child = this;
			}
		}
		this.parent = parent;
	}

	public static boolean isInputEnabled() {
		return FormPanel.inputEnabled;
	}

	public final void setFocus(final BaseElement focusedItem) {
		this.focusedItem = focusedItem;
		if (focusedItem != null) {
			// An item above the content area scrolls down into view; items at y 0 or above the
			// screen are left alone.
			if (focusedItem.top > 0 && focusedItem.top < this.clipY) {
				this.scrollY += this.clipY - focusedItem.top;
			}
			// An item below the content area scrolls up by its overshoot plus one line.
			if (focusedItem.top > this.clipY + this.clipH) {
				this.scrollY -= focusedItem.top - (this.clipY + this.clipH) + Bounds.lineHeight;
			}
		}
	}

	/**
	 * Forms with no "s" tag get an empty engine on first use, so open, close, ok and key scripts
	 * can still run.
	 */
	public final ScriptEngine getScript() {
		if (this.script == null) {
			this.script = new ScriptEngine();
			this.script.load(" ");
			this.script.setListener(new FormScriptHook(this));
		}
		return this.script;
	}

	/**
	 * Passes element commands to the handler, if one is set.
	 */
	public final void forwardEvent(final BaseElement baseElement, final String s) {
		if (this.handler != null) {
			this.handler.onFormCommand(baseElement, s);
		}
	}

	/**
	 * The parent gets this panel's child, so closing a middle panel splices it out of the chain.
	 * This panel then lets go of its child, and the parent's run script resumes only when nothing
	 * replaced this panel.
	 */
	public final void closeAndReturn() {
		final EventHandler parent = this.parent;
		final FormPanel child = this.child;
		this.reset();
		if (parent != null) {
			parent.handle(child);
			if (parent instanceof FormPanel && child == null && ((FormPanel) parent).runScript != null) {
				((FormPanel) parent).running = true;
			}
		}
		this.handle(null);
	}

	/**
	 * Reads the panel from a form file: skips to the first rootTag start tag, then parses it.
	 */
	public final void load(final java.io.InputStream in, final String rootTag) throws Exception {
		final AttributeParser parser = new AttributeParser(in);
		while (parser.next() != XmlPullParser.START_TAG || !parser.tagName.equals(rootTag)) {
		}
		this.parse(parser);
	}
}
