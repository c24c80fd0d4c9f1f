/*
 * Checks that Wi-Fi is on, that it is joined to a network whose SSID matches the prefix pattern,
 * and that it has a local address, then opens a command socket and a data socket to the Wi-Fi
 * gateway on its own thread. On Lollipop and later, connect first requests a Wi-Fi network and
 * starts the thread from the network callback, after binding the process to that network and
 * keeping its socket factory. Each outcome, a failed check or the socket result, reaches the
 * listener through reportResult, which posts to the AmbaConnection handler. A true return from
 * connect only means the checks passed and a start was arranged; the real result comes later
 * through the listener.
 */
package com.jaltato.dashcam.amba.socket;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.message.AmbaConstant;
import com.jaltato.dashcam.amba.protocol.Enums.AmbaDisconnectionReason;
import com.jaltato.dashcam.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Pattern;

import javax.net.SocketFactory;

public class SocketConnector extends Thread
{
    private static final String TAG = SocketConnector.class.getSimpleName();

    /**
     * Static and shared by all instances, and replaced from the string resource on each connect,
     * so the pattern always uses the latest resource value.
     */
    public static String WIFI_PREFIX = "Thinkware_";

    private ConnectorListener listener;

    private SocketFactory factory;

    /**
     * Set by run, and set back to null by closeSockets; they are null before a connection and
     * after a failure or disconnect.
     */
    public SocketInfo cmndSockInfo;
    public SocketInfo dataSockInfo;

    /**
     * The gateway address from DHCP, set before the thread starts, because createSocket connects
     * to it.
     */
    private String serverIpAddr;

    private boolean connected;

    public interface ConnectorListener
    {
        void onConnectorResult(SocketConnector sender,
                               AmbaDisconnectionReason reason);
    }

    /**
     * Returns false after it has already reported the reason for a failed check; it returns true
     * before any socket exists, and the final result arrives through the listener.
     */
    public boolean connect(Context context, ConnectorListener listener)
    {
        this.listener = listener;

        // TODO: Take WIFI_PREFIX from resource/array file
        WIFI_PREFIX = context.getResources()
                .getString(R.string.wifi_prefix);

        final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // // // // // // // // // // // // // // // // // // // // // // //
        // Basic Sanity check
        // // // // // // // // // // // // // // // // // // // // // // //

        if (!wm.isWifiEnabled())
        {
            Logger.w(TAG, "Wi-Fi is not enabled. Connection failed.");
            reportResult(AmbaDisconnectionReason.WiFiNotEnabled);
            return false;
        }

        // // // // // // // // // // // // // // // // // // // // // // //
        // Check current WiFi connection and start socket
        // // // // // // // // // // // // // // // // // // // // // // //

        final WifiInfo info = wm.getConnectionInfo();

        if (info == null)
        {
            Logger.w(TAG, "Wi-Fi is not connected to any active network");
            reportResult(AmbaDisconnectionReason.NoWiFi);
            return false;
        }

        String ssid = info.getSSID();

        // WifiInfo.getSSID wraps a readable SSID in double quotes, so "\"Cam_01\"" becomes Cam_01
        // before it is matched.
        if (ssid.startsWith("\"") && ssid.endsWith("\""))
        {
            ssid = ssid.substring(1, ssid.length() - 1);
        }

        // The SSID must be the prefix followed by at least one more character. The prefix is put
        // into the regex as it is, so any regex characters in the resource string act as regex
        // syntax.
        Pattern pattern = Pattern.compile("^?" + WIFI_PREFIX + ".+$");

        if (!pattern.matcher(ssid).matches())
        {
            Logger.w(TAG, "Wi-Fi SSID is not something I expected: /" + pattern + "/. Current SSID: " + ssid);
            reportResult(AmbaDisconnectionReason.InvalidSsid);
            return false;
        }

        // The int holds the address with its lowest byte first (see formatIpv4); 0 means no
        // address has been given yet.
        int clientIpAddr = info.getIpAddress();

        Logger.v(TAG, "Wi-Fi SSID: " + ssid + " IP Addr: " + formatIpv4(clientIpAddr));

        if (clientIpAddr == 0)
        {
            Logger.w(TAG, "No Wi-Fi Address. Maybe did not get the DHCP Address");
            reportResult(AmbaDisconnectionReason.NoLocalIpAddress);
            return false;
        }

        // On Lollipop and later, sockets must be tied to the Wi-Fi network so that they go to the
        // camera's gateway even when another network is the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();

            //set the transport type to WIFI
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

            final ConnectivityManager connMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            Logger.v(TAG, "Requesting Network...");

            // The callback runs later on a system thread, so connect has already returned true by
            // the time the gateway is read and the thread starts.
            connMan.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback()
            {
                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void onAvailable(Network network)
                {
                    // Binds every socket the process opens to this network until closeSockets sets
                    // the default back to null.
                    ConnectivityManager.setProcessDefaultNetwork(network);

                    Logger.d(TAG, "Default network set to Wi-Fi");

                    DhcpInfo dhcpInfo = wm.getDhcpInfo();

                    int addr = dhcpInfo.gateway;

                    serverIpAddr = formatIpv4(addr);

                    Logger.v(TAG,
                            "<L>Gateway Address = " +
                            serverIpAddr + " Hex = " +
                            Integer.toHexString(addr));

                    // Unregisters at once so that a later onAvailable cannot start this thread
                    // again.
                    connMan.unregisterNetworkCallback(this);

                    // Must be set before start so that createSocket builds sockets bound to this
                    // network.
                    factory = network.getSocketFactory();

                    try
                    {
                        // A Thread can be started only once, so a second start throws
                        // IllegalThreadStateException, which is caught and logged here.
                        SocketConnector.this.start();
                    }
                    catch (Exception e)
                    {
                        Logger.e(TAG,
                                Log.getStackTraceString(e));
                    }
                }
            });
        }
        else
        {
            // On older releases the factory stays null, so createSocket uses a plain Socket.
            DhcpInfo dhcpInfo = wm.getDhcpInfo();

            int addr = dhcpInfo.gateway;

            this.serverIpAddr = formatIpv4(addr);

            Logger.v(TAG,
                    "<K>Gateway Address = " +
                    this.serverIpAddr + " Hex = " +
                    Integer.toHexString(clientIpAddr));

            this.start();
        }

        return true;
    }

    /**
     * Closes both sockets and resets the process default network; a thread still inside run is not
     * stopped by this.
     */
    public void disconnect()
    {
        closeSockets();
        connected = false;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public String getServerIpAddress()
    {
        return serverIpAddr;
    }

    @Override
    public void run()
    {
        // The command socket is opened first; the data socket is tried only if that succeeds.
        cmndSockInfo = createSocket(AmbaConstant.AMBA_COMMAND_PORT);

        if (cmndSockInfo == null)
        {
            // Closing here also clears the process default network set in onAvailable.
            closeSockets();
            reportResult(AmbaDisconnectionReason.ConnectionFailure);
            return;
        }

        dataSockInfo = createSocket(AmbaConstant.AMBA_DATA_PORT);

        if (dataSockInfo == null)
        {
            closeSockets();
            reportResult(AmbaDisconnectionReason.ConnectionFailure);
            return;
        }

        connected = true;

        reportResult(AmbaDisconnectionReason.Nothing);
    }

    /**
     * Called from the caller's thread in connect and from this thread in run; posting to the
     * handler means the listener always runs on that handler's thread.
     */
    private void reportResult(final AmbaDisconnectionReason reason)
    {
        AmbaConnection.getInstance()
                .getHandler()
                .post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onConnectorResult(SocketConnector.this, reason);
                    }
                });
    }

    /**
     * Each socket is closed on its own, so a failure closing one still lets the other close;
     * fields are nulled, so a repeat call only resets the default network again.
     */
    private void closeSockets()
    {
        if (cmndSockInfo != null)
        {
            try
            {
                cmndSockInfo.sock.close();
            }
            catch (IOException e)
            {
                Logger.e(TAG, "Error closing command socket: " + e);
            }

            cmndSockInfo = null;
        }

        if (dataSockInfo != null)
        {
            try
            {
                dataSockInfo.sock.close();
            }
            catch (IOException e)
            {
                Logger.e(TAG, "Error closing data socket: " + e);
            }

            dataSockInfo = null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
    }

    /**
     * Returns null on any IOException, which includes a timeout after CONNECT_TIMEOUT_MSEC; run
     * treats null as ConnectionFailure.
     */
    private SocketInfo createSocket(int port)
    {
        try
        {
            Socket socket = factory != null
                    ? factory.createSocket()
                    : new Socket();

            socket.connect(
                    new InetSocketAddress(serverIpAddr, port),
                    AmbaConstant.CONNECT_TIMEOUT_MSEC);

            InputStream is = socket.getInputStream();

            OutputStream os = socket.getOutputStream();

            SocketInfo sockInfo = new SocketInfo();

            sockInfo.sock = socket;
            sockInfo.is = is;
            sockInfo.os = os;

            return sockInfo;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Non-static, so each instance belongs to a connector; the fields hold the socket and the
     * streams taken from it.
     */
    public class SocketInfo
    {
        public Socket sock;
        public InputStream is;
        public OutputStream os;
    }

    /**
     * Reads the lowest byte first: 0x0101A8C0 gives 192.168.1.1. The top byte uses >>> so that it
     * stays in 0..255 when the sign bit is set.
     */
    public static String formatIpv4(int ip)
    {
        return String.format("%d.%d.%d.%d",
                (ip & 0xff),
                (ip & 0xff00) >> 8,
                (ip & 0xff0000) >> 16,
                (ip & 0xff000000) >>> 24);
    }
}
