/*
 * Builds one beacon event report and serializes it as a URL-encoded query string. It stamps the
 * creation time, rewrites a bare 32-character uuid in hyphenated form, and lets callers chain
 * extra parameters with withParam before calling toUrlString.
 */
package net.ov.orangebeacon.lib.server.model;

import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
* Object to report on the OBG beacon server for every events.
*
*/
public class BeaconEvent {
	/**
	 * Captured when the object is built, not when it is serialized.
	 */
	final long ts = System.currentTimeMillis();
	String uuid;
	String major;
	String minor;
	String proximity;
	String direction;
	String type;
	String title;
	String action;
	/**
	 * Keys that extra parameters cannot override: toUrlString drops any external pair whose key is
	 * listed here.
	 */
	private final static List RESERVED = Arrays.asList("uuid", "major", "minor", "direction", "type", "title", "action", "proximity");
	List<Pair<String, String>> externals;
	double lat;
	double lon = 0.0;

	public BeaconEvent(String uuid, String major, String minor, String proximity, String direction, EventType type, String title, String action) {
		// A 32-character uuid is split 8-4-4-4-12 with hyphens, so
		// "0123456789abcdef0123456789abcdef" becomes "01234567-89ab-cdef-0123-456789abcdef". A
		// uuid of any other length is kept as given.
		if (uuid != null && uuid.length() == 32) {
			this.uuid = uuid.substring(0, 8) + '-'
					+ uuid.substring(8, 12) + '-'
					+ uuid.substring(12, 16) + '-'
					+ uuid.substring(16, 20) + '-'
					+ uuid.substring(20);
		} else {
			this.uuid = uuid;
		}
		this.major = major;
		this.minor = minor;
		this.proximity = proximity;
		this.direction = direction;
		this.type = type.toString();
		this.title = title;
		this.action = action;
	}

	/**
	 * Null keys are ignored. The list is created on first use, and duplicate keys are kept in
	 * insertion order.
	 */
	public BeaconEvent withParam(String k, String v) {
		if (k != null) {
			if (externals == null) {
				externals = new ArrayList<>();
			}
			externals.add(new Pair<String, String>(k, v));
		}
		return this;
	}

	/**
	 * direction, type, title, action and each external value must be non-null, because
	 * URLEncoder.encode rejects null. major and minor are appended without encoding.
	 */
	public String toUrlString() throws UnsupportedEncodingException {
		StringBuilder b = new StringBuilder();
		b.append("ts=").append(ts).append('&')
				.append("uuid=").append(URLEncoder.encode(uuid, "UTF-8")).append('&')
				.append("major=").append(major).append('&')
				.append("minor=").append(minor).append('&')
				.append("direction=").append(URLEncoder.encode(direction, "UTF-8")).append('&')
				.append("type=").append(URLEncoder.encode(type, "UTF-8")).append('&')
				.append("title=").append(URLEncoder.encode(title, "UTF-8")).append('&')
				.append("action=").append(URLEncoder.encode(action, "UTF-8"))
				.append("&proximity=FAR");
		if (externals != null) {
			Iterator<Pair<String, String>> ii = externals.iterator();
			while (ii.hasNext()) {
				Pair<String, String> current = ii.next();
				if (!RESERVED.contains(current.first)) {
					b.append('&').append(URLEncoder.encode(current.first, "UTF-8")).append('=').append(URLEncoder.encode(current.second, "UTF-8"));
				}
			}
		}

		return b.toString();
	}
}
