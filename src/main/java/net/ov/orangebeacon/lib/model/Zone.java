package net.ov.orangebeacon.lib.model;

/**
 * A zone to qualify the proximity with a Beacon
 */
@Deprecated
public enum Zone {

	IMMEDIATE(3),

	NEAR(2),

	FAR(1),

	UNKNOWN(0);


	private final int order;

	/**
	 * Construct a new Zone
	 *
	 * @param order the zone order
	 */
	Zone(int order) {
		this.order = order;
	}

	/**
	 * Proximity order
	 *
	 * @return the numerical value of that zone
	 */
	public int order() {
		return this.order;
	}

	/**
	 * Convert a numerical value to a zone
	 *
	 * @param id of the zone
	 * @return the associated Zone
	 */
	public static Zone valueOf(int id) {
		// Inverse of order(): valueOf(2) gives NEAR. Any value outside 1 to 3, including
		// negatives, gives UNKNOWN, never null.
		Zone retVal;
		switch (id) {
			case 1:
				retVal = FAR;
				break;
			case 2:
				retVal = NEAR;
				break;
			case 3:
				retVal = IMMEDIATE;
				break;
			default:
				retVal = UNKNOWN;
				break;
		}
		return retVal;
	}


}
