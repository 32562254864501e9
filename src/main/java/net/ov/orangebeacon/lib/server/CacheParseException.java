/*
 * Checked wrapper that DataCache uses to report cache content Gson could not parse.
 */
package net.ov.orangebeacon.lib.server;

final class CacheParseException extends Exception {
    CacheParseException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
