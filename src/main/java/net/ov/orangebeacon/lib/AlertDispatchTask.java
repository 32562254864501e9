package net.ov.orangebeacon.lib;

import android.util.Log;

import net.ov.orangebeacon.lib.model.Zone;
import net.ov.orangebeacon.lib.monitoring.alerts.TriggerDirection;

/**
 * Delivers one alert to the callback held by OBGConfig, passing zone and direction as their enum
 * names.
 */
final class AlertDispatchTask implements Runnable {

	/** source service of the dispatch */
	private final OBGService service;
	/** zone of the beacon at the time of dispatching */
	private final Zone zone;
	/** direction of the trigger */
	private final TriggerDirection direction;
	/** title of the message */
	private final String title;
	/** action of the message */
	private final String action;

	AlertDispatchTask(OBGService service, Zone zone, TriggerDirection direction, String title, String action) {
		this.service = service;
		this.zone = zone;
		this.direction = direction;
		this.title = title;
		this.action = action;
	}

	@Override
	public final void run() {
		// Any exception from the callback is logged here, so it does not escape to the thread
		// running this task.
		try {
			// returns null if the callback has been garbage collected
			final OBGAlertCallback callback = OBGConfig.getCallback();
			if (callback != null) {
				if (OBGService.MODE_DEBUG) {
					Log.v(OBGService.TAG, "calling callback " + callback.getClass().getSimpleName());
				}
				callback.onAlert(service.getApplicationContext(), zone.name(), direction.name(), title, action);
			} else if (OBGService.MODE_DEBUG) {
				Log.w(OBGService.TAG, "OBG callback has been garbage collected ...");
			}
		} catch (final Exception ex) {
			Log.e(OBGService.TAG, ex.getLocalizedMessage(), ex);
		}
	}
}
