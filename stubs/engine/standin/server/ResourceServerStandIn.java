package standin.server;

import android.content.Context;

import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.ResourceDownload.BundleVersionChecker;
import com.quanotra.AppUtils.ServerURLProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the resources server (ServerURLProvider.ServerType.ResourcesServer), which serves the
 * resource and map bundles. Over HTTPS on localhost it serves, from a folder of bundles laid out as
 * {@code <folder>/<versionCode>/<file>}:
 * - at RESLIST_PATH, the ResourceListResult XML that ResourceBundleProvider parses, each file listed with
 *   the md5, length and versionCode computed from the folder at the time of the request;
 * - at RESLOAD_ROOT_PATH/{@code <versionCode>/<file>}, the file itself (honouring "Range: bytes=N-");
 * - under /images/, a place's photo: a plain PNG that it makes.
 * The server's key is made with the JDK's keytool into target/standin-server/; start() points the
 * JVM's trust store at it (javax.net.ssl.trustStore), as a device trusts its servers, and sets
 * URL_PROPERTY, the setting that ServerURLProvider's stand-in reads.
 */
public final class ResourceServerStandIn {
    /** This server's base URL: ServerURLProvider's stand-in answers it for ServerType.ResourcesServer. */
    public static final String URL_PROPERTY = "smartgps.server.ResourcesServer";

    private static final File KEY_DIR = new File("target/standin-server");
    /** The app's data that the bundle carries besides servers.xml: the stand-in map data's resources folder. */
    private static final File DATA = new File("stubs/engine/bundle");
    private static final File KEY_STORE = new File(KEY_DIR, "server.p12");
    private static final File TRUST_STORE = new File(KEY_DIR, "truststore.p12");
    private static final String PASSWORD = "changeit";

    private static HttpsServer sServer;

    private ResourceServerStandIn() {
    }

    /**
     * Starts the server on a free port of localhost serving the given folder, sets the trust store and
     * URL_PROPERTY, and returns the base URL. Call it before anything in the JVM opens an HTTPS
     * connection: the JVM reads the trust store setting once.
     */
    public static synchronized String start(Context context, final File bundles) throws Exception {
        stop();
        makeKey();
        System.setProperty("javax.net.ssl.trustStore", TRUST_STORE.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        final String namespace = context.getString(R.string.RESLISTRESULT_NS);
        final String loadRoot = context.getString(R.string.RESLOAD_ROOT_PATH) + "/";
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext(context.getString(R.string.RESLIST_PATH), exchange -> {
            byte[] body = resourceList(bundles, namespace).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            send(exchange, 200, body.length, new java.io.ByteArrayInputStream(body));
        });
        server.createContext(loadRoot, exchange -> {
            File file = new File(bundles, exchange.getRequestURI().getPath().substring(loadRoot.length()));
            if (!file.isFile()) {
                send(exchange, 404, -1, null);
                return;
            }
            long length = file.length();
            long from = rangeStart(exchange.getRequestHeaders().getFirst("Range"));
            try (InputStream in = new FileInputStream(file)) {
                if (from > 0 && from < length) {
                    in.skip(from);
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
                    send(exchange, 206, length - from, in);
                } else {
                    send(exchange, 200, length, in);
                }
            }
        });
        // Place photos, the image key of the stand-in's places, at whatever size the app asks: one plain PNG made here.
        server.createContext("/images/", exchange -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            BufferedImage photo = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            Graphics2D paint = photo.createGraphics();
            paint.setColor(new Color(0x2E7D32));
            paint.fillRect(0, 0, 64, 48);
            paint.dispose();
            ImageIO.write(photo, "png", png);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            send(exchange, 200, png.size(), new java.io.ByteArrayInputStream(png.toByteArray()));
        });
        server.start();
        sServer = server;

        String url = "https://localhost:" + server.getAddress().getPort();
        System.setProperty(URL_PROPERTY, url);
        return url;
    }

    /** Stops the server; the URL stays set, so clients then find nothing listening there. */
    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    /**
     * Makes the resource bundle from the app's own data into {@code <bundles>/<app versionCode>/resources.zip}
     * and returns it: servers.xml (the app's server types at URL_PROPERTY, so start() comes first) and
     * the resources folder with stubs/engine/bundle/resources in it. Directory entries come before their files, as UnzipUtil needs.
     */
    public static File makeBundle(Context context, File bundles) throws IOException {
        int versionCode = BundleVersionChecker.getApplicationVersionCode(context);
        StringBuilder servers = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Servers>\n");
        for (ServerURLProvider.ServerType type : ServerURLProvider.ServerType.values()) {
            servers.append("  <Server type=\"").append(type.name()).append("\" url=\"")
                    .append(System.getProperty(URL_PROPERTY)).append("\"/>\n");
        }
        servers.append("</Servers>\n");
        String bundleInfo = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ResourceBundle versionCode=\"" + versionCode + "\"/>\n";

        File dir = new File(bundles, String.valueOf(versionCode));
        dir.mkdirs();
        File zip = new File(dir, "resources.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("servers.xml"));
            out.write(servers.toString().getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("resources/"));
            out.putNextEntry(new ZipEntry("resources/bundle.xml"));
            out.write(bundleInfo.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            addFolder(out, new File(DATA, "resources"), "resources/");
        }
        return zip;
    }

    /** Adds the stand-in map data's files under {@code folder}, each directory entry before its files. */
    private static void addFolder(ZipOutputStream out, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                out.putNextEntry(new ZipEntry(name + "/"));
                addFolder(out, file, name + "/");
            } else {
                out.putNextEntry(new ZipEntry(name));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
    }

    private static String resourceList(File bundles, String namespace) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ResourceListResult xmlns=\"")
                .append(namespace).append("\">\n<ResourceBundles>\n");
        File[] versions = bundles.listFiles(f -> f.isDirectory() && f.getName().matches("\\d+"));
        if (versions != null) {
            Arrays.sort(versions);
            for (File version : versions) {
                File[] files = version.listFiles(File::isFile);
                Arrays.sort(files);
                for (File file : files) {
                    xml.append("  <File md5=\"").append(md5(file)).append("\" length=\"").append(file.length())
                            .append("\" versionCode=\"").append(version.getName()).append("\">")
                            .append(file.getName()).append("</File>\n");
                }
            }
        }
        return xml.append("</ResourceBundles>\n</ResourceListResult>\n").toString();
    }

    private static String md5(File file) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static long rangeStart(String range) {
        if (range == null || !range.startsWith("bytes=") || !range.endsWith("-")) {
            return 0;
        }
        return Long.parseLong(range.substring("bytes=".length(), range.length() - 1));
    }

    private static void send(HttpExchange exchange, int code, long length, InputStream body) throws IOException {
        // A length of 0 means chunked to HttpServer; -1 means no body
        exchange.sendResponseHeaders(code, length == 0 ? -1 : length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null && length > 0) {
                body.transferTo(out);
            }
        }
    }

    /**
     * Makes the server's key (for localhost) with keytool, and a trust store holding its certificate,
     * once: later runs reuse them, so the JVM's trust store stays the same across starts.
     */
    private static void makeKey() throws Exception {
        if (KEY_STORE.isFile() && TRUST_STORE.isFile()) {
            return;
        }
        KEY_DIR.mkdirs();
        KEY_STORE.delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", KEY_STORE.getAbsolutePath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).redirectOutput(new File(KEY_DIR, "keytool.log")).start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed, see " + new File(KEY_DIR, "keytool.log").getAbsolutePath());
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("server", keyStore.getCertificate("server"));
        try (OutputStream out = new FileOutputStream(TRUST_STORE)) {
            trustStore.store(out, PASSWORD.toCharArray());
        }
    }
}
