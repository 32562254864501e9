/*
 * Describes a known beacon by id, uuid and major/minor strings, together with its Area and the
 * ActionDefinition entries attached to it. The major and minor strings can also be read back as
 * hexadecimal integers.
 */
package net.ov.orangebeacon.lib.server.model;

import android.util.Log;

import java.util.Arrays;

/**
* Definition that match a beacon detected.
* It contains the data about the beacon, the associated zone,
* and the actions associated to the different moves, any time any directions.
*
*/
public class BeaconDefinition {
	private static final String TAG = "BeaconDefinition";

	private int id;
	private String uuid;
	private String major;
	private String minor;
	private Area area;
	private ActionDefinition[] actions;

	public BeaconDefinition(int id, String uuid, String major, String minor, Area area, ActionDefinition[] actions) {
		this.id = id;
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
		this.area = area;
		this.actions = actions;
	}

	public int getId() {
		return id;
	}

	public String getUuid() {
		return uuid;
	}

	public String getMajor() {
		return major;
	}

	public String getMinor() {
		return minor;
	}

	/**
	 * Parses major as hexadecimal, so "00FF" gives 255. A null or non-hex value is logged as a
	 * warning and yields -1 instead of throwing.
	 */
	public Integer getMajorAsInt() {
		Integer ret = -1;
		try {
			ret = Integer.parseInt(major, 16);
		} catch (NumberFormatException e) {
			Log.w(TAG, e.getMessage(), e);
		}
		return ret;
	}

	/**
	 * Uses the same hexadecimal parse as getMajorAsInt and also returns -1 on failure.
	 */
	public Integer getMinorAsInt() {
		Integer ret = -1;
		try {
			ret = Integer.parseInt(minor, 16);
		} catch (NumberFormatException e) {
			Log.w(TAG, e.getMessage(), e);
		}
		return ret;
	}

	public Area getArea() {
		return area;
	}

	public ActionDefinition[] getActions() {
		return actions;
	}

	@Override
	public String toString() {
		return "BeaconDef{" +
				"id=" + id +
				", uuid='" + uuid + '\'' +
				", major='" + major + '\'' +
				", minor='" + minor + '\'' +
				", area=" + area +
				", actions=" + Arrays.toString(actions) +
				'}';
	}
}
