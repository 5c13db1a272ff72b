package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * IsoMap's ground layer, drawn once into an off-screen image and redrawn only when the camera
 * moves or the map asks for it (needsRedraw).
 */
public final class MiniMap {

	public boolean needsRedraw = true;
	private IsoMap map;
	private Image buffer;
	private int centerX, centerY;

	public MiniMap(IsoMap map) {
		this.map = map;
	}

	public void setCenter(int x, int y) {
		if (x != centerX || y != centerY) {
			centerX = x;
			centerY = y;
			needsRedraw = true;
		}
	}

	public void paint(Graphics g) {
		if (buffer == null || buffer.getWidth() != IsoMap.viewWidth || buffer.getHeight() != IsoMap.viewHeight) {
			buffer = Image.createImage(IsoMap.viewWidth, IsoMap.viewHeight);
			needsRedraw = true;
		}
		if (needsRedraw) {
			map.drawTiles(buffer.getGraphics(), 0, 0, centerX, centerY, IsoMap.viewWidth, IsoMap.viewHeight);
			needsRedraw = false;
		}
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, IsoMap.viewWidth, IsoMap.viewHeight);
	}
}
