/* Replacement for LeanCloud's AVException (the LeanCloud SDK is not served). */
package com.avos.avoscloud;

public class AVException extends Exception {
    public AVException(String message) {
        super(message);
    }
}
