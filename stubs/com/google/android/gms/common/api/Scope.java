// Stand-in for Google Play services common: an OAuth scope asked for at sign-in. The stand-in
// account needs no scope, so it is not kept.
package com.google.android.gms.common.api;

public final class Scope {

    public Scope(String scopeUri) {
    }
}
