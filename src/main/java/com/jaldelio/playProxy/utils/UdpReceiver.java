/*
 * Binds a UDP socket, either unicast on a port or joined to a multicast group, and logs the length
 * of each received datagram at verbose level.
 */
package com.jaldelio.playProxy.utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * Server端代码，接收数据
 */
public class UdpReceiver {

    public UdpReceiver(int port) throws IOException {
        DatagramSocket ds = new DatagramSocket(port);
        try {
            byte[] buf = new byte[1316];
            DatagramPacket dp = new DatagramPacket(buf, 1316);
            // The loop has no exit, so the constructor never returns normally. It ends only
            // through an IOException, after which finally closes the socket. Datagrams longer than
            // the buffer are truncated.
            while (true) {
                ds.receive(dp);
                LogUtils.v("received", String.valueOf(dp.getLength()));
            }
        } finally {
            ds.close();
        }
    }

    public UdpReceiver(String host, int port) throws IOException {
        MulticastSocket ms = new MulticastSocket(port);
        try {
            InetAddress ip = InetAddress.getByName(host);
            // Joins the multicast group named by host so that datagrams sent to that group reach
            // this socket.
            ms.joinGroup(ip);
            byte[] buf = new byte[1316];
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            while (true) {
                ms.receive(dp);
                LogUtils.v("received", String.valueOf(dp.getLength()));
            }
        } finally {
            ms.close();
        }
    }
}
