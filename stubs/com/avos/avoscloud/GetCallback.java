/* Replacement for LeanCloud's GetCallback (the LeanCloud SDK is not served). */
package com.avos.avoscloud;

public abstract class GetCallback<T extends AVObject> {
    /** object is null where nothing was found; e is null unless the query failed. */
    public abstract void done(T object, AVException e);
}
