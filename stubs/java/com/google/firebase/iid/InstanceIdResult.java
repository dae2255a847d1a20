/*
 * STAND-IN for Firebase, which needs Google Play services and Google's servers and cannot run
 * here. Only the members the app calls.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
