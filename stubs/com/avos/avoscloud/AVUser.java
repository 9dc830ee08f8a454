/*
 * Sign-in stand-in for LeanCloud's AVUser: no sign-in service is reached, and one local user,
 * named "local", is always the signed-in user.
 */
package com.avos.avoscloud;

public class AVUser {
    private static final AVUser CURRENT = new AVUser("local");

    private final String username;

    private AVUser(String username) {
        this.username = username;
    }

    public static AVUser getCurrentUser() {
        return CURRENT;
    }

    public String getUsername() {
        return username;
    }
}
