package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;

/**
 * The tokens the Hub hands out on sign in, sign up, token refresh and password reset.
 */
public class TokenResponse extends NonPageableHubResponse {

    @Expose
    private String accessToken;

    @Expose
    private String refreshToken;

    @Expose
    private long userId;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "TokenResponse{" +
                "userId=" + userId +
                ", accessToken=" + (accessToken != null ? "<set>" : null) +
                ", refreshToken=" + (refreshToken != null ? "<set>" : null) +
                '}';
    }
}
