package dev.shark.lib.v2ray.utils;

/** Stand-in for the tunnel library's configs, which can't be had here: the connection states. */
public class AppConfigs {

    public enum V2RAY_STATES {
        V2RAY_CONNECTED,
        V2RAY_CONNECTING,
        V2RAY_DISCONNECTED
    }
}
