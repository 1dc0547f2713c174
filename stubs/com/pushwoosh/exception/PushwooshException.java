// Stand-in for the Pushwoosh SDK's base exception.
package com.pushwoosh.exception;

public class PushwooshException extends Exception {
    public PushwooshException(String message) {
        super(message);
    }
}
