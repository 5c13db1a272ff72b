package unnamed;

/**
 * A* node of IsoMap.findPath. index is row * IsoMap.mapHeight + col.
 */
public final class PathNode {

	public int index, gCost, hCost, fCost;
	public PathNode parent;

	public PathNode(int index, int gCost, int hCost) {
		this.index = index;
		this.gCost = gCost;
		this.hCost = hCost;
		fCost = gCost + hCost;
	}
}
