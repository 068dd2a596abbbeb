// Stand-in for Google Play services auth (a sign-in service): signs in the account named by the
// system property stubs.google.account, "id,idToken,givenName,familyName,email"; with none set
// the sign-in fails.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {

    private static final int SUCCESS = 0;
    private static final int SIGN_IN_FAILED = 12500;

    /** Started for a result; the host answers it, and the answer goes to getSignInResultFromIntent. */
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String account = System.getProperty("stubs.google.account");
        if (account == null || account.isEmpty()) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_FAILED));
        }
        String[] fields = account.split(",", -1);
        return new GoogleSignInResult(new GoogleSignInAccount(fields[0], fields[1], fields[2] + " " + fields[3], fields[4]), new Status(SUCCESS));
    }
}
