package de.elneren.betterproxy.listener;

import de.elneren.betterproxy.BetterProxy;

import java.util.List;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PostLoginListener implements Listener {

    @EventHandler
    public synchronized void onPostLogin(final PostLoginEvent e) {
        // Runs on every login, one at a time as logins arrive on several network threads: records
        // the UUID once and updates the peak online count.
        final String uuid = e.getPlayer().getUniqueId().toString();
        final List<String> uuids = BetterProxy.getInstance().getBetterProxyData().getUUIDList();
        // Online count is read after the player has joined, so it includes them.
        final int onlinePlayers = ProxyServer.getInstance().getOnlineCount();
        // Adding here only changes the returned list; the setUUIDList call below is what persists
        // it.
        if (!uuids.contains(uuid)) uuids.add(uuid);
        BetterProxy.getInstance().getBetterProxyData().setUUIDList(uuids);
        // Peak is only ever raised, never lowered, and is saved to disk each time it grows.
        if (onlinePlayers > BetterProxy.getInstance().getBetterProxyData().getPeakPlayers()) BetterProxy.getInstance().getBetterProxyData().setPeakPlayers(onlinePlayers);
    }
}
