/*
 * Pairs a downloaded body with the timestamp DownloadTask computes for it, which DataCache
 * compares against its file's age.
 */
package net.ov.orangebeacon.lib.server;

public final class DownloadResult {
    String body;
    long timestamp;

    public DownloadResult(String body, long timestamp) {
        this.body = body;
        this.timestamp = timestamp;
    }
}
