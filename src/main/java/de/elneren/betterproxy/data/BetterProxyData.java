/*
 * Keeps no state of its own and routes every read and write through the plugin singleton, choosing
 * the backend by database type on each call. The UUID list lives in data.yml or the SQL table,
 * while the peak player count is always kept in data.yml.
 */
package de.elneren.betterproxy.data;

import de.elneren.betterproxy.BetterProxy;

import java.util.ArrayList;
import java.util.List;

public class BetterProxyData {

    public List<String> getUUIDList() {
        List<String> uuidList = new ArrayList<>();
        switch (BetterProxy.getInstance().getDatabaseType()) {
            case FILE:
                uuidList = getFileUUIDList();
                break;
            case SQL:
                uuidList = BetterProxy.getInstance().getSQLStats().getUUIDs();
                break;
            default:
                break;
        }
        return uuidList;
    }

    public List<String> getFileUUIDList() {
        // Reads data.yml directly whatever the configured database type, which is what lets a dump
        // copy the file list into SQL.
        return BetterProxy.getInstance().getDataConfig().getStringList("UUIDs");
    }

    public void setUUIDList(final List<String> uuidList) {
        switch (BetterProxy.getInstance().getDatabaseType()) {
            case FILE:
                BetterProxy.getInstance().getDataConfig().set("UUIDs", uuidList);
                BetterProxy.getInstance().saveDataConfig();
                break;
            case SQL:
                // Only insert UUIDs not yet stored in the database
                final List<String> uuids = BetterProxy.getInstance().getSQLStats().getUUIDs();
                for (final String uuid : uuidList)
                    if (!uuids.contains(uuid)) BetterProxy.getInstance().getSQLStats().createData(uuid);
                break;
            default:
                break;
        }
    }

    public int getPeakPlayers() {
        return BetterProxy.getInstance().getDataConfig().getInt("PeakPlayers");
    }

    public void setPeakPlayers(final int peakPlayers) {
        BetterProxy.getInstance().getDataConfig().set("PeakPlayers", peakPlayers);
        // Each update is written to disk at once.
        BetterProxy.getInstance().saveDataConfig();
    }
}
