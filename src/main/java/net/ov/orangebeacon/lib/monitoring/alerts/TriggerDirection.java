/*
 * Names the two transitions a trigger can fire on: entering or leaving a beacon's range.
 */
package net.ov.orangebeacon.lib.monitoring.alerts;

public enum TriggerDirection {
    ENTER, LEAVE
}
