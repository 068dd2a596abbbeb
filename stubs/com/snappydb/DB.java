/*
 * Stand-in for com.snappydb.DB of the SnappyDB library, a native (LevelDB) key-value store that
 * cannot load on the JVM. Written from the project's calls (open, put, get, getObjectArray,
 * exists, del, close): each value is kept with Java serialization in one file per key, in the
 * directory DBFactory.open gives it. A missing key reads as null.
 */
package com.snappydb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLEncoder;

public class DB {

    private final File directory;

    DB(File directory) {
        this.directory = directory;
    }

    public void put(String key, Object value) throws SnappydbException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(key)))) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new SnappydbException("Cannot store " + key, e);
        }
    }

    public <T> T get(String key, Class<T> className) throws SnappydbException {
        return className.cast(read(key));
    }

    @SuppressWarnings("unchecked")
    public <T> T[] getObjectArray(String key, Class<T> className) throws SnappydbException {
        Object stored = read(key);
        if (stored == null) {
            return null;
        }
        T[] array = (T[]) Array.newInstance(className, Array.getLength(stored));
        for (int i = 0; i < array.length; i++) {
            array[i] = className.cast(Array.get(stored, i));
        }
        return array;
    }

    public boolean exists(String key) throws SnappydbException {
        return file(key).exists();
    }

    public void del(String key) throws SnappydbException {
        if (!file(key).delete()) {
            throw new SnappydbException("Cannot delete " + key, null);
        }
    }

    /**
     * Every write goes straight to its file, so there is nothing left to flush.
     */
    public void close() throws SnappydbException {
    }

    private Object read(String key) throws SnappydbException {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new SnappydbException("Cannot read " + key, e);
        }
    }

    private File file(String key) throws SnappydbException {
        try {
            return new File(directory, URLEncoder.encode(key, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new SnappydbException("Cannot encode " + key, e);
        }
    }
}
