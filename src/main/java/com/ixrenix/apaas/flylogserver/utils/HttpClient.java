/*
 * Sends raw bytes by POST with caller-supplied headers and reduces the outcome to an HttpResult
 * holding a RespResult ordinal and a message. A 200 reply is read to the end and reported as OK
 * with an empty message, and its body is not returned. Any other status, and any exception raised
 * in the request, is caught and mapped to an error code, so these failures are returned rather
 * than thrown.
 */
package com.ixrenix.apaas.flylogserver.utils;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public class HttpClient {

    public static void cancel() {
    }

    private static HttpResult httpResult(int status, String msg) {
        HttpResult result = new HttpResult(status, msg);
        return result;
    }

    public static HttpResult post(String u, Map<String, String> header, byte[] data) {

        HttpURLConnection connection = null;
        HttpResult httpResult = null;
        try {
            URL url = new URL(u);
            connection = (HttpURLConnection) url.openConnection();

            // Headers are applied before the body is written, because request properties cannot be
            // changed once the connection is open.
            Iterator<Map.Entry<String, String>> iterator = header.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.getOutputStream().write(data);
            connection.connect();

            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                InputStream stream = connection.getInputStream();
                byte[] temp = new byte[10240];
                int len = 0;
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Reads in 10240-byte chunks until read returns -1, so the whole response is
                // consumed before disconnecting.
                while ((len = stream.read(temp)) > -1) {
                    byteArrayOutputStream.write(temp, 0, len);
                }

                byteArrayOutputStream.toString();
                byteArrayOutputStream.close();
                stream.close();

                httpResult = httpResult(RespResult.OK.ordinal(), "");
                return httpResult;
            } else {
                // This is a plain Exception, not an IOException, so a 500 reply ends up as UNKNOWN
                // with the message "status code 500".
                throw new Exception(String.format("status code %d", responseCode));
            }
        } catch (Exception e) {
            String msg = e.getMessage();
            if (TextUtils.isEmpty(msg)) {
                msg = "";
            }
            // The message also carries the request headers, for example "msg:status code 404,
            // header:{Content-Type=...}".
            msg = String.format("msg:%s, header:%s", msg, header.toString());
            int code = RespResult.UNKNOWN.ordinal();
            // SocketTimeoutException and ConnectException are both IOException subclasses. They
            // must be tested before the generic IOException branch, or they would be reported as
            // IOERROR.
            if (e instanceof java.net.SocketTimeoutException) {
                code = RespResult.TIMEOUT.ordinal();
            } else if (e instanceof java.net.ConnectException) {
                code = RespResult.CONNECTERROR.ordinal();
            } else if (e instanceof java.io.IOException) {
                code = RespResult.IOERROR.ordinal();
            }
            httpResult = httpResult(code, msg);
            return httpResult;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

}
