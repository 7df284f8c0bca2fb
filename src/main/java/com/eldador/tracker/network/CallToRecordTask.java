/*
 * Sends one request to a given URL off the UI thread and shows the outcome in a dialog on the
 * calling Activity. Execute it with the URL and the Activity: callServer runs in the background
 * and calls publishProgress, which brings up a progress dialog through showProgress. showResult
 * then closes that dialog and turns the reply into a message: "[NULL]" means no connection, a JSON
 * status of 200 means success, and any other status shows the server's message.
 */
package com.eldador.tracker.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.eldador.tracker.util.CommonUtil;

import org.json.JSONObject;

public class CallToRecordTask extends AsyncTask {
    Activity activity;
    String url;
    ProgressDialog progressDialog = null;
    int attempts = 1;

    /**
     * params[0] must be the URL string and params[1] the Activity; the Activity is kept for the
     * dialogs.
     */
    protected String callServer(Object... params) {
        String responseString = "";
        activity = (Activity) params[1];
        try {
            url = (String) params[0];
            CommonUtil.logDebug("CallToRecord", "URL String is: " + url);
            if (CommonUtil.isInternetAvailable(activity)) {
                // Triggers onProgressUpdate on the UI thread, so the progress dialog appears only
                // when a request is actually made.
                publishProgress(new Void[0]);
                responseString = CommonUtil.httpPostBody(url, false);
                CommonUtil.logDebug("CallToRecord", "The result is: "
                        + responseString);
            } else {
                // A sentinel that showResult maps to the no-internet message.
                responseString = "[NULL]";
            }

        } catch (Exception e) {
            CommonUtil.logDebug("CallToRecord", "The exception is: "
                    + e.getMessage());
            // The exception text becomes the response, which then fails JSON parsing in showResult
            // and appears in brackets after the contact-administrator message.
            responseString = e.getMessage();
        }
        return responseString;
    }

    protected void showResult(String responseString) {
        String message = "";
        // Closing the dialog before showing the result keeps two dialogs from stacking.
        if (progressDialog != null) {
            try {
                progressDialog.cancel();
            } catch (Exception e) {

            }
        }
        if ("[NULL]".equals(responseString)) {
            message = "Internet is not available! please check internet connectivity and try again.";
        } else {
            try {
                JSONObject result = new JSONObject(responseString);
                int status = result.getInt("status");
                if (status == 200) {
                    message = "Connection successful, please wait for call back.";
                } else {
                    message = result.getString("message");
                }
            } catch (Exception e) {
                message = "Issue with connecting the server, contact administrator."
                        + "(" + responseString + ")";
            }

        }
        CommonUtil.showMessageDialog(activity, message);
    }

    protected void showProgress(Void... values) {
        // Created lazily on first progress and reused afterwards.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
        }
        super.onProgressUpdate(values);
        progressDialog
                .setMessage("Please wait, we are processing the request...");
        CommonUtil.showDialogSafely(progressDialog, activity);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return callServer(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((String) result);
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        showProgress((Void[]) values);
    }

}
