/*
 * Stand-in for com.snappydb.SnappydbException of the SnappyDB library (a native key-value store
 * that cannot load on the JVM). Written from the project's calls; see DB.
 */
package com.snappydb;

public class SnappydbException extends Exception {

    public SnappydbException(String message, Throwable cause) {
        super(message, cause);
    }
}
