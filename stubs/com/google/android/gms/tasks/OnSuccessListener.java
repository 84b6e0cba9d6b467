/*
 * Stand-in for Play services' OnSuccessListener, which is handed a successful task's result.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
