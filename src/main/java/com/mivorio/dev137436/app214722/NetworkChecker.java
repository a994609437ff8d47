/*
 * Two connectivity checks: isReachable opens and closes a TCP socket to a URL's host, and isOnline
 * asks ConnectivityManager for the active network.
 */
package com.mivorio.dev137436.app214722;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Whether the device can reach a server. */
public final class NetworkChecker {
    private static final int CONNECT_TIMEOUT_MS = 3000;

    /** Set once the ACCESS_NETWORK_STATE permission has been looked up. */
    public static boolean permissionChecked;
    public static boolean hasNetworkStatePermission;

    private NetworkChecker() {
    }

    /** Whether a TCP connection to the URL's host and port opens. Call it off the main thread. */
    public static boolean isReachable(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        int port = uri.getPort();
        if (port < 0) {
            port = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        }
        Socket socket = new Socket();
        try {
            // Blocks up to three seconds on the connect itself, after the name lookup done when
            // the address is built; an unknown host or refused connection comes back as false.
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // Nothing was opened.
            }
        }
    }

    /** Whether the system reports a connected network. Needs ACCESS_NETWORK_STATE. */
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }
}
