/*
 * Replacement for afinal's HttpHandler (afinal is not served): one download, which stop() ends
 * after the read in progress; a stopped download reports onFailure and can be resumed by a new
 * download with isResume.
 */
package net.tsz.afinal.http;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHandler implements Runnable {
    private final String url;
    private final File target;
    private final boolean isResume;
    private final AjaxCallBack<File> callBack;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean stopped;

    public HttpHandler(String url, File target, boolean isResume, AjaxCallBack<File> callBack) {
        this.url = url;
        this.target = target;
        this.isResume = isResume;
        this.callBack = callBack;
    }

    public boolean isStop() {
        return stopped;
    }

    public void stop() {
        stopped = true;
    }

    @Override
    public void run() {
        main.post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        int status = 0;
        HttpURLConnection connection = null;
        try {
            long have = isResume && target.exists() ? target.length() : 0;
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (have > 0) {
                connection.setRequestProperty("Range", "bytes=" + have + "-");
            }
            status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + status);
            }
            if (status == HttpURLConnection.HTTP_OK) {
                have = 0;
            }
            final long count = have + connection.getContentLengthLong();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target, have > 0);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while (!stopped && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    have += read;
                    final long current = have;
                    // Progress is posted after every read of up to 8192 bytes, while afinal's own
                    // handler reports it no more often than the callback's rate allows.
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onLoading(count, current);
                        }
                    });
                }
            } finally {
                out.close();
                in.close();
            }
            if (stopped) {
                throw new IOException("stopped");
            }
            main.post(new Runnable() {
                @Override
                public void run() {
                    callBack.onSuccess(target);
                }
            });
        } catch (final Exception e) {
            final int errorNo = status;
            main.post(new Runnable() {
                @Override
                public void run() {
                    callBack.onFailure(e, errorNo, e.getMessage());
                }
            });
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
