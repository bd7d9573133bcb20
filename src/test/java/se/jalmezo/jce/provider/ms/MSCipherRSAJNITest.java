package se.jalmezo.jce.provider.ms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the RSA cipher over the stand-in library.
 */
public class MSCipherRSAJNITest
{
    /**
     * A 1024-bit key pair made for these tests.
     */
    private static KeyPair myKeyPair = null;

    /**
     * Loads the native library, as Loader does after its checks, and makes
     * the key pair.
     */
    @BeforeClass
    public static void setUp() throws Exception
    {
        System.loadLibrary("MSKeyStoreJNI");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        myKeyPair = generator.generateKeyPair();
    }

    /**
     * Gives the certificate of the MY store with the given subject.
     */
    private static X509Certificate myCertificate(String subject)
    throws Exception
    {
        X509CertSelector selector = new X509CertSelector();
        selector.setSubject(subject);
        return (X509Certificate)new MSCertStoreMYJNI(null)
            .engineGetCertificates(selector).iterator().next();
    }

    /**
     * Runs the cipher over the input fed in three pieces.
     */
    private static byte[] run(MSCipherRSAJNI cipher, byte[] input)
    throws Exception
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int third = input.length/3;
        for(int i = 0; i < 2; i++) {
            byte[] part = cipher.engineUpdate(input, i*third, third);
            if(part != null)
                output.write(part);
        }
        output.write(cipher.engineDoFinal(input, 2*third,
            input.length-2*third));
        return output.toByteArray();
    }

    /**
     * A message of three blocks comes back whole, and the JDK decrypts
     * each block that this cipher made.
     */
    @Test
    public void encryptThenDecrypt() throws Exception
    {
        byte[] message = new byte[300];
        for(int i = 0; i < message.length; i++)
            message[i] = (byte)i;

        MSCipherRSAJNI cipher = new MSCipherRSAJNI();
        cipher.engineInit(Cipher.ENCRYPT_MODE, myKeyPair.getPublic(), null);
        byte[] encrypted = run(cipher, message);
        assertEquals(3*128, encrypted.length);

        Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        jdk.init(Cipher.DECRYPT_MODE, myKeyPair.getPrivate());
        for(int i = 0; i < 3; i++)
            assertArrayEquals(Arrays.copyOfRange(message, i*117,
                Math.min(message.length, (i+1)*117)),
                jdk.doFinal(encrypted, i*128, 128));

        cipher.engineInit(Cipher.DECRYPT_MODE, myKeyPair.getPrivate(), null);
        assertArrayEquals(message, run(cipher, encrypted));
    }

    /**
     * The key that the MY store keeps for a certificate decrypts a block
     * that the JDK encrypted with the certificate's public key.
     */
    @Test
    public void decryptWithStoreKey() throws Exception
    {
        X509Certificate alice = myCertificate("CN=Alice");
        Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, alice.getPublicKey());
        byte[] block = jdk.doFinal("kept in the store".getBytes("UTF-8"));

        MSCipherRSAJNI cipher = new MSCipherRSAJNI();
        cipher.engineInit(Cipher.DECRYPT_MODE, new MSRSAPrivateKey(alice),
            null);
        assertEquals("kept in the store",
            new String(cipher.engineDoFinal(block, 0, block.length), "UTF-8"));
    }

    /**
     * An AES key wrapped with the public key unwraps with the private key,
     * and a corrupted one is refused.
     */
    @Test
    public void wrapThenUnwrap() throws Exception
    {
        SecretKey aes = KeyGenerator.getInstance("AES").generateKey();

        MSCipherRSAJNI cipher = new MSCipherRSAJNI();
        cipher.engineInit(Cipher.WRAP_MODE, myKeyPair.getPublic(), null);
        byte[] wrapped = cipher.engineWrap(aes);
        cipher.engineInit(Cipher.UNWRAP_MODE, myKeyPair.getPrivate(), null);
        Key unwrapped = cipher.engineUnwrap(wrapped, "AES", Cipher.SECRET_KEY);
        assertArrayEquals(aes.getEncoded(), unwrapped.getEncoded());

        Arrays.fill(wrapped, (byte)0);
        try {
            cipher.engineUnwrap(wrapped, "AES", Cipher.SECRET_KEY);
            fail("a corrupted wrapped key was unwrapped");
        } catch (InvalidKeyException e) {
        }
    }

    /**
     * Input that isn't whole blocks, and a tampered block, are refused.
     */
    @Test
    public void badInput() throws Exception
    {
        MSCipherRSAJNI cipher = new MSCipherRSAJNI();
        cipher.engineInit(Cipher.ENCRYPT_MODE, myKeyPair.getPublic(), null);
        byte[] block = cipher.engineDoFinal(new byte[20], 0, 20);
        block[64] ^= 1;

        cipher.engineInit(Cipher.DECRYPT_MODE, myKeyPair.getPrivate(), null);
        try {
            cipher.engineDoFinal(block, 0, 100);
            fail("a part of a block was decrypted");
        } catch (BadPaddingException e) {
        }
        try {
            cipher.engineDoFinal(block, 0, block.length);
            fail("a tampered block was decrypted");
        } catch (BadPaddingException e) {
            assertEquals("Invalid block", e.getMessage());
        }
    }

    /**
     * Keys that can't be used are refused at init, and a key kept in the
     * store is not wrapped.
     */
    @Test
    public void badKeys() throws Exception
    {
        MSCipherRSAJNI cipher = new MSCipherRSAJNI();
        try {
            cipher.engineInit(Cipher.DECRYPT_MODE, myKeyPair.getPublic(), null);
            fail("decrypt mode took a public key");
        } catch (InvalidKeyException e) {
        }
        try {
            cipher.engineInit(Cipher.DECRYPT_MODE,
                new MSRSAPrivateKey(myCertificate("CN=Bob")), null);
            fail("a certificate with no key in the store was taken");
        } catch (InvalidKeyException e) {
        }

        cipher.engineInit(Cipher.WRAP_MODE, myKeyPair.getPublic(), null);
        try {
            cipher.engineWrap(new MSRSAPrivateKey(myCertificate("CN=Alice")));
            fail("a key kept in the store was wrapped");
        } catch (InvalidKeyException e) {
        }
    }

    /**
     * Only ECB mode and PKCS#1 padding are taken.
     */
    @Test
    public void modeAndPadding() throws Exception
    {
        MSCipherRSAJNI cipher = new MSCipherRSAJNI();
        cipher.engineSetPadding("PKCS1Type2Padding");
        try {
            cipher.engineSetPadding("OAEPPadding");
            fail("OAEP padding was taken");
        } catch (NoSuchPaddingException e) {
            assertTrue(e.getMessage().startsWith(
                "Unsupported padding 'OAEPPadding'."));
        }
        try {
            cipher.engineSetMode("CBC");
            fail("CBC mode was taken");
        } catch (NoSuchAlgorithmException e) {
        }
    }
}
