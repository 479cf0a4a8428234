/*
 * Holds an account's user info: username, password, message, an int auth value and a status
 * string.
 */
package com.lorsano.model;

public class AccountInfo {
    public UserInfo userInfo;

    public static class UserInfo {
        public String username;
        public String password;
        public String message;
        public int auth;
        public String status;
    }
}
