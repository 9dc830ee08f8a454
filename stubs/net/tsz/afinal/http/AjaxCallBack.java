/* Replacement for afinal's AjaxCallBack (afinal is not served); each call comes on the main thread. */
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

    public void onStart() {
    }

    /** count is the whole length, current what the target holds so far. */
    public void onLoading(long count, long current) {
    }

    public void onSuccess(T t) {
    }

    /** errorNo is the HTTP status, or 0 where none came. */
    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
