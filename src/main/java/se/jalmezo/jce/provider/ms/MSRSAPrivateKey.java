package se.jalmezo.jce.provider.ms;

import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * An RSA private key that stays in the windows key store and can't be
 * exported. It is named by the certificate of the MY store that it
 * belongs to.
 */
public final class MSRSAPrivateKey implements RSAPrivateKey
{
    /**
     * The certificate of the MY store that this key belongs to.
     */
    private X509Certificate myCertificate = null;

    /**
     * Creates a key for the given certificate.
     *
     * @param certificate the certificate of the MY store
     */
    public MSRSAPrivateKey(X509Certificate certificate)
    {
        myCertificate = certificate;
    }

    /**
     * @return "RSA"
     */
    public String getAlgorithm()
    {
        return "RSA";
    }

    /**
     * @return null, since the key never leaves the store.
     */
    public String getFormat()
    {
        return null;
    }

    /**
     * Gives the DER encoding of the certificate, by which the native
     * library finds the key.
     *
     * @return the certificate's encoding, or null if it has none
     */
    public byte[] getEncoded()
    {
        try {
            return myCertificate.getEncoded();
        } catch (CertificateEncodingException e) {
            return null;
        }
    }

    /**
     * @return the modulus of the certificate's public key
     */
    public BigInteger getModulus()
    {
        return ((RSAPublicKey)myCertificate.getPublicKey()).getModulus();
    }

    /**
     * @return null, since the key never leaves the store.
     */
    public BigInteger getPrivateExponent()
    {
        return null;
    }
}
