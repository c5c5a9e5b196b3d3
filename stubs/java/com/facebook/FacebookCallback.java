/* Stand-in for Facebook's SDK (not rebuilt here): the answer to a login, share or invite. */
package com.facebook;

public interface FacebookCallback<T> {

    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
