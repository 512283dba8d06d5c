// Stand-in servers for the outside hosts the app talks to, which can't be had here: one JDK
// HttpServer on 127.0.0.1 with each stand-in under its own context path. The app is pointed at it
// through its settings (e.g. "backend_rest_root" = http://127.0.0.1:PORT/backend).
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import stubs.backend.BackendStandIn;
import stubs.clouds.CloudsStandIn;
import stubs.exports.ExportsStandIn;
import stubs.places.PlacesServices;

/**
 * Context paths: /backend (the app's backend), /osrm, /nominatim, /translate (PlacesServices),
 * /flickr, /googlephotos, /mailru, /vk (CloudsStandIn), /runkeeper, /donations (ExportsStandIn).
 */
public class StandInServer {

    public static final int DEFAULT_PORT = 8089;

    /** Starts every stand-in on 127.0.0.1:port (0 picks a free port; see getAddress().getPort()). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        BackendStandIn.register(server);
        PlacesServices.register(server);
        CloudsStandIn.register(server);
        ExportsStandIn.register(server);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /** Args: [port] (default 8089). Runs until the process is stopped. */
    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        HttpServer server = start(port);
        System.out.println("Stand-ins listening on http://127.0.0.1:" + server.getAddress().getPort());
        Thread.currentThread().join();
    }
}
