package unnamed;

/**
 * Per-map state that outlives EntityManager.clear().
 */
public final class MapLoader {

	/**
	 * Run at the start of every map load: drops the monster sections loaded for the old map (the
	 * server hears their ids) and its dormant NPCs.
	 */
	public static void reset() {
		Dialogue.releaseSections();
		EntityManager.dormantEntities.removeAllElements();
	}
}
