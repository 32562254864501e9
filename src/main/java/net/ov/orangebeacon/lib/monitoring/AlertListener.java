package net.ov.orangebeacon.lib.monitoring;

import net.ov.orangebeacon.lib.model.Zone;
import net.ov.orangebeacon.lib.monitoring.alerts.TriggerDirection;

/**
 * AlertMonitor holds this only through a WeakReference, so implementers must be referenced
 * elsewhere to stay alive.
 */
public interface AlertListener {

	/**
	 * Called when an alert should be dispatched
	 *
	 * @param zone of the event
	 * @param direction of the event
	 * @param title of the event
	 * @param action of the event
	 */
	void onAlert(Zone zone, TriggerDirection direction, String title, String action);
}
