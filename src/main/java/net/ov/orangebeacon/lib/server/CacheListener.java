/*
 * Callback through which DataCache pushes the current region array after each load or save.
 */
package net.ov.orangebeacon.lib.server;

import net.ov.orangebeacon.lib.server.model.BeaconDefinition;

public interface CacheListener {
    public void onRegionsUpdated(BeaconDefinition[] regions);
}
