/*
 * Fetches the store's public details page for a package on an AsyncTask background thread and
 * pulls the listed version out of its HTML with a regular expression. Every failure path, whether
 * connection, status, read or no match, ends in an empty string rather than an exception.
 */
package com.sybenia.insight;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public class GetProductionVersion extends AsyncTask<String, Void, String> {
    /** The store's details page shows the listed version as itemprop="softwareVersion". */
    private static final Pattern VERSION_PATTERN = Pattern.compile("itemprop=\"softwareVersion\">\\s*([^<\\s]+)\\s*<");

    /**
     * Reads the store's details page for the package given to execute() and returns the version
     * that it lists, or "" on any failure.
     */
    protected String doInBackground(String... packageName) {
        try {
            // Only the first argument is read; calling execute with none throws an index error,
            // which the catch below turns into an empty string.
            URL url = new URL("https://play.google.com/store/apps/details?id=" + packageName[0] + "&hl=en");
            HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) url.openConnection();
            // Both waits are capped at 5000 ms, so a stalled connect or read throws and is caught
            // below.
            httpsUrlConnection.setConnectTimeout(5000);
            httpsUrlConnection.setReadTimeout(5000);
            if (httpsUrlConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                return "";
            }
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpsUrlConnection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are rejoined with newlines; the pattern's \s* spans them, so a version
                    // placed on the line after the attribute still matches.
                    page.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
            Matcher matcher = VERSION_PATTERN.matcher(page);
            // Only the first match counts; a page without the attribute falls through to the empty
            // string.
            if (matcher.find()) {
                return matcher.group(1);
            }
        } catch (Exception e) {
            Log.d("LLS", "caught: " + e.getMessage());
        }
        return "";
    }
}
