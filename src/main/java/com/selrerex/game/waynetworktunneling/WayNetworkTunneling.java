/*
 * Times a TCP connect to each route in the wnt_routes resource and publishes the results for the
 * launcher. StartCalculateRoute fills a whole new array on a background thread and only then
 * assigns routeList, so GetRouteList returns null and CheckIsRouteReady false until every route
 * has a result. Each resource entry is split on | into a route name and a host:port address.
 */
package com.selrerex.game.waynetworktunneling;

import android.content.Context;
import android.util.Log;

import br.com.briviren.game.R;

import java.net.InetSocketAddress;
import java.net.Socket;

public class WayNetworkTunneling {
    private static final int CONNECT_TIMEOUT_MS = 3000;

    private final String[] routes;
    /**
     * volatile so the array assigned by the measuring thread is seen by callers on other threads.
     */
    private volatile WebSocketRouteEntry[] routeList;

    public WayNetworkTunneling(Context context) {
        routes = context.getResources().getStringArray(R.array.wnt_routes);
    }

    // Measures each route of the route list once, on its own thread
    public void StartCalculateRoute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                WebSocketRouteEntry[] entries = new WebSocketRouteEntry[routes.length];
                // Routes are measured one after another, so a slow route delays the results of all
                // routes after it.
                for (int i = 0; i < routes.length; i++) {
                    String[] route = routes[i].split("\\|");
                    entries[i] = new WebSocketRouteEntry(route[0], measure(route[0], route[1]));
                }
                routeList = entries;
            }
        }).start();
    }

    // The system property wnt.<name> points a route at another host:port
    private int measure(String name, String address) {
        address = System.getProperty("wnt." + name, address);
        int colon = address.lastIndexOf(':');
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address.substring(0, colon),
                    Integer.parseInt(address.substring(colon + 1))), CONNECT_TIMEOUT_MS);
            // Elapsed nanoseconds are cut down to whole milliseconds, e.g. 42,700,000 ns gives 42.
            return (int) ((System.nanoTime() - start) / 1000000);
        } catch (Exception e) {
            Log.w("WayNetworkTunneling", "Route " + name + " unreachable: " + e);
            // Any failure inside the try, including a bad port number or an address without a
            // colon, yields -1 instead of a time.
            return -1;
        }
    }

    public boolean CheckIsRouteReady() {
        return routeList != null;
    }

    public WebSocketRouteEntry[] GetRouteList() {
        return routeList;
    }
}
