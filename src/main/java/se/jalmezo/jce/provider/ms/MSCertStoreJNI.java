package se.jalmezo.jce.provider.ms;

import java.io.ByteArrayInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Vector;

/**
 * A <code>CertStore</code> implementation for retrieving certificates
 * from a windows certificate store.
 *
 * @see java.security.cert.CertStore
 */
class MSCertStoreJNI extends CertStoreSpi
{
    // My store type
    private String myStoreType = null;

    /**
     * Retrieves all certificates with specified store type.
     * 
     * @return a byte array of byte arrays where each part is an encoded
     * certificate, or null.
     */
    private native byte[][] getAllCertificates(String storeType);

    /**
     * This method should not be used.
     */
    private MSCertStoreJNI()
    throws InvalidAlgorithmParameterException
    {
        // Passes null parameters to CertStoreSpi. This constructor is private, so subclasses must
        // supply a store type through the two-argument constructor.
        super(null);
    }

    /**
     * Creates a <code>MSCertStoreJNI</code> instance that returns
     * certificates from the windows certificate store
     * with the given storeType.
     *
     * @param storeType the store type
     * @param params the parameters
     * @exception InvalidAlgorithmParameterException if the parameters are
     * inappropriate for this <code>CertStoreSpi</code>
     */
    protected MSCertStoreJNI(String storeType, CertStoreParameters params)
    throws InvalidAlgorithmParameterException
    {
        // params is ignored. Only the store type is kept, and it is read on every certificate
        // query.
        super(null);
        myStoreType = storeType;
    }

    /**
     * Returns a <code>Collection</code> of X.509 certificates from the
     * certificate store that match the
     * specified selector. If no certificates
     * match the selector, an empty <code>Collection</code> will be returned.
     * <p>
     * If the <code>selector</code> is <code>null</code>, all of the
     * certificates in this <code>CertStore</code> are returned.
     * 
     * @param selector A <code>CertSelector</code> used to select
     *          which X.509 certificates should be returned.
     *          Specify <code>null</code> to return all
     *          X.509 certificates.
     *
     * @return A <code>Collection</code> of <code>X509Certificates</code>
     */
    public synchronized Collection engineGetCertificates(CertSelector selector)
    throws CertStoreException
    {
        // A new Vector is created on each call, so the caller owns the result. The method is
        // synchronized, so queries on one store object run one at a time.
        Vector c = new Vector();

        try {
            // The store is read through the native call on every query. Nothing is cached between
            // calls.
            byte[][] derCertArray = getAllCertificates(myStoreType);
            // A null result from the native side gives an empty collection, not an exception.
            if(derCertArray == null) {
                return c; // Return an empty collection
            }

            int length = derCertArray.length;

            // With no selector, one unparseable entry aborts the whole call through the outer
            // catch. With a selector, such entries are skipped one by one.
            if(selector == null) {
                // Return all certificates
                for(int i=0; i<length; i++) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(
                        derCertArray[i]);
                    c.addElement(CertificateFactory.getInstance("X.509")
                        .generateCertificate(bais));
                    bais.close();        
                }
            } else {
                // Return selection of certificates
                for(int i=0; i<length; i++) {
                    try {
                        ByteArrayInputStream bais = new ByteArrayInputStream(
                            derCertArray[i]);
                        X509Certificate cert = (X509Certificate)CertificateFactory.getInstance(
                            "X.509").generateCertificate(bais);
                        bais.close();
                        // An exception thrown by match also drops only that certificate.
                        if(selector.match(cert)) {
                            c.addElement(cert);
                        }
                    } catch (Exception e) {
                        // Ignore this certificate
                    }
                }
            }
            return c;
        } catch (Exception e) {
            // Failures from the native call or from parsing are reported here with the original
            // message appended. The original exception is not attached as the cause.
            throw new CertStoreException(
                "Could not create a X509Certificate instance from DER data."
                + "\nNote: SUN's JCE provider only accepts a maximum RSA"
                + " key length of 2048 bits, and the public key of this"
                + " certificate might be longer. You can solve this by"
                + " installing another JCE provider that supports larger"
                + " key sizes.\nThe underlying error message was: "
                + e.getMessage());
        }
    }

    /**
     * Returns a <code>Collection</code> of <code>X509CRLs</code> from the
     * certificate store that match the
     * specified selector. This store provides no CRLs, so the
     * <code>Collection</code> is always empty.
     *
     * @param selector A <code>CRLSelector</code> used to select
     *          which CRLs should be returned. Specify <code>null</code>
     *          to return all CRLs.
     *
     * @return A <code>Collection</code> of <code>X509CRLs</code>
     */
    public synchronized Collection engineGetCRLs(CRLSelector selector)
    throws CertStoreException
    {
        // Always empty. A new Vector is returned each time, so changing it has no effect on the
        // store.
        Vector c = new Vector();

        // No CRLs are available from this store.
        return c;
    }
}
