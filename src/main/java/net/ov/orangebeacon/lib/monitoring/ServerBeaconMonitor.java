/*
 * Extends alert monitoring with statistics reporting: each beacon arrival, departure and fired
 * alert is recorded through a StatsReporter before the inherited handling runs. Arrivals and
 * departures are sent as MOVE events with empty title and action, and alerts as NOTIFICATION
 * events carrying the trigger's title and action. The zone is always reported as FAR.
 */
package net.ov.orangebeacon.lib.monitoring;

import android.content.Context;
import android.os.Handler;

import net.ov.orangebeacon.lib.model.Zone;
import net.ov.orangebeacon.lib.monitoring.alerts.Trigger;
import net.ov.orangebeacon.lib.monitoring.alerts.TriggerDirection;
import net.ov.orangebeacon.lib.monitoring.beacon.BeaconKey;
import net.ov.orangebeacon.lib.server.StatsReporter;
import net.ov.orangebeacon.lib.server.model.EventType;
import net.ov.orangebeacon.lib.utils.ByteEncoder;

/**
 * A beacon monitor that reports entering, leaving and alerts
 */
public final class ServerBeaconMonitor extends AlertMonitor {

	private StatsReporter reporter;

	/**
	 * Prepare a new beacon monitor
	 *
	 * @param ctx     the context of that beacon monitor
	 * @param handler the repeating handler to post cleanup sweeps
	 */
	public ServerBeaconMonitor(final Context ctx, final Handler handler) {
		super(ctx, handler);
		this.reporter = new StatsReporter(ctx);
	}

	@Override
	protected final void onBeaconAdded(BeaconKey beacon) {
		// The full proximity UUID is rebuilt by appending the beacon's one-digit prefix to the
		// shared uuidPrefix; major and minor are sent as hex.
		reporter.addStat(uuidPrefix + beacon.prefix,
				ByteEncoder.bytesToHex(beacon.major),
				ByteEncoder.bytesToHex(beacon.minor),
				Zone.FAR.name(),
				TriggerDirection.ENTER.name(),
				EventType.MOVE,
				"", "");
		super.onBeaconAdded(beacon);
	}

	@Override
	protected final void onBeaconRemoved(BeaconKey beacon) {
		reporter.addStat(uuidPrefix + beacon.prefix,
				ByteEncoder.bytesToHex(beacon.major),
				ByteEncoder.bytesToHex(beacon.minor),
				Zone.FAR.name(),
				TriggerDirection.LEAVE.name(),
				EventType.MOVE,
				"", "");
		super.onBeaconRemoved(beacon);
	}


	@Override
	protected final void fireAlert(Trigger trigger) {
		// Recorded before super.fireAlert, so a stat is sent even when no alert listener is set.
		reporter.addStat(uuidPrefix + trigger.beacon.prefix,
				ByteEncoder.bytesToHex(trigger.beacon.major),
				ByteEncoder.bytesToHex(trigger.beacon.minor),
				Zone.FAR.name(),
				trigger.direction.name(),
				EventType.NOTIFICATION,
				trigger.title, trigger.action);
		super.fireAlert(trigger);
	}
}
