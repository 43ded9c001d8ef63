package com.selrerex.game.waynetworktunneling;

public class WebSocketRouteEntry {
    public String Name;
    // Connection time in milliseconds, -1 when the route could not be reached
    public int Time;

    public WebSocketRouteEntry(String name, int time) {
        Name = name;
        Time = time;
    }
}
