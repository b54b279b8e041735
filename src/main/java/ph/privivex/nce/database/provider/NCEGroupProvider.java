/*
 * Declares four routes on the groups authority, a list and an item path for each of the groups and
 * groups_assignments tables; only the group list is given a default order, by display_name
 * ascending.
 */
package ph.privivex.nce.database.provider;

/**
 * Serves NCEGroupContract: the groups and their member assignments.
 */
public class NCEGroupProvider extends BaseContentProvider {

	public static final String AUTHORITY = "ph.privivex.nce.provider.groups";

	public NCEGroupProvider() {
		addRoute(AUTHORITY, "nce_groups/groups", "groups", "vnd.android.cursor.dir/vnd.ph.privivex.nce.group",
				null, null, "display_name ASC", null);
		addRoute(AUTHORITY, "nce_groups/groups/#", "groups", "vnd.android.cursor.item/vnd.ph.privivex.nce.group");
		addRoute(AUTHORITY, "nce_groups/groups_assignments", "groups_assignments",
				"vnd.android.cursor.dir/vnd.ph.privivex.nce.group_assignment");
		addRoute(AUTHORITY, "nce_groups/groups_assignments/#", "groups_assignments",
				"vnd.android.cursor.item/vnd.ph.privivex.nce.group_assignment");
	}
}
