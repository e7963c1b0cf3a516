/*
 * Reports the active network's transport and whether a VPN is up. It also probes the host from
 * BridgeState.getWolHost by trying TCP connects on two ports in a background thread. Probe results
 * go into volatile public fields, and listeners run after each change, so a listener can read the
 * current state from those fields. At most one probe runs at a time, and unforced probes start at
 * most once every 10 seconds.
 */
package app.calvolia.muse;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NetStatus {

    /**
     * Copy-on-write list, so listeners may add or remove themselves while notification is running.
     */
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    private NetStatus() {}

    public static void addListener(Runnable r) { listeners.add(r); }
    public static void removeListener(Runnable r) { listeners.remove(r); }
    /**
     * Listeners run on the caller's thread, which is the probe thread when a probe finishes;
     * exceptions are swallowed so one listener cannot stop the rest.
     */
    private static void notifyListeners() {
        for (Runnable r : listeners) {
            try { r.run(); } catch (Exception ignored) {}
        }
    }

    public static boolean vpnUp(Context context) {
        NetworkCapabilities caps = activeCaps(context);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    public static String transportLabel(Context context) {
        NetworkCapabilities caps = activeCaps(context);
        if (caps == null) return "ネットワークなし";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "Wi-Fi";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "モバイル";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "有線LAN";
        return "不明なネットワーク";
    }

    /**
     * Null when the service is unavailable, there is no active network, or the query throws.
     */
    private static NetworkCapabilities activeCaps(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            Network n = cm.getActiveNetwork();
            return n == null ? null : cm.getNetworkCapabilities(n);
        } catch (Exception e) {
            return null;
        }
    }

    public static final String PROBE_UNSET = "unset";
    public static final String PROBE_CHECKING = "checking";
    public static final String PROBE_REACHABLE = "reachable";
    public static final String PROBE_UNREACHABLE = "unreachable";

    /**
     * Holds one of the PROBE_ constants; probePc and its probe thread are the only writers.
     */
    public static volatile String probeState = PROBE_UNSET;
    public static volatile String probeHost = null;
    public static volatile long probeAtMs = 0L;

    private static final int PROBE_TIMEOUT_MS = 2_500;
    private static final int[] PROBE_PORTS = { 8765, 8088 };
    private static final long PROBE_MIN_INTERVAL_MS = 10_000L;

    private static volatile boolean probing = false;
    private static volatile long lastProbeStartMs = 0L;

    /**
     * With no host, the state resets to unset and listeners are told, with no probe started. The
     * in-flight flag and start time are checked and set together under the class lock, and force
     * skips the interval but never starts a second probe while one is running.
     */
    public static void probePc(Context context, boolean force) {
        final String host = BridgeState.getWolHost();
        if (host == null) {
            probeState = PROBE_UNSET;
            probeHost = null;
            notifyListeners();
            return;
        }

        long now = System.currentTimeMillis();
        synchronized (NetStatus.class) {
            if (probing) return;
            if (!force && (now - lastProbeStartMs) < PROBE_MIN_INTERVAL_MS) {
                return;
            }
            probing = true;
            lastProbeStartMs = now;
        }
        probeState = PROBE_CHECKING;
        probeHost = host;
        notifyListeners();

        // Ports are tried in order and the loop stops at the first success, so the worst case is 2
        // x 2.5 s = 5 s before unreachable is reported.
        new Thread(() -> {
            boolean ok = false;
            for (int port : PROBE_PORTS) {
                if (tcpConnect(host, port)) { ok = true; break; }
            }
            probeState = ok ? PROBE_REACHABLE : PROBE_UNREACHABLE;
            probeAtMs = System.currentTimeMillis();
            // probing is cleared only after the result fields are written, so a new probe cannot
            // start before the old result is in place.
            synchronized (NetStatus.class) { probing = false; }
            notifyListeners();
        }, "netstatus-probe").start();
    }

    /**
     * Any IOException, including a timeout or an unresolvable host, counts as unreachable, and the
     * socket is closed on both paths.
     */
    private static boolean tcpConnect(String host, int port) {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), PROBE_TIMEOUT_MS);
            return true;
        } catch (IOException ignored) {
            return false;
        } finally {
            try { s.close(); } catch (IOException ignored) {}
        }
    }
}
