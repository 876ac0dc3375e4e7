package com.sydeza.mycores.parser;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * HTTP GET calls to the tax server, whose address is the system property mycores.server.
 * Each returns the body as a JSONObject, or null when the server can't be reached, answers
 * anything but 200, or sends something other than a JSON object.
 */
public class JSONParser {

    public static JSONObject getDataFromWeb_cekpkb(String data, String kodePlat) {
        return get("/cekpkb?data=" + encode(data) + "&kode_plat=" + encode(kodePlat));
    }

    public static JSONObject getDataFromWeb_samsat2(String data) {
        return get("/samsat2?data=" + encode(data));
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject get(String path) {
        HttpURLConnection connection = null;
        try {
            String server = System.getProperty("mycores.server", "http://localhost:8080");
            connection = (HttpURLConnection) new URL(server + path).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
