/*
 * Stand-in for Play services' OnCompleteListener, which is handed a complete task.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
