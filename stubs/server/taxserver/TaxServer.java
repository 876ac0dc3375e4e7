// Stand-in for the vehicle tax server, which can't be had. It decrypts each request's data
// parameter (AES-128/CBC/PKCS5 under the app's key and IV, hex) and answers from
// stubs/server/data.json. Start it by hand with: mvn test-compile exec:java [-Dexec.args=PORT]
package taxserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TaxServer {

    private static final String KEY = "k3Dq8ZpW1vNc7LmR";
    private static final String IV = "t5Yh2JxB9sFe4GaU";
    private static final String[] AMOUNTS = {"pkb_pok", "pkb_den", "swd_pok", "swd_den", "adm_stnk", "adm_tnkb"};
    private static final double NEAR_KM = 20;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Tax server stand-in on http://localhost:" + server.getAddress().getPort());
    }

    /** Starts the server on the given port, or on a free one for 0. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/cekpkb", exchange -> answer(exchange, true));
        server.createContext("/samsat2", exchange -> answer(exchange, false));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, boolean cekpkb) throws IOException {
        JSONObject body;
        try {
            Map<String, String> params = parse(decrypt(parse(exchange.getRequestURI().getRawQuery()).get("data")));
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
            JSONArray found = cekpkb ? vehicles(data.getJSONArray("vehicles"), params) : offices(data.getJSONArray("offices"), params);
            body = new JSONObject().put("success", found.length() > 0 ? "true" : "false");
            if (found.length() > 0) {
                body.put("data", found);
            }
        } catch (Exception e) {
            body = new JSONObject();
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String query) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static String decrypt(String hex) throws Exception {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(), "AES"), new IvParameterSpec(IV.getBytes()));
        return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
    }

    /** The vehicles whose plate (ignoring case and spaces) and plate code match, with jumlah summed (null as 0). */
    private static JSONArray vehicles(JSONArray all, Map<String, String> params) throws Exception {
        String plate = plate(params.get("no_polisi"));
        JSONArray found = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject vehicle = all.getJSONObject(i);
            if (plate(vehicle.getString("no_polisi")).equals(plate) && vehicle.getString("kode_plat").equals(params.get("kode_plat"))) {
                long jumlah = 0;
                for (String amount : AMOUNTS) {
                    jumlah += vehicle.optLong(amount);
                }
                found.put(new JSONObject(vehicle.toString()).put("jumlah", String.valueOf(jumlah)));
            }
        }
        return found;
    }

    private static String plate(String noPolisi) {
        return noPolisi.replaceAll("\\s", "").toUpperCase();
    }

    /** The offices within NEAR_KM of lat/lng, nearest first. */
    private static JSONArray offices(JSONArray all, Map<String, String> params) throws Exception {
        double lat = Double.parseDouble(params.get("lat"));
        double lng = Double.parseDouble(params.get("lng"));
        Map<JSONObject, Double> distances = new HashMap<>();
        List<JSONObject> near = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject office = all.getJSONObject(i);
            double km = km(lat, lng, Double.parseDouble(office.getString("lat")), Double.parseDouble(office.getString("lng")));
            if (km <= NEAR_KM) {
                distances.put(office, km);
                near.add(office);
            }
        }
        near.sort(Comparator.comparing(distances::get));
        return new JSONArray(near);
    }

    /** Great-circle distance in km (haversine). */
    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }
}
