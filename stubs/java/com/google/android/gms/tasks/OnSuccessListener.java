/*
 * STAND-IN for Firebase, which needs Google Play services and Google's servers and cannot run
 * here. Only the members the app calls.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
