package net.ov.orangebeacon.lib.server.model;

/**
* Area of a beacon definition, as the server describes it.
*/
public final class Area {
	private int id;
	private String name;

	/**
	 * Both fields appear in the text, and a null name prints as 'null'.
	 */
	@Override
	public final String toString() {
		return "Area{id=" + id + ", name='" + name + "'}";
	}
}
