/*
 * Stand-in for the product service behind APIClient.SERVICE_BASE, which can't be had here: a small
 * HTTP server on this machine that answers get_product_info.php from a catalogue file
 * (stubs/catalogue.json by default). Point the app at it with -Dservice.base=http://127.0.0.1:PORT/api.
 */
package productservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * POST .../get_product_info.php with the form fields domain, key and sku: the shop is looked up by
 * domain, its key must match, and the product is found by sku. The answer is
 * {"Success":true,"data":{...}} or {"Success":false,"Message":"..."} saying what was wrong.
 */
public class ProductService {
    private final JSONObject mShops;
    private final HttpServer mServer;

    /**
     * Starts serving at once on 127.0.0.1; port 0 takes a free one.
     */
    public ProductService(int port, File catalogue) throws IOException, JSONException {
        mShops = new JSONObject(new String(Files.readAllBytes(catalogue.toPath()), StandardCharsets.UTF_8)).getJSONObject("shops");
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getServiceBase() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            if (!exchange.getRequestURI().getPath().endsWith("/get_product_info.php")) {
                status = 404;
                body = "Not found";
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                body = "Method not allowed";
            } else {
                body = productInfo(readForm(exchange.getRequestBody())).toString();
            }
        } catch (JSONException e) {
            status = 500;
            body = e.getMessage();
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject productInfo(Map<String, String> form) throws JSONException {
        String domain = form.get("domain");
        JSONObject shop = domain == null ? null : mShops.optJSONObject(domain);
        if (shop == null) {
            return failure("Unknown shop domain: " + domain);
        }
        if (!shop.getString("key").equals(form.get("key"))) {
            return failure("Wrong shared key for " + domain);
        }
        String sku = form.get("sku");
        JSONObject product = sku == null ? null : shop.getJSONObject("products").optJSONObject(sku);
        if (product == null) {
            return failure("Product not found: " + sku);
        }
        return new JSONObject().put("Success", true).put("data", product);
    }

    private static JSONObject failure(String message) throws JSONException {
        return new JSONObject().put("Success", false).put("Message", message);
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }

        Map<String, String> form = new HashMap<>();
        for (String pair : new String(buffer.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /**
     * Arguments: [--port N] [--catalogue FILE]; serves until the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        int port = 8080;
        File catalogue = new File("stubs/catalogue.json");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--catalogue")) {
                catalogue = new File(args[i + 1]);
            }
        }
        ProductService service = new ProductService(port, catalogue);
        System.out.println("Product service at " + service.getServiceBase());
    }
}
