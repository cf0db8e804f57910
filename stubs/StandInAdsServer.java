// A stand-in for the outside ads server, which cannot be reached here: it is not the real ad
// service. It answers the calls the SDK makes, from the placement data in stubs/placements/, signs
// every placement answer with a key pair made at start, and prints each request it gets.
//
// Run from the project folder: java stubs/StandInAdsServer.java PORT PUBLIC_KEY_FILE
// It listens on 127.0.0.1:PORT and writes its Base64 public key, for renrotor.ads.serverKey, to
// PUBLIC_KEY_FILE.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StandInAdsServer {

    private static final Path HOME = Path.of("stubs");
    private static final Pattern PLACEMENT = Pattern.compile("/api/v2/placements/([^/]+)/ads");
    private static final Pattern EVENT = Pattern.compile("/api/v2/ads/[^/]+/event/[^/]+");

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        var generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        var keys = generator.generateKeyPair();
        String base = "http://127.0.0.1:" + port;

        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                answer(exchange, base, keys.getPrivate());
            }
        });
        server.start();
        Files.writeString(Path.of(args[1]), Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        System.out.println("Stand-in ads server on " + base);
    }

    private static void answer(HttpExchange exchange, String base, PrivateKey key) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);

        var placement = PLACEMENT.matcher(path);
        if (placement.matches()) {
            // A placement's file holds its data object; {server} stands for this server's address.
            var data = HOME.resolve("placements").resolve(placement.group(1) + ".json");
            boolean found = Files.isRegularFile(data);
            String text = found ? "{\"data\":" + Files.readString(data).replace("{server}", base) + "}"
                    : "{\"error\":\"no ads for this placement\"}";
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.getResponseHeaders().set("X-Signature", sign(bytes, key));
            exchange.getResponseHeaders().set("X-Key-Id", "local");
            send(exchange, found ? 200 : 404, bytes);
        } else if (EVENT.matcher(path).matches()) {
            exchange.sendResponseHeaders(204, -1);
        } else if (path.equals("/event/click")) {
            String redirect = "";
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                if (pair.startsWith("redirect=")) {
                    redirect = URLDecoder.decode(pair.substring("redirect=".length()), StandardCharsets.UTF_8);
                }
            }
            exchange.getResponseHeaders().set("Location", redirect);
            exchange.sendResponseHeaders(302, -1);
        } else if (path.matches("/art/[\\w.-]+")) {
            var art = HOME.resolve(path.substring(1));
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            send(exchange, 200, Files.isRegularFile(art) ? Files.readAllBytes(art) : blankImage());
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private static String sign(byte[] bytes, PrivateKey key) {
        try {
            var signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(key);
            signer.update(bytes);
            return Base64.getEncoder().encodeToString(signer.sign());
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Missing art is a plain grey banner. */
    private static byte[] blankImage() throws IOException {
        var image = new BufferedImage(160, 600, BufferedImage.TYPE_INT_RGB);
        var graphics = image.createGraphics();
        graphics.setColor(Color.LIGHT_GRAY);
        graphics.fillRect(0, 0, 160, 600);
        graphics.dispose();
        var png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
