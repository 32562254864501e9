/*
 * Runs on the reporter's Handler after the send delay and starts a StatsSender with an array
 * snapshot of the events pending at that moment.
 */
package net.ov.orangebeacon.lib.server;

import net.ov.orangebeacon.lib.server.model.BeaconEvent;

final class StatsFlushRunnable implements Runnable {
    final StatsReporter reporter;

    StatsFlushRunnable(StatsReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public final void run() {
        new StatsSender(this.reporter).execute(this.reporter.stats.toArray(new BeaconEvent[this.reporter.stats.size()]));
    }
}
