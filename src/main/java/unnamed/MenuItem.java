/*
 * Menu entry with a label, an id, an int value and optional child entries that form a submenu
 * tree.
 */
package unnamed;

public class MenuItem {
	public int value = 0;
	public boolean enabled = false;
	private MenuItem[] children;
	private String label;
	private int id;

	public int getValue() {
		return value;
	}

	public MenuItem(final String label, final int id, final int value) {
		this(label, id);
		this.value = value;
	}

	public MenuItem(final String label, final int id) {
		this(label, id, null);
	}

	public MenuItem(final String label, final int id,
			final MenuItem[] children) {
		this.label = label;
		this.id = id;
		// An empty children array is stored as null, so getChildren returns null both when no
		// children were given and when the array was empty.
		if (children != null && children.length > 0)
			this.children = children;
	}

	public MenuItem[] getChildren() {
		return children;
	}

	public String getLabel() {
		return label;
	}

	public int getId() {
		return id;
	}
}
