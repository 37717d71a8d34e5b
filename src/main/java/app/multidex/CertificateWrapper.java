/*
 * X.509 certificate that forwards everything to a wrapped certificate except getEncoded. That
 * method returns the byte array supplied at construction, the same array each time.
 */
package app.multidex;

import java.security.cert.X509Certificate;

final class CertificateWrapper extends X509CertificateDelegate {

    private final byte[] encoded;

    public CertificateWrapper(X509Certificate certificate, byte[] encoded) {
        super(certificate);
        this.encoded = encoded;
    }

    @Override
    public final byte[] getEncoded() {
        return encoded;
    }
}
