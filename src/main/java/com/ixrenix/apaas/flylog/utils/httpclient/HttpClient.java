/*
 * Posts a map as a JSON body to a base address plus a path, and wraps the parsed body of an HTTP
 * 200 reply in a Result. One private instance holds the base address, so start must set it before
 * post; otherwise the path alone is used as the URL. A non-200 status, an I/O error or a JSON
 * error is printed and then rethrown to the caller.
 */
package com.ixrenix.apaas.flylog.utils.httpclient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class HttpClient {
    /**
     * Shared instance through which the static post and start methods share one address.
     */
    private static HttpClient httpClient = new HttpClient();
    private String address = "";

    public static Result post(@NonNull String path, @NonNull Map<String, Object> objectMap) throws Exception {
        return httpClient.postMap(path, objectMap);
    }

    @Nullable
    private Result postMap(@NonNull String path, @NonNull Map<String, Object> objectMap) throws Exception {
        JSONObject jsonObject = new JSONObject(objectMap);
        return post(path, jsonObject.toString());
    }

    @Nullable
    private Result post(@NonNull String path, @NonNull String json) throws Exception {
        HttpURLConnection connection = null;
        try {
            // The two parts are simply joined with no slash inserted, so address "A" and path
            // "/log" give "A/log".
            String addr = address + path;
            URL url = new URL(addr);

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // A chunk length of 0 selects the default chunk size, so the body is streamed without
            // a Content-Length header.
            connection.setChunkedStreamingMode(0);
            // Getting the output stream already opens the connection, so the connect call after it
            // has no further effect. The body is encoded with the platform default charset.
            connection.getOutputStream().write(json.getBytes());
            connection.connect();

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                StringBuffer stringBuilder = new StringBuffer();
                // the whole body is read, empty lines included
                while ((line = in.readLine()) != null) {
                    stringBuilder.append(line);
                }
                in.close();

                String body = stringBuilder.toString();

                // A body that is not a JSON object throws here, and that exception is rethrown
                // like any other failure.
                JSONObject jsonObject = new JSONObject(body);
                return new Result(jsonObject);

            } else {
                throw new Exception("HTTP响应异常:" + responseCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The finally block still disconnects after the rethrow.
            throw e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private HttpClient() {
    }

    public static void start(@NonNull String address) {
        httpClient.address = address;
    }


}
