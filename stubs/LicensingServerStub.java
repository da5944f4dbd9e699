/*
 * LicensingServerStub - a STAND-IN for the vendor's licensing server, for local testing only.
 * It is not the real licensing server and it can never issue, renew or lease a license:
 * every call is refused. There is no key, input, header or setting that changes that.
 *
 * It answers the four calls LicensingClient.kt makes (all POST):
 *   /api/v1/licenses/activate, /api/v1/licenses/renew,
 *   /api/v1/activations/lease/claim, /api/v1/activations/lease/renew
 * with HTTP 403 and a JSON body {"code": ..., "message": ...}, the error form
 * LicensingClient.mapError reads. 403 is a permanent (not retryable) refusal for the server;
 * there is never a Retry-After header. Any other path gets 404 in the same JSON form.
 *
 * Run:   java stubs/LicensingServerStub.java PORT
 * Point the server at it with:  --quavera.licensing.base-url=http://127.0.0.1:PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.Executors;

public class LicensingServerStub {

    private static final String REFUSAL_NOTE =
            " (licensing stand-in: this test server never issues licenses)";

    /**
     * Fixed refusals. ACTIVATION_REVOKED is one of the codes the server treats as a terminal
     * renewal decision, and for leases it is a permanent rejection (not "instance replaced").
     * LICENSE_REVOKED on activation is shown to the administrator as the activation error.
     */
    private static final Map<String, String[]> REFUSALS = Map.of(
            "/api/v1/licenses/activate",
            new String[] {"LICENSE_REVOKED", "License key is not valid for activation" + REFUSAL_NOTE},
            "/api/v1/licenses/renew",
            new String[] {"ACTIVATION_REVOKED", "Activation is revoked; renewal refused" + REFUSAL_NOTE},
            "/api/v1/activations/lease/claim",
            new String[] {"ACTIVATION_REVOKED", "Activation is revoked; instance lease refused" + REFUSAL_NOTE},
            "/api/v1/activations/lease/renew",
            new String[] {"ACTIVATION_REVOKED", "Activation is revoked; instance lease renewal refused" + REFUSAL_NOTE});

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java LicensingServerStub.java PORT");
            System.exit(2);
        }
        int port;
        try {
            port = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            System.err.println("PORT must be a number: " + args[0]);
            System.exit(2);
            return;
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LicensingServerStub::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("licensing stand-in listening on http://127.0.0.1:" + port
                + " - refuses every request");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            long bodyBytes = drain(exchange.getRequestBody());
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            String[] refusal = REFUSALS.get(path);
            int status;
            String code;
            String message;
            if (refusal == null) {
                status = 404;
                code = "NOT_FOUND";
                message = "Unknown licensing endpoint" + REFUSAL_NOTE;
            } else if (!"POST".equals(method)) {
                status = 405;
                code = "METHOD_NOT_ALLOWED";
                message = "Only POST is accepted on this endpoint" + REFUSAL_NOTE;
                exchange.getResponseHeaders().set("Allow", "POST");
            } else {
                status = 403;
                code = refusal[0];
                message = refusal[1];
            }
            byte[] body = ("{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            if ("HEAD".equals(method)) {
                exchange.sendResponseHeaders(status, -1);
            } else {
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            System.out.println(Instant.now() + " " + exchange.getRemoteAddress().getAddress().getHostAddress()
                    + " " + method + " " + printable(exchange.getRequestURI().getRawPath())
                    + " body=" + bodyBytes + "B -> " + status + " " + code);
        } catch (IOException | RuntimeException e) {
            System.out.println(Instant.now() + " request failed: " + e);
        } finally {
            exchange.close();
        }
    }

    /** Reads and discards the request body; its content never influences the answer. */
    private static long drain(InputStream in) throws IOException {
        long total = 0;
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) >= 0; ) {
            total += n;
        }
        return total;
    }

    /** Keeps log lines on one line even for odd paths. */
    private static String printable(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            b.append(c < 0x20 || c == 0x7f ? '?' : c);
        }
        return b.length() > 200 ? b.substring(0, 200) + "..." : b.toString();
    }
}
