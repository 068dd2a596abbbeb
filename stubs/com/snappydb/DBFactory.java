/*
 * Stand-in for com.snappydb.DBFactory of the SnappyDB library (a native key-value store that
 * cannot load on the JVM). Written from the project's calls; see DB.
 */
package com.snappydb;

import android.content.Context;

import java.io.File;

public class DBFactory {

    /**
     * Opens (creating it if needed) the database of that name under the context's files
     * directory.
     */
    public static DB open(Context context, String dbName) throws SnappydbException {
        File directory = new File(context.getFilesDir(), dbName);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new SnappydbException("Cannot create " + directory, null);
        }
        return new DB(directory);
    }
}
