package se.jalmezo.jce.provider.ms;

import java.security.InvalidKeyException;
import java.security.interfaces.RSAPrivateCrtKey;

/**
 * A class of byte array and key encoding helpers used by the cipher.
 */
final class Util
{
    /**
     * A private constructor to prevent creation of objects of this type.
     */
    private Util()
    {
    }

    /**
     * Appends a part of one array to the start of another.
     *
     * @param a the first array
     * @param aLength the number of bytes taken from the start of a
     * @param b the second array
     * @param bOffset the offset of the bytes taken from b
     * @param bLength the number of bytes taken from b
     * @return a new array of the bytes of a followed by the bytes of b
     */
    static byte[] appendArray(byte[] a, int aLength, byte[] b, int bOffset,
        int bLength)
    {
        byte[] result = new byte[aLength+bLength];
        System.arraycopy(a, 0, result, 0, aLength);
        System.arraycopy(b, bOffset, result, aLength, bLength);
        return result;
    }

    /**
     * Copies a part of an array.
     *
     * @param a the array
     * @param offset the offset of the part
     * @param length the length of the part
     * @return a new array of those bytes
     */
    static byte[] subArray(byte[] a, int offset, int length)
    {
        return appendArray(new byte[0], 0, a, offset, length);
    }

    /**
     * Reverses the byte order of an array, as between Java's big endian
     * and the CryptoAPI's little endian numbers.
     *
     * @param a the array, which is left as it was
     * @return a new array with the bytes in reverse order
     */
    static byte[] reverse(byte[] a)
    {
        byte[] result = new byte[a.length];
        for(int i = 0; i < a.length; i++)
            result[i] = a[a.length-1-i];
        return result;
    }

    /**
     * Takes the raw public key out of an X.509 SubjectPublicKeyInfo.
     *
     * @param encoded the X.509 encoding of an RSA public key
     * @return the contents of its subjectPublicKey BIT STRING, the PKCS#1
     * RSAPublicKey DER
     * @throws InvalidKeyException if encoded is not such a structure
     */
    static byte[] getRawX509PublicKey(byte[] encoded)
    throws InvalidKeyException
    {
        int[] position = {0};

        // SEQUENCE { SEQUENCE algorithm, BIT STRING subjectPublicKey }
        readHeader(encoded, position, 0x30);
        int algorithmLength = readHeader(encoded, position, 0x30);
        position[0] += algorithmLength;
        int length = readHeader(encoded, position, 0x03);
        if(length < 2 || encoded[position[0]] != 0)
            throw new InvalidKeyException("Invalid X.509 public key encoding.");
        return subArray(encoded, position[0]+1, length-1);
    }

    /**
     * Reads the tag and length of a DER value.
     *
     * @param der the DER encoding
     * @param position the offset of the value, moved to its contents
     * @param tag the expected tag
     * @return the length of the contents
     * @throws InvalidKeyException if the tag or length is wrong
     */
    private static int readHeader(byte[] der, int[] position, int tag)
    throws InvalidKeyException
    {
        int i = position[0];
        if(der == null || i+2 > der.length || (der[i] & 0xff) != tag)
            throw new InvalidKeyException("Invalid X.509 public key encoding.");
        int length = der[i+1] & 0xff;
        i += 2;
        if(length >= 0x80) {
            // The long form: the next 1 to 3 bytes hold the length.
            int bytes = length-0x80;
            if(bytes == 0 || bytes > 3 || i+bytes > der.length)
                throw new InvalidKeyException("Invalid X.509 public key encoding.");
            for(length = 0; bytes > 0; bytes--)
                length = (length << 8) | (der[i++] & 0xff);
        }
        if(length > der.length-i)
            throw new InvalidKeyException("Invalid X.509 public key encoding.");
        position[0] = i;
        return length;
    }

    /**
     * Gives the values of an exportable RSA private key.
     *
     * @param key the private key
     * @return the modulus, public exponent, private exponent, prime P,
     * prime Q, prime exponent P, prime exponent Q and CRT coefficient,
     * each as the bytes of BigInteger.toByteArray()
     */
    static byte[][] getRSAPrivateCRTKeyInfo(RSAPrivateCrtKey key)
    {
        return new byte[][] {
            key.getModulus().toByteArray(),
            key.getPublicExponent().toByteArray(),
            key.getPrivateExponent().toByteArray(),
            key.getPrimeP().toByteArray(),
            key.getPrimeQ().toByteArray(),
            key.getPrimeExponentP().toByteArray(),
            key.getPrimeExponentQ().toByteArray(),
            key.getCrtCoefficient().toByteArray()};
    }
}
