// Stand-in helper for the cloud's TLS: a self-signed certificate for api.xbcs.net and fw.xbcs.net,
// made with keytool once per JVM, served by the cloud stand-in and trusted by this JVM's clients.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class Tls {

    static final String PASSWORD = "changeit";
    private static final String ALIAS = "standin";
    private static final String PROVIDER = "SunJSSE";

    private static SSLContext serverContext;

    private Tls() {
    }

    /** Where the key store and trust store go: target/standin-tls. */
    static File directory() {
        return new File("target", "standin-tls").getAbsoluteFile();
    }

    static File trustStoreFile() {
        return new File(directory(), "truststore.p12");
    }

    /** The server side context; the first call makes the certificate and installs the trust. */
    public static synchronized SSLContext serverContext() {
        if (serverContext == null) {
            try {
                serverContext = create();
            } catch (Exception e) {
                throw new IllegalStateException("cannot set up the stand-in certificate", e);
            }
        }
        return serverContext;
    }

    private static SSLContext create() throws Exception {
        File dir = directory();
        dir.mkdirs();
        File keyFile = File.createTempFile("keystore", ".p12", dir);
        keyFile.delete();
        try {
            keytool(keyFile);
            KeyStore keys = load(keyFile);
            Certificate certificate = keys.getCertificate(ALIAS);

            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry(ALIAS, certificate);
            File trustFile = trustStoreFile();
            File trustTemp = File.createTempFile("truststore", ".p12", dir);
            try (OutputStream out = new FileOutputStream(trustTemp)) {
                trust.store(out, PASSWORD.toCharArray());
            }
            Files.move(trustTemp.toPath(), trustFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", PROVIDER);
            kmf.init(keys, PASSWORD.toCharArray());
            SSLContext server = SSLContext.getInstance("TLS");
            server.init(kmf.getKeyManagers(), null, null);

            // The app's clients (DefaultHttpClient, HttpsURLConnection) take the JVM defaults. The
            // contexts come from the first provider: under Robolectric that is Conscrypt, and SunJSSE
            // sockets fail there.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", PROVIDER);
            tmf.init(trust);
            SSLContext client = SSLContext.getInstance("TLS");
            client.init(null, tmf.getTrustManagers(), null);
            System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            SSLContext.setDefault(client);
            HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
            return server;
        } finally {
            keyFile.delete();
        }
    }

    private static void keytool(File keyFile) throws IOException, InterruptedException {
        String keytool = new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath();
        ProcessBuilder builder = new ProcessBuilder(keytool, "-genkeypair", "-noprompt",
                "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=api.xbcs.net", "-ext", "SAN=dns:api.xbcs.net,dns:fw.xbcs.net",
                "-keystore", keyFile.getPath(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-keypass", PASSWORD);
        builder.redirectErrorStream(true);
        Process process = builder.start();
        byte[] output;
        try (InputStream in = process.getInputStream()) {
            output = PlugServer.readAll(in);
        }
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
        }
    }

    private static KeyStore load(File file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }
}
