/*
 * Runs requests against an HTTPS MockWebServer to check what SSLUtils builds from Config. It
 * checks which server certificates are trusted. It also checks that a client key from a BKS store
 * is offered when the server asks for one.
 */
package ink.itwo.net.http;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonObject;

import ink.itwo.net.NetManager;
import ink.itwo.net.Rx;

import io.reactivex.observers.TestObserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpsTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    /**
     * Self-signed, with the server's host name as subject alternative name, so host name checks
     * pass once the certificate is trusted.
     */
    private final HeldCertificate serverCertificate = new HeldCertificate.Builder()
            .addSubjectAlternativeName(server.getHostName())
            .build();

    /**
     * A fresh stream on each call, since SSLUtils closes the streams it reads.
     */
    private InputStream[] serverPem() {
        return new InputStream[]{new ByteArrayInputStream(serverCertificate.certificatePem().getBytes(UTF_8))};
    }

    /**
     * Re-inits the manager with HTTPS on, so each call builds a client from this config.
     */
    private TestObserver<JsonObject> request(Config config) throws InterruptedException {
        NetManager.init(RuntimeEnvironment.getApplication(), server.url("/").toString(), false, config.setHTTPS(true));
        return Rx.await(NetManager.http().create(ApiService.class).get("secure"));
    }

    @Test
    public void trustsTheGivenCertificatesInsteadOfThePlatformOnes() throws Exception {
        // Here false means no proxy tunnel. The server presents only the held certificate.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(serverCertificate).build().sslSocketFactory(), false);
        server.enqueue(new MockResponse().setBody("{\"ok\":true}"));

        // Platform trust does not know the self-signed certificate, so the handshake fails and the
        // queued reply stays for the next call.
        request(new Config()).assertError(SSLHandshakeException.class);
        request(new Config().setCertificates(serverPem())).assertValue(json -> json.get("ok").getAsBoolean());
    }

    @Test
    public void showsTheClientKeyOfTheBksKeyStore() throws Exception {
        HeldCertificate client = new HeldCertificate.Builder().build();
        server.useHttps(new HandshakeCertificates.Builder()
                .heldCertificate(serverCertificate)
                .addTrustedCertificate(client.certificate())
                .build().sslSocketFactory(), false);
        // From here on, the server refuses the handshake unless the client shows a certificate it
        // trusts.
        server.requireClientAuth();
        server.enqueue(new MockResponse().setBody("{\"ok\":true}"));

        // The server is trusted, but no client key is offered, so the connection fails.
        request(new Config().setCertificates(serverPem())).assertError(IOException.class);

        KeyStore bks = KeyStore.getInstance("BKS");
        bks.load(null);
        // The key is saved under the same password as the store, because SSLUtils unlocks both
        // with one password.
        bks.setKeyEntry("client", client.keyPair().getPrivate(), "secret".toCharArray(), new Certificate[]{client.certificate()});
        ByteArrayOutputStream bksFile = new ByteArrayOutputStream();
        bks.store(bksFile, "secret".toCharArray());
        request(new Config().setCertificates(serverPem())
                .setBksFile(new ByteArrayInputStream(bksFile.toByteArray()))
                .setInputStreamPassword("secret"))
                .assertValue(json -> json.get("ok").getAsBoolean());
    }
}
