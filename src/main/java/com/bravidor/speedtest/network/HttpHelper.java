/*
 * Blocking HTTP helpers: open a connection with 20-second timeouts, write a request body, and read
 * a whole response into a string. post chains them: it opens a connection, writes the JSON text,
 * and reads the body only on HTTP 200. It returns null for any other status or an IOException, and
 * always disconnects.
 */
package com.bravidor.speedtest.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 请求工具类，连接为空时重试<br>
 * 
 */
public class HttpHelper {

    public static String readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len = 0;
        // Copies 4096-byte chunks until read returns -1 at end of stream; only len bytes of each
        // chunk are written, since a read may fill the buffer only partly.
        while ((len = is.read(buf)) != -1) {
            bytes.write(buf, 0, len);
        }
        // Decoded once, whole, so a character split across two reads stays one character.
        return new String(bytes.toByteArray());
    }

    public static HttpURLConnection openConnection(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn;
        conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        // Both timeouts are in milliseconds, so connecting and each read may each wait 20 seconds
        // before throwing.
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.connect();
        return conn;
    }

    public static void writeBody(byte[] body, HttpURLConnection conn) throws IOException {
        OutputStream os = conn.getOutputStream();
        os.write(body);
        os.flush();
        os.close();
    }
    
    public static HttpURLConnection openConnectionWithRetry(String urlString) throws IOException {
        HttpURLConnection conn = openConnection(urlString);
        int times = 3;
        // Retries up to three more times only while the result is null; an IOException from any
        // attempt propagates at once with no retry.
        while (conn == null && times > 0) {
            times--;
            conn = openConnection(urlString);
            if (conn != null) {
                break;
            }
        }
        return conn;
    }
    
    public String post(String urlString, JSONObject params) {
        String strResponse = null;

        HttpURLConnection conn = null;
        try {
            conn = openConnectionWithRetry(urlString);
            System.out.print("requestParams=" + params);
            // The body bytes use the platform default charset, the same one readStream decodes
            // with.
            writeBody(params.toString().getBytes(), conn);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                strResponse = readStream(conn.getInputStream());
                System.out.print("responseParams=" + strResponse);
            } else {
                System.out.println("conn.getResponseCode() ="
                        + conn.getResponseCode());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return strResponse;
    }
}
