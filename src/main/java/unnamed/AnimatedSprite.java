package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An in-game effect 
 */
public final class AnimatedSprite {
	
	public boolean once;
	
	public int spriteId;
	public int posX, posY;
	public Actor owner;
	public byte frame = -1;
	
	/**
	 * Create effect positioned on map
	 */
	public AnimatedSprite(int x, int y, int id, boolean once) {
		posX = x;
		posY = y;
		spriteId = id;
		if(spriteId >= Effects.baseId && GameCanvas2.jadMode != 2) spriteId = Effects.idTable[spriteId - Effects.baseId] & 255;
		// Ids from 164 up are replaced when overrides holds their decimal string; the value must
		// parse as an int.
		if(spriteId >= 164 && (Effects.overrides != null && Effects.overrides.get(spriteId+"") != null)) spriteId = Integer.parseInt((String)Effects.overrides.get(spriteId+""));
		this.once = once;
	}

	/**
	 * Create effect that stays locked to an actor
	 */
	public AnimatedSprite(Actor e, int id, boolean once) {
		owner = e;
		// The table entry is masked with 255 so it is read as 0 to 255.
		if(id >= Effects.baseId && GameCanvas2.jadMode != 2) spriteId = Effects.idTable[id - Effects.baseId] & 255;
		else spriteId = id;
		if(spriteId >= 164 && (Effects.overrides != null && Effects.overrides.get(spriteId+"") != null)) spriteId = Integer.parseInt((String)Effects.overrides.get(spriteId+""));
		this.once = once;
	}

	/**
	 * Return whether animation is complete; a repeating one returns false
	 */
	public final boolean isAnimationDone() {
		// Repeating effects never report done; one-shot ones are done at the last frame, e.g.
		// frame 5 of 6.
		if(!once) return false;
		if(frame >= ((short[])Effects.frames.elementAt(spriteId)).length - 1) return true;
		return false;
	}
	
	public final void update() {
		advanceFrame();
	}
	
	private void advanceFrame() {
		frame++;
		
		// A repeating effect goes back to frame 0 at its last index.
		if(!once && frame >= ((short[])Effects.frames.elementAt(spriteId)).length - 1) {
			frame = 0;  // dont go past end
		}
	}
	
	/**
	 * Paint the effect to display
	 */
	public final void draw(Graphics g) {
		// Frame starts at -1, so drawing before the first update shows frame 0.
		if(frame < 0) frame = 0;
		
		// if no owner, draw effect at static location in the map
		if(owner == null) {
			GameResources.drawTiles(g, Effects.getImage(spriteId), Effects.getSubImages(spriteId), ((short[])Effects.frames.elementAt(spriteId))[frame], Effects.getOffsets(spriteId), posX - IsoMap.cameraX, posY - IsoMap.cameraY, false);
		}
		// otherwise follow owner
		else {
			// Owner coordinates are passed without the camera offset used for map-placed effects.
			GameResources.drawTiles(g, Effects.getImage(spriteId), Effects.getSubImages(spriteId), ((short[])Effects.frames.elementAt(spriteId))[frame], Effects.getOffsets(spriteId), owner.getX(), owner.getY(), false);
		}
	}
}
