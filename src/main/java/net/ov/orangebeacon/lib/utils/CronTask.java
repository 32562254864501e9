/*
 * Runnable that calls its owner's cron(), so a Handler can post the cleanup.
 */
package net.ov.orangebeacon.lib.utils;

final class CronTask implements Runnable {
  final PersistedEventHistory owner;

  CronTask(PersistedEventHistory owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    this.owner.cron();
  }
}
