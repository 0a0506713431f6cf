// Stand-in for Google Play services' tasks API (com.google.android.gms.tasks). Called with the exception of a Task
// that failed.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
