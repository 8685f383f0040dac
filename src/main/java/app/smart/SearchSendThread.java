/*
 * Broadcasts a UDP search packet to port 45231 on the local Wi-Fi subnet's broadcast address, once
 * per second. startSearch builds the packet from the DHCP address, the netmask and the given port,
 * then starts the thread. stopSearch closes the socket and waits for run to finish. A send failure
 * also ends the loop.
 */
package app.smart;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONObject;

public class SearchSendThread extends Thread {
    private Context context = null;
    private DatagramSocket send = null;
    private DatagramPacket sendPkg = null;
    private volatile boolean _stoped = true;

    public SearchSendThread(Context context) {
        this.context = context;
        this.setName("ClientSendSearchManager");
    }

    public void stopSearch() {
        if (_stoped) {
            return;
        }

        synchronized (this) {
            _stoped = true;
            if (send != null) {
                send.close();
            }
            try {
                // 如果线程已经开始，就等待线程结束
                if (send != null) {
                    // Blocks until run's final synchronized block calls notifyAll. Because run
                    // sleeps a second between sends, stopping can take up to about that long.
                    this.wait();
                }
            } catch (InterruptedException e) {
            }
            send = null;
            sendPkg = null;
            // Once context is cleared, a stopped instance cannot build another packet, and a
            // Thread cannot be started twice anyway.
            context = null;
        }
    }

    public void startSearch(int readport) {
        if (!_stoped) {
            Log.d("itvappremote", "ClientSendSearchThread startRead() failed");
            return;
        }

        synchronized (this) {
            try {
                _stoped = false;

                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

                String local = Formatter.formatIpAddress(dhcpInfo.ipAddress);
                String netmask = Formatter.formatIpAddress(dhcpInfo.netmask);


                String broadAddress = BroadcastAddress.parse(local, netmask);


                // A null or blank result is turned into an exception so the catch below resets the
                // state and rethrows.
                if (broadAddress == null || broadAddress.trim().length() == 0) {
                    throw new NullPointerException("broadAddress is null");
                }

                InetAddress ip = InetAddress.getByName(broadAddress);
                send = new DatagramSocket();

                JSONObject obj = new JSONObject();
                obj.put("a", "search");
                obj.put("ip", local);
                obj.put("port", readport);
                byte[] pkgBytes = (PacketUtils.codePacket(obj));
                sendPkg = new DatagramPacket(pkgBytes, pkgBytes.length, ip, 45231);

                // The thread is started last, so run only ever sees a built socket and packet.
                this.start();
            } catch (Exception e) {
                if (send != null) {
                    send.close();
                }
                send = null;
                sendPkg = null;
                context = null;
                Log.d("itvappremote", "ClientSendSearchThread startRead() failed" + e.getMessage());
                _stoped = true;
                throw new RuntimeException(e);
            }
        }
    }

    public boolean isClosed() {
        return _stoped;
    }

    public void run() {
        Log.d("itvappremote", "ClientSendSearchThread run() success");

        while (!_stoped) {
            try {
                send.send(sendPkg);
            } catch (Exception e) {
                e.printStackTrace();
                if (!_stoped) {
                    _stoped = true;
                }
            }
            try {
                // Paces the broadcast at one packet per second and gives a stop request a point at
                // which to take effect.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
        synchronized (this) {
            if (send != null) {
                send.close();
            }

            this.notifyAll();
            send = null;
            sendPkg = null;
            context = null;

        }
    }
}
