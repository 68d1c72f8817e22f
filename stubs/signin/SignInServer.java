/*
 * STAND-IN, not the real service: a small sign-in and time server for running the app on this
 * machine, on loopback. It serves the four URLs of src/main/res/values/strings.xml:
 *   GET  /authorise  redirects to redirect_uri with a fresh code and the given state
 *   POST /token      swaps a code it handed out (once) for an access token, refusing others
 *   GET  /seed       hands a fresh random Base32 TOTP seed to a valid Bearer token, and prints it
 *   HEAD /time       answers with a Date header, moved by --time-offset-minutes, with the status
 *                    given by --time-status (200 by default)
 * JDK only. Start it with: java stubs/signin/SignInServer.java [--port 8089]
 *   [--time-offset-minutes N] [--time-status CODE]
 * A plain socket server, because the JDK's HttpServer writes its own Date header.
 */
package signin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SignInServer {

    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    public volatile int timeOffsetMinutes = 0;
    public volatile int timeStatus = 200;
    public volatile String lastSeed;

    private final SecureRandom random = new SecureRandom();
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final ServerSocket serverSocket;

    public SignInServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
    }

    public static void main(String[] args) throws IOException {
        int port = 8089;
        int offset = 0;
        int status = 200;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--time-offset-minutes")) {
                offset = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--time-status")) {
                status = Integer.parseInt(args[i + 1]);
            }
        }
        SignInServer server = new SignInServer(port);
        server.timeOffsetMinutes = offset;
        server.timeStatus = status;
        System.out.println("Sign-in and time stand-in on http://localhost:" + port + "/");
        server.start();
    }

    public void start() {
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    // Closed by stop().
                }
            }
        });
        acceptor.start();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String[] requestLine = in.readLine().split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            char[] body = new char[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            for (int read = 0; read < body.length; ) {
                read += in.read(body, read, body.length - read);
            }
            String method = requestLine[0];
            String path = requestLine[1];
            String query = "";
            if (path.contains("?")) {
                query = path.substring(path.indexOf('?') + 1);
                path = path.substring(0, path.indexOf('?'));
            }
            respond(s.getOutputStream(), method, path, parseForm(query), new String(body), headers.get("authorization"));
        } catch (IOException | RuntimeException e) {
            if (!(e instanceof SocketException)) {
                System.err.println("Bad request: " + e);
            }
        }
    }

    private void respond(OutputStream out, String method, String path, Map<String, String> query,
                         String body, String authorization) throws IOException {
        switch (path) {
            // Redirects at once, for any method, with no sign-in step and no check of the client
            // or of redirect_uri; a request without redirect_uri is sent to this server's own
            // /redirect path, which the default case answers with 200.
            case "/authorise": {
                String code = randomHex();
                codes.add(code);
                String location = query.getOrDefault("redirect_uri", "/redirect")
                        + "?code=" + code + "&state=" + query.getOrDefault("state", "");
                write(out, 302, "Location: " + location + "\r\n", method, "");
                break;
            }
            case "/token": {
                Map<String, String> form = parseForm(body);
                // Accepts any form that carries a code from /authorise and ignores its other
                // fields, such as grant_type. codes.remove makes each code good for one exchange
                // only. A non-POST request gets 400 even with a valid code and, because && stops
                // before the remove, does not use that code up.
                if (method.equals("POST") && codes.remove(form.getOrDefault("code", ""))) {
                    String accessToken = randomHex();
                    accessTokens.add(accessToken);
                    writeJson(out, 200, "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"Bearer\"}");
                } else {
                    writeJson(out, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"Unknown authorisation code.\"}");
                }
                break;
            }
            case "/seed": {
                if (authorization != null && accessTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                    byte[] secret = new byte[20];
                    random.nextBytes(secret);
                    String seed = base32(secret);
                    lastSeed = seed;
                    System.out.println("seed: " + seed);
                    writeJson(out, 200, "{\"seed\":\"" + seed + "\"}");
                } else {
                    writeJson(out, 401, "{\"error\":\"invalid_token\",\"error_description\":\"Unknown access token.\"}");
                }
                break;
            }
            // Any method, GET included, gets the Date header together with timeStatus, so an error
            // status still carries a readable date; NetworkTimeProvider throws on 300 and above
            // before it looks at that header.
            case "/time": {
                ZonedDateTime time = ZonedDateTime.now(ZoneOffset.UTC).plusMinutes(timeOffsetMinutes);
                String date = "Date: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(time) + "\r\n";
                write(out, timeStatus, date, method, "");
                break;
            }
            default:
                write(out, path.equals("/redirect") ? 200 : 404, "Content-Type: text/plain\r\n", method, path + "\n");
        }
    }

    private void writeJson(OutputStream out, int status, String json) throws IOException {
        write(out, status, "Content-Type: application/json\r\n", "POST", json);
    }

    private void write(OutputStream out, int status, String headers, String method, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + " " + (status < 300 ? "OK" : status < 400 ? "Found" : "Error") + "\r\n"
                + headers + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (!method.equals("HEAD")) {
            out.write(bytes);
        }
        out.flush();
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<>();
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private String randomHex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * RFC 4648 Base32 of whole 5-byte groups (20 bytes give 32 characters, no padding).
     */
    private static String base32(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (int group = 0; group < bytes.length; group += 5) {
            long bits = 0;
            for (int i = 0; i < 5; i++) {
                bits = bits << 8 | (bytes[group + i] & 0xff);
            }
            for (int shift = 35; shift >= 0; shift -= 5) {
                text.append(BASE32.charAt((int) (bits >> shift) & 31));
            }
        }
        return text.toString();
    }
}
