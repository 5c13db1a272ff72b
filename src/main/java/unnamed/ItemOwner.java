package unnamed;

/**
 * Holds the skill-tree catalogue (Station.catalog).
 */
public class ItemOwner {

	public RecordSkill[] items;
}
