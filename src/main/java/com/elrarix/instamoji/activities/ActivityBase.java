/*
 * Base activity that records which lifecycle callback ran last, carries the shared
 * InstamojiContext through instance-state saves and recreation, and offers helpers that show a
 * single cancellable progress dialog. Each lifecycle override calls super first and then stores
 * the matching State, so getLifecycleState reflects the most recent callback. Subclasses supply
 * the refresh, error and finish-transition behaviour.
 */
package com.elrarix.instamoji.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.elrarix.instamoji.other.InstamojiContext;
import com.elrarix.instamoji.other.Util;

public abstract class ActivityBase extends Activity {

    private static final String TAG = ActivityBase.class.getName();

    public enum State {
        CREATED,
        STARTED,
        RESUMED,
        PAUSED,
        STOPPED,
        DESTROYED
    }

    /**
     * Stays null until onCreate runs; after that it holds the state of the last lifecycle
     * callback.
     */
    private State lifecycleState = null;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the shared context into the bundle so that Util.restoreSavedApplicationState in
        // onCreate can rebuild it when the activity is recreated.
        InstamojiContext.save(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "protected void onCreate(Bundle savedInstanceState)");
        setLifecycleState(State.CREATED);
        Util.restoreSavedApplicationState(this, savedInstanceState);
    }

    protected ProgressDialog showCancellableProgressDialog(
            final AsyncTask asyncTask, ProgressDialog progressDialog, int messageResource) {
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog also cancels the task with interruption and then closes
                // the screen using the subclass's finish animation.
                asyncTask.cancel(true);
                finish();
                overrideFinishTransition();
            }
        };
        return showCancellableProgressDialog(progressDialog, messageResource, onCancelListener);
    }

    protected ProgressDialog showCancellableProgressDialog(ProgressDialog progressDialog,
            int messageResource, DialogInterface.OnCancelListener onCancelListener) {
        // Any earlier dialog passed in is dismissed first, so only one dialog is on screen.
        // Callers must keep the returned dialog, because reassigning the parameter does not change
        // their own field.
        Util.dismissDialog(progressDialog);

        progressDialog = ProgressDialog.show(this, "", getString(messageResource), false, true,
                onCancelListener);
        // The back key still cancels the dialog and runs the listener, but touches outside the
        // dialog do not.
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }

    @Override
    protected void onStart() {
        super.onStart();
        setLifecycleState(State.STARTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setLifecycleState(State.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setLifecycleState(State.PAUSED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        setLifecycleState(State.STOPPED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setLifecycleState(State.DESTROYED);
    }

    public abstract void refreshAll(View view);

    public abstract void overrideFinishTransition();

    public abstract void setError(String title, String msg);

    public State getLifecycleState() {
        return lifecycleState;
    }

    public void setLifecycleState(State lifecycleState) {
        this.lifecycleState = lifecycleState;
    }

}
