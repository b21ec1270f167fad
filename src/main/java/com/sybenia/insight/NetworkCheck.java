/*
 * Checks whether a URL answers by sending an HTTPS HEAD request on a separate executor thread,
 * started from the AsyncTask's background thread with the first parameter as the URL. Once the
 * request task starts, it arms a two-second timer on the main looper. When the timer fires, it
 * cancels the request and passes the shared connected flag to onDone. That flag is true only if an
 * HTTP 200 response arrived before then.
 */
package com.sybenia.insight;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public class NetworkCheck extends AsyncTask<String,Void,Void> {
    private Handler handler;
    private Future<Integer> future;
    /**
     * Volatile because the executor thread writes it and the main-thread timer reads it.
     */
    private volatile Boolean connected = false;

    @Override
    protected Void doInBackground(String... params) {
        sendRequest(params[0]);
        return null;
    }

    private void sendRequest(String url) {
        try {
            final URL finalUrl = new URL(url);
            ThreadFactory threadFactory = Executors.defaultThreadFactory();
            ExecutorService executor = Executors.newCachedThreadPool(threadFactory);
            future = executor.submit(
                    new Callable<Integer>() {
                        public Integer call() throws IOException {
                            // report the result after 2 seconds, whether or not the request finished
                            handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    future.cancel(true);
                                    onDone(connected);
                                }
                            }, 2000);

                            // The cast needs an https URL; another scheme throws inside the task,
                            // leaving connected false.
                            HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) finalUrl.openConnection();
                            httpsUrlConnection.setRequestMethod("HEAD");
                            httpsUrlConnection.connect();
                            if(httpsUrlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                                connected = true;
                            }
                            return 0;
                        }
                    }
            );
            // The pool takes no further task; its one thread ends once the request is done.
            executor.shutdown();

            // Blocks the background thread for up to five seconds; a timeout, cancellation or
            // request error lands in the catch and is only logged.
            future.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.d("LLS", "caught: " + e.getMessage());
        }
    }

    protected void onPostExecute(){}

    /**
     * Empty here; the main-thread timer calls it with the flag's value at two seconds.
     */
    public void onDone(Boolean connected) {}
}
