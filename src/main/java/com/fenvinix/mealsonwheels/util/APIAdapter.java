/*
 * Sends JSON or multipart requests to the server and turns each answer into an APIResponse, except
 * the orders stream, which goes straight to a file. getStats builds a body and calls
 * getResponseWithJson, which opens through openJsonConnection and lets readResponse fill the code,
 * message, body and error flag. Any IOException goes to setFailure instead. uploadInspection opens
 * its own connection and writes a multipart body but reuses readResponse, setFailure and copy.
 * Every path disconnects its connection in a finally block.
 */
package com.fenvinix.mealsonwheels.util;

import android.content.Context;
import android.util.Log;

import com.fenvinix.mealsonwheels.DeliveryMapApplication;
import com.fenvinix.mealsonwheels.model.APIResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking calls to the server API over HttpURLConnection; run them off the main thread.
 */
public class APIAdapter {
    public static final String TAG = "APIAdapter";
    private static final String API_KEY = "YOUR_API_KEY";
    /**
     * Milliseconds, so 30000 gives 30 seconds for connecting and for each read. A stall past that
     * throws an IOException.
     */
    private static final int TIMEOUT = 30000;

    /**
     * Sends obj as a JSON body (none when obj is null) and returns the answer. isError is set
     * when the call fails or the server answers with a non-2xx code.
     */
    public static APIResponse getResponseWithJson(String url, String method, JSONObject obj) {
        // The response starts with code 0 and error false; readResponse or setFailure fills it.
        APIResponse response = new APIResponse();
        HttpURLConnection connection = null;
        try {
            // The body is fully written and its stream closed before readResponse asks for the
            // code, because asking for the code sends the request.
            connection = openJsonConnection(url, method, obj);
            readResponse(connection, response);
        } catch (IOException e) {
            setFailure(response, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * Like getResponseWithJson, but a 2xx answer is written to tempOrderList.json in the files
     * dir. Otherwise the file keeps the last good answer; a 401 (device id no longer valid) signs
     * the driver out.
     */
    public static void getStreamWithJson(String url, String method, JSONObject obj, Context context) {
        HttpURLConnection connection = null;
        try {
            connection = openJsonConnection(url, method, obj);
            int code = connection.getResponseCode();
            if (code >= 200 && code < 300) {
                // The answer is first copied into a separate part file, so a copy that fails
                // midway leaves the previous good tempOrderList.json in place.
                File partFile = new File(context.getFilesDir(), "tempOrderList.json.part");
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(partFile)) {
                    copy(in, out);
                }
                // A failed rename is only logged, and DeliveryMapApplication.loadDeliveries then
                // still reads the older file.
                if (!partFile.renameTo(new File(context.getFilesDir(), "tempOrderList.json"))) {
                    Log.e(TAG, "Could not store the orders answer");
                }
            } else {
                // readString returns "" when there is no error stream, so the log line still
                // prints.
                Log.d(TAG, "Stream error " + code + ": " + readString(connection.getErrorStream()));
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // Only 401 signs the driver out; every other non-2xx code is just logged.
                    DeliveryMapUtil.appLogoutFromService(context);
                }
            }
        } catch (IOException e) {
            // Failures are only logged, and this method returns nothing, so the caller cannot tell
            // a failed sync from a good one.
            Log.e(TAG, "Stream call failed: " + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static APIResponse getStats(DeliveryMapApplication app, String groupGuid) {
        JSONObject obj = new JSONObject();
        try {
            // The keys are literals and the values are strings, so put cannot throw here, but a
            // null deviceId or groupGuid makes put drop that key.
            obj.put("apikey", API_KEY);
            obj.put("deviceId", DeliveryMapApplication.deviceId);
            obj.put("groupGUID", groupGuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getResponseWithJson(app.getBaseUrl() + "widgetserver/apiDM/stats", "POST", obj);
    }

    /**
     * Uploads the inspection CSV as multipart/form-data: the field deviceId and the part "file".
     */
    public static APIResponse uploadInspection(DeliveryMapApplication app, File file) {
        APIResponse response = new APIResponse();
        // The time suffix gives each upload its own boundary. The same text goes into the header
        // and every delimiter line.
        String boundary = "MoWBoundary" + System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(app.getBaseUrl() + "widgetserver/apiDM/inspection").openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = connection.getOutputStream();
                 InputStream in = new FileInputStream(file)) {
                // Each part is "--" plus the boundary, CRLF, its headers, a blank line, then its
                // content.
                String head = "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"deviceId\"\r\n\r\n"
                        + DeliveryMapApplication.deviceId + "\r\n"
                        + "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                        + "Content-Type: text/csv\r\n\r\n";
                out.write(head.getBytes("UTF-8"));
                copy(in, out);
                // The leading CRLF ends the file content, and the trailing "--" marks the last
                // delimiter.
                out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            }
            readResponse(connection, response);
        } catch (IOException e) {
            setFailure(response, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    private static HttpURLConnection openJsonConnection(String url, String method, JSONObject obj) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        if (obj != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(obj.toString().getBytes("UTF-8"));
            }
        }
        return connection;
    }

    private static void readResponse(HttpURLConnection connection, APIResponse response) throws IOException {
        int code = connection.getResponseCode();
        response.setResponseCode(code);
        response.setResponseMessage(connection.getResponseMessage());
        // Codes under 400 are read from the input stream, and 400 and up from the error stream.
        // For example, a 404 gives the error body with isError true, while a 204 gives an empty
        // body with isError false.
        response.setResponseBody(readString(code < 400 ? connection.getInputStream() : connection.getErrorStream()));
        // Anything outside 200 to 299 counts as an error, including a 304 whose body came from the
        // input stream.
        response.setError(code < 200 || code >= 300);
    }

    private static void setFailure(APIResponse response, IOException e) {
        Log.e(TAG, "API call failed", e);
        response.setError(true);
        response.setResponseMessage(e.toString());
        // The body is set to an empty string, so callers can parse it without a null check.
        response.setResponseBody("");
    }

    private static String readString(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(in, out);
        } finally {
            in.close();
        }
        // The body is always decoded as UTF-8, whatever charset the answer declares.
        return out.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads 8 KB at a time and closes neither stream, leaving that to each caller.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
