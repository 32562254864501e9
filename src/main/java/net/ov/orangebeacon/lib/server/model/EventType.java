/*
 * Lists the event kinds, each carrying the lowercase name that toString returns. equalsName
 * compares against that name case-sensitively, and null never matches.
 */
package net.ov.orangebeacon.lib.server.model;

public enum EventType {
	MOVE("move"),
	NOTIFICATION("notification");

	private final String name;

	EventType(String name) {
		this.name = name;
	}

	public final boolean equalsName(String otherName) {
		if (otherName == null) {
			return false;
		} else {
			return name.equals(otherName);
		}
	}

	@Override
	public final String toString() {
		return this.name;
	}
}
