package net.ov.orangebeacon.lib.monitoring;

import android.os.Handler;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.ov.orangebeacon.lib.OBGConfig;
import net.ov.orangebeacon.lib.OBGService;
import net.ov.orangebeacon.lib.monitoring.beacon.BeaconKey;
import net.ov.orangebeacon.lib.server.CacheListener;
import net.ov.orangebeacon.lib.server.DataCache;
import net.ov.orangebeacon.lib.server.model.BeaconDefinition;
import net.ov.orangebeacon.lib.utils.ByteEncoder;

/**
 * This is the logic of the scanned beacon interpretation
 *
 * @see net.ov.orangebeacon.lib.monitoring.beacon.BeaconKey
 */
public class BeaconMonitor implements CacheListener {

	/** in milliseconds, a beacon not seen for that time is considered gone */
	final long leaveTimeoutMillis;
	/** common threads pool */
	protected final ExecutorService executor;

	/** hex of the monitored proximity UUID without its last digit */
	static final String uuidPrefix = "3D4F13B4D1FD404980E5D3EDCC840B6";

	/** static byte prefix matching */
	static final byte[] beaconPrefix = ByteEncoder.hexToBytes("1AFF4C000215" + uuidPrefix.subSequence(0, 30));

	/** handler that prepare the cleanup actions and listener pushes on the right thread */
	public Handler handler;

	/** listener reference to prevent memory leak */
	WeakReference<BeaconListener> listenerRef = new WeakReference<BeaconListener>(null);

	/** last time each known beacon was seen */
	ConcurrentHashMap<BeaconKey, Long> lastSeen = new ConcurrentHashMap<BeaconKey, Long>();

	/** valid beacons to detect */
	HashSet<BeaconKey> knownBeacons = new HashSet<BeaconKey>();

	private HashSet<BeaconKey> pendingBeacons = new HashSet<BeaconKey>();

	/**
	 * Prepare a new beacon monitor
	 *
	 * @param handler that will process that monitor
	 */
	public BeaconMonitor(final Handler handler) {
		super();
		// prepare cleanup of the inactive beacons
		this.leaveTimeoutMillis = Math.round(OBGConfig.leaveBeaconAreaTimeframe.floatValue() * 1000);
		// Listener notifications run on this pool, off the handler thread.
		this.executor = Executors.newCachedThreadPool();

		this.handler = handler;

		// The sweep reschedules itself, so this single call keeps it running; calling it again
		// would start a second chain.
		scheduleCleanup();
		DataCache.addListener(this);
	}

	/**
	 * The list of beacons has been updated, we reset to the new known ones & register them
	 *
	 * @param newData the new beacons to monitor
	 */
	@Override
	public void onRegionsUpdated(final BeaconDefinition[] newData) {
		pendingBeacons.clear();
		// lastSeen is kept, so beacons dropped from the list are still reported gone by later
		// sweeps.
		knownBeacons.clear();
		for (BeaconDefinition region : newData) {
			// Same key layout as AlertMonitor and ScanProcessor; UUID characters before the last
			// are not part of the key.
			final BeaconKey bk = new BeaconKey(region.getUuid().charAt(region.getUuid().length() - 1),
					ByteEncoder.hexToBytes(region.getMajor()),
					ByteEncoder.hexToBytes(region.getMinor()));
			if (OBGService.MODE_DEBUG) {
				Log.v("BLE Monitor", "adding to known beacon : " + bk);
			}
			knownBeacons.add(bk);
		}

		if (OBGService.MODE_DEBUG) {
			Log.i("BLE Monitor", "updated with " + knownBeacons.size() + " know beacons");
		}
	}

	/**
	 * Manage beacon addition (to overload)
	 *
	 * @param beacon that have appeared
	 */
	protected void onBeaconAdded(final BeaconKey beacon) {
		if (OBGService.MODE_DEBUG) {
			Log.v("BLE Monitor", "beacon added : " + beacon);
		}
		// prevent unneeded notifications
		if (listenerRef.get() != null) {
			// No task is queued while no listener is held.
			executor.submit(new DiscoveredNotifier(this, beacon));
		}
	}

	/**
	 * Called for repeat sightings of a beacon already present.
	 */
	protected static void logSeen(final BeaconKey beacon) {
		if (OBGService.MODE_DEBUG) {
			Log.v("BLE Monitor", "seen : " + beacon.toString());
		}
	}

	/**
	 * A beacon is gone (or rather inactive ..)
	 *
	 * @param beacon that have disappeared
	 */
	protected void onBeaconRemoved(final BeaconKey beacon) {
		if (OBGService.MODE_DEBUG) {
			Log.v("BLE Monitor", "beacon removed : " + beacon);
		}
		// prevent unneeded notifications
		if (listenerRef.get() != null) {
			executor.submit(new LostNotifier(this, beacon));
		}
	}

	final void scheduleCleanup() {
		// The delay equals the leave timeout, so sweep period and timeout change together.
		handler.postDelayed(new StaleBeaconSweep(this), leaveTimeoutMillis);
	}
}
