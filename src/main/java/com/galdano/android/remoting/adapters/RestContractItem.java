package com.galdano.android.remoting.adapters;

/**
 * One route: a URL pattern relative to the adapter's base URL, with ":name" placeholders filled
 * from the call's parameters, and its HTTP verb.
 */
public class RestContractItem {

    private final String pattern;
    private final String verb;

    public RestContractItem(String pattern, String verb) {
        this.pattern = pattern;
        this.verb = verb;
    }

    public String getPattern() {
        return pattern;
    }

    public String getVerb() {
        return verb;
    }
}
