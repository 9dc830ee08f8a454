/*
 * Replacement for LeanCloud's AVQuery (the LeanCloud SDK is not served): reads the records that
 * AVObject keeps as files, on a thread of its own, and calls back on the main thread.
 */
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

public class AVQuery<T extends AVObject> {
    private final String className;

    public AVQuery(String className) {
        this.className = className;
    }

    /** Hands the first record by file name to callback, null where the class has none. */
    public void getFirstInBackground(final GetCallback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                T first = null;
                AVException error = null;
                try {
                    first = getFirst();
                } catch (AVException e) {
                    error = e;
                } catch (Exception e) {
                    error = new AVException(e.toString());
                }
                final T result = first;
                final AVException failure = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.done(result, failure);
                    }
                });
            }
        }).start();
    }

    @SuppressWarnings("unchecked")
    private T getFirst() throws Exception {
        String[] names = AVObject.classFolder(className).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".properties");
            }
        });
        if (names == null || names.length == 0) {
            return null;
        }
        // The first name in sorted order is taken because this class holds no query conditions or
        // ordering, unlike LeanCloud's AVQuery, which applies them on the server.
        Arrays.sort(names);
        File file = new File(AVObject.classFolder(className), names[0]);
        String objectId = names[0].substring(0, names[0].length() - ".properties".length());
        return (T) new AVObject(className, objectId, AVObject.load(file));
    }
}
