package se.jalmezo.jce.provider.ms;

import java.security.Provider;
import java.security.ProviderException;

/**
 * The Nordwind JCE Provider. It gives RSA and the windows certificate
 * stores through the Microsoft CryptoAPI.
 */
public final class MSProvider extends Provider
{
    /**
     * Checks the platform and this jar's signature, loads the native
     * library and registers the cipher and the certificate stores.
     *
     * @throws ProviderException if the provider couldn't be started.
     */
    public MSProvider()
    {
        super("Nordwind", 1.0, "Nordwind JCE Provider: RSA and the windows"
            +" certificate stores through the Microsoft CryptoAPI");

        try {
            Loader.init();
        } catch (Throwable t) {
            throw new ProviderException(t.getMessage(), t);
        }

        put("Cipher.RSA", "se.jalmezo.jce.provider.ms.MSCipherRSAJNI");
        put("CertStore.MY", "se.jalmezo.jce.provider.ms.MSCertStoreMYJNI");
        put("CertStore.CA", "se.jalmezo.jce.provider.ms.MSCertStoreCAJNI");
        put("CertStore.ROOT", "se.jalmezo.jce.provider.ms.MSCertStoreROOTJNI");
        put("CertStore.ADDRESSBOOK",
            "se.jalmezo.jce.provider.ms.MSCertStoreADDRESSBOOKJNI");
    }
}
