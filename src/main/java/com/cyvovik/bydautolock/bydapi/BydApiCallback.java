/*
 * Result of one BydVehicleService call, delivered on the main thread: onSuccess with the parsed
 * reply, or onError with a readable message and the exception behind it.
 */
package com.cyvovik.bydautolock.bydapi;

public interface BydApiCallback<T> {
    void onSuccess(T result);

    void onError(String message, Exception exception);
}
