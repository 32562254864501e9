/*
 * Holds one action tied to a beacon move direction, with a title, an action string and an optional
 * weekly time window. Gson fills the window fields from the weekly_start and weekly_end keys, and
 * toString renders the window through DurationFormatter.
 */
package net.ov.orangebeacon.lib.server.model;

import com.google.gson.annotations.SerializedName;

import net.ov.orangebeacon.lib.utils.DurationFormatter;

/**
* Action immutable object
*/
public final class ActionDefinition {
	private String direction;
	private String title;
	private String action;
	@SerializedName("weekly_start")
	private Long weeklyStart;
	@SerializedName("weekly_end")
	private Long weeklyEnd;

	/**
	 * Leaves both weekly bounds null, so toString prints no window.
	 */
	public ActionDefinition(String direction, String title, String action) {
		this.direction = direction;
		this.title = title;
		this.action = action;
	}

	public ActionDefinition(String direction, String title, String action, Long weeklyStart, Long weeklyEnd) {
		this.direction = direction;
		this.title = title;
		this.action = action;
		this.weeklyStart = weeklyStart;
		this.weeklyEnd = weeklyEnd;
	}

	public final String getDirection() {
		return direction;
	}

	public final String getTitle() {
		return title;
	}

	public final String getAction() {
		return action;
	}

	public final Long getWeeklyStart() {
		return weeklyStart;
	}

	public final Long getWeeklyEnd() {
		return weeklyEnd;
	}

	@Override
	public final String toString() {
		// The window is appended only when both bounds are set. For example, 0 and 3600 render as
		// ", L.0h0m0s->L.1h0m0s".
		return "ActionDef{" +
				"'" + direction + '\'' +
				", title='" + title + '\'' +
				", action='" + action + '\'' +
				(weeklyStart != null && weeklyEnd != null ? ", " + DurationFormatter.format(weeklyStart) + "->" + DurationFormatter.format(weeklyEnd) : "") +
				'}';
	}
}
