/*
 * Base for background tasks that a custom pool drives step by step: the final exec methods expose
 * AsyncTask's protected callbacks so another class can run each on whichever thread it chooses.
 * Subclasses record failures in the error fields so later callbacks can read them.
 */
package com.elrarix.instamoji.other;

import android.content.Context;
import android.os.AsyncTask;

public abstract class AsyncTaskBase<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected Context context;
    /**
     * Exception, that occurred in {@link #doInBackground(Params...)} or null if everything was OK.
     */
    protected Exception exceptionResponse = null;
    protected String errorDescription;

    public AsyncTaskBase(Context context) {
        this.context = context;
    }

    protected void setError(Exception exceptionResponse, String errorDescription) {
        this.exceptionResponse = exceptionResponse;
        this.errorDescription = errorDescription;
    }

    /**
     * Without an exception the description stays null; otherwise it is built from the exception's
     * message.
     */
    protected void loadErrorDescriptionFromException(Exception exceptionResponse) {
        this.exceptionResponse = exceptionResponse;
        this.errorDescription = null;

        getHttpStatusCode(exceptionResponse);

        if (exceptionResponse != null) {
            this.errorDescription = "getErrorDescriptionFromException, unhandled exception: " + exceptionResponse.getMessage();
        }
    }

    public static int getHttpStatusCode(Exception exceptionResponse) {
        return -1;
    }

    public final void execOnPreExecute() {
        onPreExecute();
    }

    public final Result execDoInBackground(Params... params) {

        return doInBackground(params);
    }

    public final void execOnPostExecute(Result result) {
        onPostExecute(result);
    }

    /**
     * Only the no-argument onCancelled() is called; the result is not passed on.
     */
    public final void execOnCancelled(Result result) {
        onCancelled();
    }
}
