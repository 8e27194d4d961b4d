/*
 * Base activity for support-library FragmentActivity screens, tracking the current lifecycle phase
 * and carrying shared app state across recreation. Each lifecycle override calls super first and
 * then records its State. onSaveInstanceState writes InstamojiContext into the bundle, and
 * onCreate passes the incoming bundle to Util.restoreSavedApplicationState. Helpers show a
 * progress dialog that cancels work, and subclasses supply error display, refreshing and the exit
 * animation.
 */
package com.elrarix.instamoji.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.elrarix.instamoji.other.InstamojiContext;
import com.elrarix.instamoji.other.Util;

public abstract class FragmentActivityBase extends FragmentActivity {

    private static final String TAG = FragmentActivityBase.class.getName();

    /**
     * Phases mirrored by the overrides below; lifecycleState stays null until onCreate runs.
     */
    public enum State {
        CREATED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED
    };

    private State lifecycleState = null;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Shared app state travels in the same bundle that onCreate later hands to
        // Util.restoreSavedApplicationState.
        InstamojiContext.save(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLifecycleState(State.CREATED);

        Util.restoreSavedApplicationState(this, savedInstanceState);

    }

    public abstract void setError(String errorTitle, String errorMessage);

    public abstract void refreshAll(View view);

    /**
     * Cancelling the dialog cancels the task with interruption, finishes the activity and then
     * applies the subclass's exit animation, which must come after finish to affect the closing
     * transition.
     */
    protected ProgressDialog showCancellableProgressDialog(final AsyncTask asyncTask, ProgressDialog progressDialog, int messageId) {

        OnCancelListener onCancelListener = new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                asyncTask.cancel(true);
                finish();
                overrideFinishTransition();
            }
        };
        return showCancellableProgressDialog(progressDialog, messageId, onCancelListener);
    }

    /**
     * Any earlier dialog is dismissed before a new indeterminate, cancelable one is shown. The
     * parameter is only reassigned locally, so callers must keep the returned dialog and pass it
     * in next time.
     */
    protected ProgressDialog showCancellableProgressDialog(ProgressDialog progressDialog, int messageId, OnCancelListener onCancelListener) {

        Util.dismissDialog(progressDialog);

        progressDialog = ProgressDialog.show(this, "", getString(messageId), false, true, onCancelListener);
        // Back still cancels the dialog and runs onCancelListener, but a touch outside it does
        // not.
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }

    public abstract void overrideFinishTransition();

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

    public State getLifecycleState() {
        return lifecycleState;
    }

    public void setLifecycleState(State lifecycleState) {
        this.lifecycleState = lifecycleState;
    }

}
