// Stand-in for Google Play services' tasks API (com.google.android.gms.tasks), which no registry serves for the
// support-library era this code is built on. Called with the result of a Task that succeeded.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
