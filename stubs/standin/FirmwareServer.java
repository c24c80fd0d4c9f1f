// Stand-in for the vendor's firmware server (not the vendor's code): answers the version request
// FirmwareManager makes and serves the firmware zip it names, from a local folder, on 127.0.0.1 only.
//
// The app keeps its URL constants; it reaches this server through the JVM's HTTP proxy settings
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so requests arrive in proxy form
// ("GET http://www.dashcam-vendor.example/link/DashCam/GetFirmVer.asp?... HTTP/1.1");
// com.sun.net.httpserver takes that form and routes it by its path, the same as a plain request.
//
// Folder: one zip per firmware, named <model>_<version>.zip, model as the app's model name in
// lower case (f770_1.00.02.zip). Lower case, because the downloaded file keeps this name and
// Upgrader.ask only accepts a file name that contains the model id in lower case. The model is
// the part before the last '_', compared ignoring case; the version is the rest, shown as it is.
// The newest zip of a model is the one with the highest version, compared part by part between
// the dots (numbers of the same width, as in 1.00.02). The folder is read on every request.
//
// GET .../GetFirmVer.asp?ModelNm=<MODEL>_<localId>&FileType=zip
//   -> {"RCode":1,"FirmVer":"<version>","FirmUrl":"http://<Host>/firmware/<zip name>"}
//   -> {"RCode":0} when the folder has no zip for that model (the app then keeps no server version)
// GET /firmware/<zip name> -> the zip. FirmUrl uses the request's Host, so a proxied request gets
// a URL on the vendor's host (proxied back here), and a plain request a URL on this server.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FirmwareServer {
    private final File folder;
    private final int port;
    private HttpServer server;

    public FirmwareServer(File folder, int port) {
        this.folder = folder;
        this.port = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        if (path.endsWith("/GetFirmVer.asp")) {
            String model = null;
            for (String p : (query == null ? "" : query).split("&")) {
                if (p.startsWith("ModelNm=") && p.lastIndexOf('_') > 8) {
                    model = p.substring(8, p.lastIndexOf('_'));
                }
            }
            File zip = model == null ? null : newestZip(model);
            String json = zip == null ? "{\"RCode\":0}"
                    : "{\"RCode\":1,\"FirmVer\":\"" + version(zip.getName()) + "\",\"FirmUrl\":\"http://"
                    + ex.getRequestHeaders().getFirst("Host") + "/firmware/" + zip.getName() + "\"}";
            byte[] body = json.getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } else if (path.startsWith("/firmware/") && new File(folder, path.substring(10)).isFile()) {
            File zip = new File(folder, path.substring(10));
            ex.getResponseHeaders().set("Content-Type", "application/zip");
            ex.sendResponseHeaders(200, zip.length());
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(zip.toPath(), out);
            }
        } else {
            ex.sendResponseHeaders(404, -1);
        }
        ex.close();
    }

    private File newestZip(String model) {
        File best = null;
        File[] files = folder.listFiles();
        for (File f : files == null ? new File[0] : files) {
            String name = f.getName();
            int us = name.lastIndexOf('_');
            if (!name.endsWith(".zip") || us < 0 || !name.substring(0, us).equalsIgnoreCase(model)) continue;
            if (best == null || compareVersions(version(name), version(best.getName())) > 0) best = f;
        }
        return best;
    }

    private static String version(String zipName) {
        return zipName.substring(zipName.lastIndexOf('_') + 1, zipName.length() - 4);
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int c = x[i].length() != y[i].length() ? x[i].length() - y[i].length() : x[i].compareTo(y[i]);
            if (c != 0) return c;
        }
        return x.length - y.length;
    }

    // <folder> [port]
    public static void main(String[] args) throws IOException {
        FirmwareServer s = new FirmwareServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        s.start();
        System.out.println("FirmwareServer on 127.0.0.1:" + s.getPort() + " serving " + args[0]);
    }
}
