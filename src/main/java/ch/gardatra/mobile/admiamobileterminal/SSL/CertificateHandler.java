package ch.gardatra.mobile.admiamobileterminal.SSL;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * CertificateHandler
 * Liefert das Client-Zertifikat für den Kalender. Die App liefert keines mit: beide sind null,
 * und die Anfrage wird vom Aufrufer ignoriert.
 */
public class CertificateHandler {

    public static PrivateKey getPrivateKey() {
        return null;
    }

    public static X509Certificate getRootCertificate() {
        return null;
    }
}
