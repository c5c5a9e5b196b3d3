/* Stand-in for Facebook's login SDK (not rebuilt here): the token of a local, made-up sign-in. */
package com.facebook;

public class AccessToken {
    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "{AccessToken userId:" + userId + " token:ACCESS_TOKEN_REMOVED}";
    }
}
