/*
 * Describes an alert tied to one beacon key and an enter or leave direction, with a display title,
 * an action string and an optional time window. Equality and hashCode depend only on the beacon
 * and the direction. toString and the SHA-1 digest from hashBytes also include the title, the
 * action and the window, so two equal triggers can still produce different hash bytes.
 */
package net.ov.orangebeacon.lib.monitoring.alerts;

import net.ov.orangebeacon.lib.monitoring.beacon.BeaconKey;
import net.ov.orangebeacon.lib.utils.DurationFormatter;
import net.ov.orangebeacon.lib.utils.Sha1Hasher;

public final class Trigger {
    public BeaconKey beacon = null;
    public TriggerDirection direction;
    public String title;
    /**
     * Action to perform on trigger
     */
    public String action;
    /**
     * Only trigger between this time (can be NULL)
     */
    public Long fromTime;
    /**
     * Only trigger up until this timestamp (can be NULL)
     */
    public Long toTime;

    public Trigger(BeaconKey beacon, TriggerDirection direction) {
        this.beacon = beacon;
        this.direction = direction;
    }

    /**
     * Either bound may be null; hasTimeRange treats the window as set only when both bounds are
     * present.
     */
    public final void setDateRange(Long fromTime, Long toTime) {
        this.fromTime = fromTime;
        this.toTime = toTime;
    }

    public final boolean hasTimeRange() {
        return fromTime != null && toTime != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Trigger b = (Trigger) o;

        // Title, action and the time window are not compared, so triggers that differ only in
        // those fields are equal.
        if (beacon != null ? !beacon.equals(b.beacon) : b.beacon != null) return false;
        if (direction != null ? !direction.equals(b.direction) : b.direction != null) return false;

        return true;
    }

    public final byte[] hashBytes() {
        // Digests the toString text, encoded with the platform default charset, so the bytes
        // change whenever the title, the action or a complete window changes.
        return Sha1Hasher.digest(this.toString().getBytes());
    }

    @Override
    public int hashCode() {
        int result = beacon != null ? beacon.hashCode() : 0;
        result = 31 * result + (direction != null ? direction.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Trigger{" +
                "beacon='" + (beacon != null ? beacon.toString() : "null") + '\'' +
                ", direction=" + direction +
                ", title='" + title + '\'' +
                ", action='" + action + '\'' +
                (hasTimeRange() ? ", from " + DurationFormatter.format(fromTime) + " to " + DurationFormatter.format(toTime) : "") +
                '}';
    }
}
