// Stand-in for Google Play services' tasks API (com.google.android.gms.tasks): builds finished Tasks for the
// other stand-ins, whose work is done by the time they return.
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<TResult>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return new Task<TResult>(null, e);
    }
}
