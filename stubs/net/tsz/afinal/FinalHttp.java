/*
 * Replacement for afinal's FinalHttp (afinal is not served): file downloads over HTTP with
 * HttpURLConnection, each on a thread of its own, calling back on the main thread.
 */
package net.tsz.afinal;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

import java.io.File;

public class FinalHttp {

    public HttpHandler download(String url, String target, AjaxCallBack<File> callBack) {
        return download(url, target, false, callBack);
    }

    /** With isResume, an existing target is kept and only the rest of the file is asked for. */
    public HttpHandler download(String url, String target, boolean isResume, AjaxCallBack<File> callBack) {
        HttpHandler handler = new HttpHandler(url, new File(target), isResume, callBack);
        new Thread(handler).start();
        return handler;
    }
}
