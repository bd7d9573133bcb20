package se.jalmezo.jce.provider.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.cert.CertStoreException;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the certificate stores over the stand-in library, whose store
 * folders are under src/test/store.
 */
public class MSCertStoreJNITest
{
    /**
     * Loads the native library, as Loader does after its checks.
     */
    @BeforeClass
    public static void loadLibrary()
    {
        System.loadLibrary("MSKeyStoreJNI");
    }

    /**
     * The MY store gives both its certificates, and a selector just the
     * one that matches.
     */
    @Test
    public void myStoreGivesItsCertificates() throws Exception
    {
        MSCertStoreMYJNI store = new MSCertStoreMYJNI(null);

        Iterator all = store.engineGetCertificates(null).iterator();
        assertEquals("CN=Alice",
            ((X509Certificate)all.next()).getSubjectX500Principal().getName());
        assertEquals("CN=Bob",
            ((X509Certificate)all.next()).getSubjectX500Principal().getName());
        assertTrue(!all.hasNext());

        X509CertSelector selector = new X509CertSelector();
        selector.setSubject("CN=Bob");
        Collection selected = store.engineGetCertificates(selector);
        assertEquals(1, selected.size());
        assertEquals("CN=Bob", ((X509Certificate)selected.iterator().next())
            .getSubjectX500Principal().getName());
    }

    /**
     * A store with no folder gives no certificates, and no store gives
     * CRLs.
     */
    @Test
    public void emptyCollections() throws Exception
    {
        assertTrue(new MSCertStoreADDRESSBOOKJNI(null)
            .engineGetCertificates(null).isEmpty());
        assertTrue(new MSCertStoreMYJNI(null).engineGetCRLs(null).isEmpty());
    }

    /**
     * A file that is not a certificate fails the whole call without a
     * selector, and is skipped with one.
     */
    @Test
    public void brokenFile() throws Exception
    {
        MSCertStoreROOTJNI store = new MSCertStoreROOTJNI(null);
        try {
            store.engineGetCertificates(null);
            fail("the broken file was read as a certificate");
        } catch (CertStoreException e) {
        }

        Collection selected = store.engineGetCertificates(
            new X509CertSelector());
        assertEquals(1, selected.size());
        assertEquals("CN=Bob", ((X509Certificate)selected.iterator().next())
            .getSubjectX500Principal().getName());
    }
}
