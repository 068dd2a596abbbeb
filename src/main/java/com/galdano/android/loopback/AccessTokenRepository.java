package com.galdano.android.loopback;

/**
 * Builds access tokens from login answers.
 */
public class AccessTokenRepository extends ModelRepository<AccessToken> {

    public AccessTokenRepository() {
        super("accessToken", null, AccessToken.class);
    }
}
