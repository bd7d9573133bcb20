package se.jalmezo.jce.provider.ms;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertStoreParameters;

/**
 * A <code>CertStore</code> implementation for retrieving certificates
 * from a windows certificate store.
 *
 * @see java.security.cert.CertStore
 */
public final class MSCertStoreMYJNI extends MSCertStoreJNI
{
    /**
     * Creates a <code>MSCertStoreJNI</code> instance that returns
     * certificates from the windows certificate store
     * MY.
     *
     * @param params the parameters to use
     * @exception InvalidAlgorithmParameterException if the parameters are
     * inappropriate for this <code>CertStoreSpi</code>
     */
    public MSCertStoreMYJNI(CertStoreParameters params)
    throws InvalidAlgorithmParameterException
    {
            // The store name is passed unchanged to the native getAllCertificates. The base class
            // accepts params but neither keeps nor reads them.
            super("MY", params);
    }
}
