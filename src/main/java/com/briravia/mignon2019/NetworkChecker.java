package com.briravia.mignon2019;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/** Tells whether a network interface other than loopback is up. */
public class NetworkChecker {
    public static boolean isAvailable() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
            // no interface could be read
        }
        return false;
    }
}
