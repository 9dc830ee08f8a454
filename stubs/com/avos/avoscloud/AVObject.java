/*
 * Replacement for LeanCloud's AVObject (the LeanCloud SDK is not served). Records live on this
 * machine, not on a server: each record of a class is a properties file
 * <records>/<className>/<objectId>.properties, where <records> is the folder that the system
 * property "avos.records" names. A run is given a record by writing such a file.
 */
package com.avos.avoscloud;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class AVObject {
    public static final String RECORDS_SETTING = "avos.records";

    private final String className;
    private final String objectId;
    private final Properties data;
    private final Map<String, Long> increments = new HashMap<String, Long>();

    AVObject(String className, String objectId, Properties data) {
        this.className = className;
        this.objectId = objectId;
        this.data = data;
    }

    /** A handle on the record objectId of className, read or written when saved. */
    public static AVObject createWithoutData(String className, String objectId) {
        return new AVObject(className, objectId, new Properties());
    }

    public Object get(String key) {
        // Values come back as the String read from the properties file, so a counter made by
        // increment is text here, while LeanCloud's AVObject returns the stored type, a Number for
        // counters.
        return data.getProperty(key);
    }

    /** Adds amount to the stored value of key when the record is next saved. */
    public synchronized void increment(String key, Number amount) {
        Long pending = increments.get(key);
        increments.put(key, (pending == null ? 0 : pending) + amount.longValue());
    }

    public void saveInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    save();
                } catch (Exception e) {
                    Log.w("AVObject", "save of " + className + "/" + objectId + " failed", e);
                }
            }
        }).start();
    }

    private void save() throws IOException, AVException {
        synchronized (AVObject.class) {
            File file = new File(classFolder(className), objectId + ".properties");
            Properties stored = file.exists() ? load(file) : new Properties();
            synchronized (this) {
                for (Map.Entry<String, Long> entry : increments.entrySet()) {
                    String old = stored.getProperty(entry.getKey(), "0");
                    stored.setProperty(entry.getKey(), String.valueOf(Long.parseLong(old) + entry.getValue()));
                }
                increments.clear();
            }
            file.getParentFile().mkdirs();
            // Written aside, then renamed, so a reader never sees half a record.
            File written = new File(file.getPath() + ".tmp");
            OutputStream out = new FileOutputStream(written);
            try {
                stored.store(new OutputStreamWriter(out, "UTF-8"), null);
            } finally {
                out.close();
            }
            if (!written.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
            data.clear();
            data.putAll(stored);
        }
    }

    static File classFolder(String className) throws AVException {
        String records = System.getProperty(RECORDS_SETTING);
        if (records == null || !new File(records).isDirectory()) {
            throw new AVException("no records folder: set " + RECORDS_SETTING + " to one");
        }
        return new File(records, className);
    }

    static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            properties.load(new InputStreamReader(in, "UTF-8"));
        } finally {
            in.close();
        }
        return properties;
    }
}
