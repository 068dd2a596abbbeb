// Stand-in for Google Play services auth (a sign-in service): a signed-in account.
package com.google.android.gms.auth.api.signin;

/**
 * Holds only id, id token, display name and e-mail, unlike Play services' account, which also
 * gives given and family names, photo and granted scopes.
 */
public final class GoogleSignInAccount {

    private final String id;
    private final String idToken;
    private final String displayName;
    private final String email;

    GoogleSignInAccount(String id, String idToken, String displayName, String email) {
        this.id = id;
        this.idToken = idToken;
        this.displayName = displayName;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }
}
