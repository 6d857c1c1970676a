// Stand-in for the nearby-places web service that the place picker asks (none can be had here):
// a small HTTP server for this machine that answers every GET with the places in a JSON file,
// {"places": [{"id", "name", "address", "lat", "lng"}]}.
// Run: java -cp target/classes nearby.NearbyPlacesServer stubs/nearby/places.json [port, default 8089];
// the app's setting "places_server_url" (R.string.places_server_url) points at http://127.0.0.1:8089/places/nearby.
package nearby;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class NearbyPlacesServer {
    private NearbyPlacesServer() {
    }

    public static void main(String[] args) throws IOException {
        byte[] body = Files.readAllBytes(Paths.get(args[0]));
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            while (true) {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    // skip the request up to its blank line
                    int state = 0;
                    // Path and query are never read, so every request gets the same places
                    // wherever it asks from.
                    for (int b; state < 4 && (b = in.read()) != -1; ) {
                        state = (b == '\r' || b == '\n') ? state + 1 : 0;
                    }
                    OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: "
                            + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(body);
                }
            }
        }
    }
}
