/*
 * Stand-in for Play services' OnFailureListener, which is handed a failed task's exception.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
