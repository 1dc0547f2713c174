// Stand-in for the Pushwoosh SDK's com.pushwoosh.internal.network.NetworkException.
package com.pushwoosh.internal.network;

public class NetworkException extends Exception {
    public NetworkException(String message) {
        super(message);
    }
}
