package com.sybenia.insight;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.jaredrummler.android.device.DeviceName;

import java.net.URLEncoder;

public class GetDeviceInfo extends AsyncTask<Context, Void, String> {
    /** The system calls this to perform work in a worker thread and
     * delivers it the parameters given to AsyncTask.execute() */
    protected String doInBackground(Context... aContext) {
        // Only the first Context passed to execute() is used, so at least one must be given.
        DeviceName.DeviceInfo di = DeviceName.getDeviceInfo(aContext[0]);

        String stringToReturn = "Android " + BuildConfig.VERSION_NAME + ";" + Build.VERSION.RELEASE + ";" + di.manufacturer + " " + di.marketName + ";";

        try {
            // encoding is necessary to handle characters like + and spaces
            String urlEncoded = URLEncoder.encode(stringToReturn, "UTF-8");
            // URLEncoder writes spaces as '+' and a literal '+' as %2B, so this only changes
            // spaces, e.g. "Android 2.0.2;" becomes "Android%202.0.2%3B".
            urlEncoded = urlEncoded.replace("+", "%20"); // Encode spaces
            return urlEncoded;
        } catch (Exception e) {}

        // Encoding failed, so encode the separators by hand
        return "Android%20" + BuildConfig.VERSION_NAME + "%3B" + Build.VERSION.RELEASE + "%3B" + di.manufacturer + "%20" + di.marketName + "%3B";
    }

    /** The system calls this to perform work in the UI thread and delivers
     * the result from doInBackground() */
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

    }
}
