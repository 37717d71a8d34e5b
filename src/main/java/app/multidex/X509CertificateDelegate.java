/*
 * Abstract X.509 certificate that forwards every query and check to a wrapped certificate. All
 * forwarders are final, and getEncoded is not defined here, so a subclass must supply the encoded
 * form. equals and hashCode come from java.security.cert.Certificate, which compares getEncoded()
 * results, so the subclass's bytes decide equality.
 */
package app.multidex;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

abstract class X509CertificateDelegate extends X509Certificate {

    /**
     * Target of every forwarded call, fixed at construction.
     */
    private final X509Certificate certificate;

    public X509CertificateDelegate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    @Override
    public final void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        certificate.checkValidity();
    }

    @Override
    public final int getBasicConstraints() {
        // Forwards the path-length constraint, which X509Certificate reports as -1 for a
        // certificate that is not a CA.
        return certificate.getBasicConstraints();
    }

    @Override
    public final Set getCriticalExtensionOIDs() {
        return certificate.getCriticalExtensionOIDs();
    }

    @Override
    public final byte[] getExtensionValue(String oid) {
        // Returns the wrapped certificate's encoded value for oid, or null when it has no such
        // extension.
        return certificate.getExtensionValue(oid);
    }

    @Override
    public final Principal getIssuerDN() {
        return certificate.getIssuerDN();
    }

    @Override
    public final boolean[] getIssuerUniqueID() {
        return certificate.getIssuerUniqueID();
    }

    @Override
    public final boolean[] getKeyUsage() {
        return certificate.getKeyUsage();
    }

    @Override
    public final Set getNonCriticalExtensionOIDs() {
        return certificate.getNonCriticalExtensionOIDs();
    }

    @Override
    public final Date getNotAfter() {
        return certificate.getNotAfter();
    }

    @Override
    public final Date getNotBefore() {
        return certificate.getNotBefore();
    }

    @Override
    public final PublicKey getPublicKey() {
        return certificate.getPublicKey();
    }

    @Override
    public final BigInteger getSerialNumber() {
        return certificate.getSerialNumber();
    }

    @Override
    public final String getSigAlgName() {
        return certificate.getSigAlgName();
    }

    @Override
    public final String getSigAlgOID() {
        return certificate.getSigAlgOID();
    }

    @Override
    public final byte[] getSigAlgParams() {
        return certificate.getSigAlgParams();
    }

    @Override
    public final byte[] getSignature() {
        // The signature bytes come from the wrapped certificate, not from a subclass's encoded
        // form.
        return certificate.getSignature();
    }

    @Override
    public final Principal getSubjectDN() {
        return certificate.getSubjectDN();
    }

    @Override
    public final boolean[] getSubjectUniqueID() {
        return certificate.getSubjectUniqueID();
    }

    @Override
    public final byte[] getTBSCertificate() throws CertificateEncodingException {
        // The to-be-signed part also comes from the wrapped certificate, independent of the bytes
        // that getEncoded returns.
        return certificate.getTBSCertificate();
    }

    @Override
    public final int getVersion() {
        return certificate.getVersion();
    }

    @Override
    public final boolean hasUnsupportedCriticalExtension() {
        return certificate.hasUnsupportedCriticalExtension();
    }

    @Override
    public final String toString() {
        return certificate.toString();
    }

    @Override
    public final void verify(PublicKey key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, CertificateException {
        // Signature verification runs on the wrapped certificate's own data.
        certificate.verify(key);
    }

    @Override
    public final void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        certificate.checkValidity(date);
    }

    @Override
    public final void verify(PublicKey key, String sigProvider) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, CertificateException {
        // Same verification, using the named signature provider.
        certificate.verify(key, sigProvider);
    }
}
