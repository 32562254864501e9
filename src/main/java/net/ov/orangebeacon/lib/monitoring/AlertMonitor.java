package net.ov.orangebeacon.lib.monitoring;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.ov.orangebeacon.lib.OBGConfig;
import net.ov.orangebeacon.lib.OBGService;
import net.ov.orangebeacon.lib.model.Zone;
import net.ov.orangebeacon.lib.monitoring.alerts.Trigger;
import net.ov.orangebeacon.lib.monitoring.alerts.TriggerDirection;
import net.ov.orangebeacon.lib.monitoring.beacon.BeaconKey;
import net.ov.orangebeacon.lib.server.CacheListener;
import net.ov.orangebeacon.lib.server.DataCache;
import net.ov.orangebeacon.lib.server.model.ActionDefinition;
import net.ov.orangebeacon.lib.server.model.BeaconDefinition;
import net.ov.orangebeacon.lib.utils.ByteEncoder;
import net.ov.orangebeacon.lib.utils.PersistedEventHistory;

/**
 * A beacon monitor that manages triggers
 */
public class AlertMonitor extends BeaconMonitor implements CacheListener {

	/** the minimal timeframe inside which the same action will be repeated */
	private final long uniqueActionMillis = Math.round(OBGConfig.minUniqueActionTimeframe.floatValue() * 1000);
	/** a track record of the latest actions planned */
	private PersistedEventHistory eventHistory;

	/** a weak ref to the alert listener in charge of the onAlert callback */
	public WeakReference<AlertListener> alertListener = new WeakReference<AlertListener>(null);
	/** currently active actions */
	private List<Trigger> actions = new ArrayList<Trigger>();

	/**
	 * Prepare a new alert monitor
	 *
	 * @param context to access file system
	 * @param handler to schedule repeating events
	 */
	public AlertMonitor(Context context, Handler handler) {
		// The config value is in seconds, so 1.5 gives a uniqueActionMillis of 1500.
		super(handler);
		// prepare persistence
		eventHistory = new PersistedEventHistory(new File(context.getCacheDir(), "eventhistory"), uniqueActionMillis);

		// load from cache
		DataCache.addListener(this);
		// Triggers are built from the cache at once so alerts can fire before any fresh update; a
		// null or empty cache leaves them empty.
		BeaconDefinition[] regions = DataCache.getCachedRegions(context.getApplicationContext());
		if (regions != null && regions.length > 0) {
			onRegionsUpdated(regions);
		}
	}

	/**
	 * The list of regions has been updated, we should prepare the triggers from that data
	 * and activate the beacons
	 *
	 * @param newData the definition of the new regions to monitor
	 */
	@Override
	public final void onRegionsUpdated(final BeaconDefinition[] newData) {
		// recompute actions
		if (actions == null) {
			// Guards the case where this runs before the field initializers, while the superclass
			// constructor is still running.
			actions = new ArrayList<Trigger>();
		}
		actions.clear();
		for (BeaconDefinition region : newData) {
			// A region without actions still becomes a known beacon, since super receives the
			// whole array.
			if (region.getActions() == null) {
				continue;
			}
			// The key is the last UUID character plus the major and minor bytes; it must equal the
			// key ScanProcessor builds from a scan record.
			final BeaconKey bk = new BeaconKey(region.getUuid().charAt(region.getUuid().length() - 1),
					ByteEncoder.hexToBytes(region.getMajor()),
					ByteEncoder.hexToBytes(region.getMinor()));
			// A failing action, e.g. an unknown direction name, skips the rest of that region's
			// actions; those already added stay.
			try {
				for (ActionDefinition ad : region.getActions()) {
					Trigger tg = new Trigger(bk, TriggerDirection.valueOf(ad.getDirection()));
					tg.title = ad.getTitle();
					tg.action = ad.getAction();
					if (ad.getWeeklyEnd() != null && ad.getWeeklyStart() != null) {
						tg.setDateRange(ad.getWeeklyStart(), ad.getWeeklyEnd());
					}
					actions.add(tg);
				}
			} catch (final Exception ex) {
				if (OBGService.MODE_DEBUG) {
					Log.e("Alert Monitor", "error parsing data : " + ex.getMessage(), ex);
				}
			}
		}
		if (OBGService.MODE_DEBUG) {
			Log.i("Alert Monitor", "updated with " + actions.size() + " actions");
		}
		// The superclass resets known beacons from the same array, including regions whose actions
		// failed to parse.
		super.onRegionsUpdated(newData);
	}

	/**
	 * Manage beacon addition
	 *
	 * @param beacon that have appeared
	 */
	@Override
	protected void onBeaconAdded(BeaconKey beacon) {
		// ENTER triggers are matched before the superclass notifies the beacon listener.
		matchActions(new Trigger(beacon, TriggerDirection.ENTER));
		super.onBeaconAdded(beacon);
	}

	/**
	 * A beacon is gone (or rather inactive ..)
	 *
	 * @param beacon that have disappeared
	 */
	@Override
	protected void onBeaconRemoved(BeaconKey beacon) {
		matchActions(new Trigger(beacon, TriggerDirection.LEAVE));
		super.onBeaconRemoved(beacon);
	}

	/**
	 * Check if a Beacon has associated actions and plan them if needed
	 *
	 * @param neededTrigger the trigger the actions must match
	 */
	private void matchActions(Trigger neededTrigger) {
		// Picks at most one alert: the first timed trigger outside its repeat window, otherwise
		// the last matching untimed trigger.
		Trigger lastMatch = null;
		final List<Trigger> scheduledTimeSpanActions = new ArrayList<Trigger>();
		for (Trigger tgr : actions) {
			boolean matches;
			// A null beacon or direction matches only a null on the trigger.
			matches = neededTrigger.beacon != null ? neededTrigger.beacon.equals(tgr.beacon) : tgr.beacon == null;
			if (matches) {
				matches = neededTrigger.direction != null ? neededTrigger.direction.equals(tgr.direction) : tgr.direction == null;
			}
			// and matching of the weekly time range
			if (matches && tgr.fromTime != null && tgr.toTime != null) {
				// Start of the current week at local midnight, per the locale's first day of week.
				final Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.clear(Calendar.MINUTE);
				cal.clear(Calendar.SECOND);
				cal.clear(Calendar.MILLISECOND);
				cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());

				// E.g. Tuesday 01:00 with Monday as week start gives 90000 seconds; the window
				// includes fromTime and excludes toTime.
				final long secondsSinceWeekStart = Math.round((System.currentTimeMillis() - cal.getTimeInMillis()) / 1000);
				matches = tgr.fromTime <= secondsSinceWeekStart && secondsSinceWeekStart < tgr.toTime;
			}
			if (matches) {
				if (OBGService.MODE_DEBUG) {
					Log.v("Alert Monitor", "trigger match" + tgr);
				}
				if (tgr.hasTimeRange()) {
					scheduledTimeSpanActions.add(tgr);
				} else {
					// Later untimed matches overwrite earlier ones, so the order of actions
					// decides.
					lastMatch = tgr;
				}
			} else if (OBGService.MODE_DEBUG) {
				Log.v("Alert Monitor", "trigger don't match" + tgr);
			}
		}

		if (OBGService.MODE_DEBUG) {
			Log.d("Alert Monitor", "found " + scheduledTimeSpanActions.size() + " planified actions and " + (lastMatch != null ? "1" : "0") + " default action");
		}
		// iterate to find one that match, break on the first one that passes
		for (Trigger planifiedAction : scheduledTimeSpanActions) {
			final String triggerId = ByteEncoder.bytesToHex(planifiedAction.hashBytes());
			// A timed trigger is skipped if it fired within uniqueActionMillis; the history is
			// keyed by the hex of the trigger hash.
			if (!eventHistory.exists(triggerId) || eventHistory.get(triggerId) + uniqueActionMillis < System.currentTimeMillis()) {
				lastMatch = planifiedAction;
				break;
			}
		}

		// An untimed trigger is fired without consulting the history.
		if (lastMatch != null) {
			fireAlert(lastMatch);
		}
	}

	/**
	 * notify a listener if any and add to the event history
	 *
	 * @param triggeredAction the action that should be fired
	 */
	protected void fireAlert(final Trigger triggeredAction) {
		// tell the event history that something was sent
		eventHistory.put(ByteEncoder.bytesToHex(triggeredAction.hashBytes()));

		if (OBGService.MODE_DEBUG) {
			Log.i("Alert Monitor", " ALERT | " + triggeredAction.title + " | " + triggeredAction.action);
		}
		// delegate sending
		if (alertListener.get() != null) {
			// Zone is always FAR. The history was already stamped, so the repeat window starts
			// even when no listener is set.
			alertListener.get().onAlert(Zone.FAR, triggeredAction.direction, triggeredAction.title, triggeredAction.action);
		}
	}
}
