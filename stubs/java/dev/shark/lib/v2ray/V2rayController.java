package dev.shark.lib.v2ray;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import dev.shark.lib.v2ray.utils.AppConfigs.V2RAY_STATES;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Stand-in for the tunnel library, which can't be had here with its VPN device. A "tunnel" is a
 * TCP connection to the address and port of the config's first outbound; it comes up whether or not
 * that server answers, and the delay test is what finds one that doesn't. Its state goes out as
 * "CONNECTION_INFO" broadcasts to the app's own package, as the library's do.
 */
public class V2rayController {

    public interface DelayListener {
        void onResultDelay(String delay);
    }

    private static volatile V2RAY_STATES state = V2RAY_STATES.V2RAY_DISCONNECTED;
    private static volatile int session = 0;
    private static Socket tunnel;
    private static InetSocketAddress tunnelServer;

    public static void init(Context context, int iconResId, String appName) {
    }

    public static V2RAY_STATES getConnectionState() {
        return state;
    }

    public static void StartV2ray(Context context, String remark, String config, ArrayList<String> blockedApps) {
        int current = ++session;
        report(context, V2RAY_STATES.V2RAY_CONNECTING, 0);
        new Thread(() -> {
            try {
                InetSocketAddress server = firstOutbound(config);
                Socket socket = new Socket();
                try {
                    socket.connect(server, 5000);
                } catch (Exception notAnswering) {
                    // The tunnel runs all the same; the delay test reports such a server.
                }
                synchronized (V2rayController.class) {
                    if (current != session) {
                        socket.close();
                        return;
                    }
                    tunnel = socket;
                    tunnelServer = server;
                }
                for (long seconds = 0; current == session; seconds++) {
                    report(context, V2RAY_STATES.V2RAY_CONNECTED, seconds);
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                if (current == session) {
                    report(context, V2RAY_STATES.V2RAY_DISCONNECTED, 0);
                }
            }
        }).start();
    }

    public static void StopV2ray(Context context) {
        if (state == V2RAY_STATES.V2RAY_DISCONNECTED) {
            return;
        }
        synchronized (V2rayController.class) {
            session++;
            try {
                if (tunnel != null) tunnel.close();
            } catch (Exception ignored) {
            }
            tunnel = null;
            tunnelServer = null;
        }
        report(context, V2RAY_STATES.V2RAY_DISCONNECTED, 0);
    }

    /** The connect time to the running tunnel's server in ms, or "-1" when it doesn't answer or no tunnel runs. */
    public static void getConnectedV2rayServerDelay(Context context, DelayListener listener) {
        InetSocketAddress server = tunnelServer;
        new Thread(() -> {
            long delay = server == null ? -1 : measureDelay(server);
            new Handler(Looper.getMainLooper()).post(() -> listener.onResultDelay(String.valueOf(delay)));
        }).start();
    }

    /** The connect time in ms to the config's server, or -1 when it is unreachable. */
    public static long getV2rayServerDelay(String config) {
        try {
            return measureDelay(firstOutbound(config));
        } catch (Exception e) {
            return -1;
        }
    }

    private static long measureDelay(InetSocketAddress address) {
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(address, 3000);
            return (System.nanoTime() - start + 999_999) / 1_000_000;
        } catch (Exception e) {
            return -1;
        }
    }

    private static InetSocketAddress firstOutbound(String config) throws Exception {
        JSONObject settings = new JSONObject(config).getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings");
        JSONObject server = (settings.has("vnext") ? settings.getJSONArray("vnext") : settings.getJSONArray("servers")).getJSONObject(0);
        return new InetSocketAddress(server.getString("address"), server.getInt("port"));
    }

    private static void report(Context context, V2RAY_STATES newState, long seconds) {
        state = newState;
        Intent intent = new Intent("CONNECTION_INFO");
        intent.setPackage(context.getPackageName());
        intent.putExtra("STATE", newState);
        intent.putExtra("DURATION", String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
        // Nothing but the connection itself crosses this stand-in's tunnel.
        intent.putExtra("UPLOAD_SPEED", "0 B/s");
        intent.putExtra("DOWNLOAD_SPEED", "0 B/s");
        new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(intent));
    }
}
