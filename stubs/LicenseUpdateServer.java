/*
 * Stand-in for the app's licence and update server, on the JDK's built-in HTTP server. It refuses
 * every licence activation and check (no key ever passes) and offers one update: the version and
 * notes it was started with, and the bytes of the given APK file.
 *
 * Start: java stubs/LicenseUpdateServer.java <port|0> <versionCode> <versionName> <notes> <apkFile>
 * It prints its base URL; point the app at it with -Dflashtextstickers.api_base=<that URL>.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class LicenseUpdateServer {

    public static void main(String[] args) throws IOException {
        int versionCode = Integer.parseInt(args[1]);
        String versionName = args[2];
        String notes = args[3];
        Path apk = Path.of(args[4]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        server.createContext("/api/license/", ex -> {
            ex.getRequestBody().readAllBytes();
            String code = ex.getRequestURI().getPath().endsWith("/check") ? "INVALID_TOKEN" : "INVALID_CARD";
            send(ex, 403, "application/json; charset=utf-8", ("{\"ok\":false,\"code\":\"" + code
                    + "\",\"message\":\"卡密无效或已停用，请联系客服。\"}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/api/app/update", ex -> {
            String query = ex.getRequestURI().getQuery();
            if (query == null || !query.contains("product_code=flash_sticker")) {
                send(ex, 404, "application/json; charset=utf-8",
                        "{\"ok\":false,\"code\":\"PRODUCT_MISMATCH\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String json = "{\"ok\":true,\"versionCode\":" + versionCode
                    + ",\"versionName\":\"" + escape(versionName)
                    + "\",\"notes\":\"" + escape(notes)
                    + "\",\"apkUrl\":\"" + base + "/download/app.apk\"}";
            send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/download/app.apk", ex ->
                send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk)));
        server.start();
        System.out.println(base);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
