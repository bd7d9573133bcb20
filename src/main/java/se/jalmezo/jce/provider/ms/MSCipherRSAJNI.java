package se.jalmezo.jce.provider.ms;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * An implementation of the cryptography standard PKCS#1 (RSA).
 * It uses native code to achieve the low-level cryptographic
 * operations.
 */
public final class MSCipherRSAJNI extends CipherSpi {
    /**
     * Constant that denotes that the operation mode
     * or cipher key type is uninitialized.
     */
    private static int UNINITIALIZED = -1;
    
    /**
     * Operation mode given by the caller, e.g. Cipher.ENCRYPT_MODE.
     */
    private int myMode = UNINITIALIZED;
    
    /**
     * Tells if we have a public or private key. Is set to
     * PUBLIC_KEY or PRIVATE_KEY depending on the key type.
     */
    private int myKeyType = UNINITIALIZED;
    
    /**
     * The cipher block size with respect to the key size.
     * Key sizes correspond to the modulus size, so the ciphertext size
     * and the block size is equal to the modulus size for
     * a certain RSA key.
     * 
     * To get the original text length a padding scheme is used,
     * such as PKCS#1 which uses a total of 11 bytes, and therefore
     * the plaintext can be for instance 117 bytes (or less) with a 1024 bit key.
     */
    private int myBlockSize = -1;
    
    /**
     * The encoded key given at initialization. It could either be a public key
     * or a private key, possibly one that is stored in the Microsoft key store.
     */
    private byte[] myKey = null;
    
    /**
     * The raw public key taken from the X.509 encoding of the public key.
     */
    private byte[] myRawPubKey = null;
    
    /**
     * The CRT parameters of an exportable private key. Null when the
     * private key is stored in the Microsoft key store.
     */
    protected byte[][] myPrivateCRTKeyInfo = null;
    
    /**
     * This byte array will be filled from the first and all the way up to block size
     * if the length of the total input data is not a multiple of the block size.
     * In other words, the sum of the data buffer length and the length of the array
     * 'myBuffer' will be a multiple of this.myBlockSize.
     * When more data is fed from engineUpdate() this buffer will be flushed and included as
     * the first part of the data that must be processed.
     */
    private byte[] myBuffer = null;
    
    /**
     * The algorithm parameters given at initialization, if any.
     */
    private AlgorithmParameters myAlgParams = null;
    
    
    private native byte[] decrypt(byte[][] privateKeyInfo, byte[] key, byte[] data, boolean keepBuffer);
    private native byte[] encrypt(byte[] keyBlob, byte[] data, boolean keepBuffer);
    private native int getKeyLength(byte[][] privateKeyInfo, byte[] key, boolean isPublicKey);
    private native int getBlockSize(byte[][] privateKeyInfo, byte[] key, boolean isPublicKey);
    
    
    /**
     * Default constructor.
     */
    public MSCipherRSAJNI() {
    }

    /**
     * @see javax.crypto.CipherSpi#engineDoFinal(byte[], int, int)
     */
    public byte[] engineDoFinal(byte[] input, int inputOffset, int inputBufLen) throws BadPaddingException {
        // The input data length must be a multiple of the block size.
        if((this.myMode == Cipher.DECRYPT_MODE ||
                this.myMode == Cipher.UNWRAP_MODE) &&
                (inputBufLen+myBuffer.length)%this.myBlockSize != 0)
            throw new BadPaddingException("The total input data is not a multiple of block size. The block size is: "+this.myBlockSize);
        
        return this.decryptEncrypt(input, inputOffset, inputBufLen, true);
    }
    
    /**
     * Buffer the data that does not fill a whole block.
     * 
     * @see javax.crypto.CipherSpi#engineDoFinal(byte[], int, int, byte[], int)
     */
    public int engineDoFinal(byte[] input, int inputOffset, int inputBufLen,  byte[] output, int outputOffset) throws ShortBufferException, BadPaddingException {
        // The input data length must be a multiple of the block size.
        if((this.myMode == Cipher.DECRYPT_MODE ||
                this.myMode == Cipher.UNWRAP_MODE) &&
                (inputBufLen+myBuffer.length)%this.myBlockSize != 0)
            throw new BadPaddingException("The total input data is not a multiple of block size. The block size is: "+this.myBlockSize);
        
        return decryptEncrypt(input, inputOffset, inputBufLen, output, outputOffset, true);
    }
    
    /**
     * Processes the data and writes the result to the given output buffer.
     * Returns the number of bytes written.
     */
    private int decryptEncrypt(byte[] input, int inputOffset, int inputBufLen, byte[] output, int outputOffset, boolean doFinal) throws ShortBufferException, BadPaddingException {
        byte[] result = decryptEncrypt(input, inputOffset, inputBufLen, doFinal);
        
        if(result == null)
            return 0;   // Return 0 bytes written to the output buffer.
        
        //Check the result length.
        if(result.length > output.length-outputOffset)
            throw new ShortBufferException("Output buffer is too small. It cannot hold the resulting data.");
        
        // Add result to the output buffer.
        for(int i = outputOffset, j=-1; i < outputOffset+result.length; i++)
            output[i] = result[++j];
        
        return result.length;
    }
    
    
    
    /**
     * Decrypt and encrypt with an RSA key.
     * 
     * @param input the input data
     * @param inputOffset the offset of the input data
     * @param inputBufLen the length of the input data
     * @param doFinal true if this is the last data of the operation
     */
    private byte[] decryptEncrypt(byte[] input, int inputOffset, int inputBufLen, boolean doFinal) throws BadPaddingException {
        if(this.myMode == UNINITIALIZED)
            throw new RuntimeException("You must first initialize this object with one of the init() methods.");
        
        byte[] result = null;
        
        // If we have fed data before, let's use that.
        // Total length (including the buffered array if any):
        int bufLen = inputBufLen + myBuffer.length;
        byte[] buf = null;
        
        int PKCS1Append = 0;
        if(this.myMode == Cipher.ENCRYPT_MODE ||
                this.myMode == Cipher.WRAP_MODE)
            PKCS1Append = 11;   // 11 bytes appended when PKCS1 padding is used.
        
        // A multiple of the block size.
        int multiple = (bufLen/(this.myBlockSize-PKCS1Append))*(this.myBlockSize-PKCS1Append);
        
        // Add the buffered array to the input data array.
        //** Note!! inputBufLen (the input data buffer length) may be zero here. **
        if(inputBufLen > 0)
            myBuffer = Util.appendArray(myBuffer, myBuffer.length, input, inputOffset, inputBufLen);
        
        // If this is the last fed data for this cipher operation, we put the multiple portion in a special buffer.
        // But if this is not the last one, we update the vars and return null since the block size is not met.
        if(doFinal == false) {
            // Not a multiple of the block size, so return.
            if(bufLen < (this.myBlockSize-PKCS1Append))
                return null;
            
            buf = Util.appendArray(new byte[0], 0, myBuffer, 0, multiple);
            // Add the rest of the buffer to the 'buffer' objects array, for the next operation.
            myBuffer = Util.appendArray(new byte[0], 0, myBuffer, multiple, myBuffer.length-multiple);
        }
        // This is the last operation, so use the entire buffered array.
        else {
            // Take all data, no matter the length.
            buf = myBuffer;
        }
        
        // We reset the objects first byte array since we are doing a finishing operation.
        if(doFinal)
            myBuffer = new byte[0];
        
        if(buf.length > 0) {
            int numberOfBlocksToProcess = (buf.length/(this.myBlockSize-PKCS1Append));
            int notAMultipleLength = buf.length%(this.myBlockSize-PKCS1Append);
            
            // This byte array will hold the resulting data from the processed block.
            byte[] blocks = null;
            
            int i = 0;
            result = new byte[0];
            for(; i < numberOfBlocksToProcess; i++) {
                if(this.myMode == Cipher.DECRYPT_MODE ||
                        this.myMode == Cipher.UNWRAP_MODE) {
                    byte[] tmp = Util.subArray(buf, i*(this.myBlockSize-PKCS1Append), (this.myBlockSize-PKCS1Append));
                    // Decrypt it.
                    blocks = this.decrypt(this.myPrivateCRTKeyInfo, this.myKey, Util.reverse(tmp), false);
                    
                    if(blocks == null || blocks.length == 0)
                        throw new BadPaddingException("Could not decrypt.");
                    
                    if(blocks.length == 1 && blocks[0] == 1)
                        throw new BadPaddingException("Invalid block");
                    
                    // Add the decrypted block to the result.
                    result = Util.appendArray(result, result.length, blocks, 0, blocks.length);
                }
                else if(this.myMode == Cipher.ENCRYPT_MODE ||
                        this.myMode == Cipher.WRAP_MODE) {
                    byte[] tmp = Util.subArray(buf, i*(this.myBlockSize-PKCS1Append), (this.myBlockSize-PKCS1Append));
                    // Encrypt it.
                    blocks = this.encrypt(this.myRawPubKey, tmp, false);
                    
                    if(blocks == null || blocks.length == 0)
                        throw new BadPaddingException("Could not encrypt.");
                    
                    // Add the encrypted block to the result.
                    result = Util.appendArray(blocks, blocks.length, result, 0, result.length);
                }
                
                if(result == null || result.length == 0)
                    throw new RuntimeException("Internal error. Could not perform partial encrypt/decrypt.");
            }
            
            if(doFinal && notAMultipleLength != 0) {
                if(this.myMode == Cipher.DECRYPT_MODE ||
                        this.myMode == Cipher.UNWRAP_MODE) {
                    // Get the last block.
                    byte[] tmp = Util.subArray(buf, i*(this.myBlockSize-PKCS1Append), notAMultipleLength);
                    // Decrypt it.
                    blocks = this.decrypt(this.myPrivateCRTKeyInfo, this.myKey, tmp, true);
                    
                    if(blocks == null || blocks.length == 0)
                        throw new BadPaddingException("Could not decrypt.");
                    
                    if(blocks.length == 1 && blocks[0] == 1)
                        throw new BadPaddingException("Invalid block");
                    
                    // Add the decrypted block to the result.
                    result = Util.appendArray(result, result.length, blocks, 0, blocks.length);
                }
                else if(this.myMode == Cipher.ENCRYPT_MODE ||
                        this.myMode == Cipher.WRAP_MODE) {
                    // Now process the buffers byte array's last shortened block.
                    // Get the last block.
                    byte[] tmp = Util.subArray(buf, i*(this.myBlockSize-PKCS1Append), notAMultipleLength);
                    // Encrypt it.
                    blocks = this.encrypt(this.myRawPubKey, tmp, true);
                    
                    if(blocks == null || blocks.length == 0)
                        throw new BadPaddingException("Could not encrypt.");
                    
                    // Add the encrypted block to the result.
                    result = Util.appendArray(blocks, blocks.length, result, 0, result.length);
                }
                
                if(result == null || result.length == 0)
                    throw new RuntimeException("Internal error. Could not finalize encrypt/decrypt.");
            }
            
            if(result.length == 0)
                result = null;
            else if(this.myMode == Cipher.ENCRYPT_MODE ||
                    this.myMode == Cipher.WRAP_MODE)
                return Util.reverse(result);
        }
        
        return result;
    }
    
    /**
     * Always returns the key length as block size since
     * block size differs depending on padding scheme used.
     * 
     * @see javax.crypto.CipherSpi#engineGetBlockSize()
     */
    public int engineGetBlockSize() {
        return this.myBlockSize;
    }
    
    /**
     * Returns the length of the used key (the modulus) in bytes.
     */
    private int getBlockSize() throws InvalidKeyException {
        int result = 0;
        if(this.myKeyType == Cipher.PUBLIC_KEY) {
            result = this.getBlockSize(null, this.myRawPubKey, true);
        }
        else if(this.myKeyType == Cipher.PRIVATE_KEY) {
            result = this.getBlockSize(this.myPrivateCRTKeyInfo, this.myKey, false);
        }
        else
            throw new InvalidKeyException("Cannot determine block size. Invalid key. Must be a PRIVATE_KEY ot PUBLIC_KEY.");
        
        return result / 8;   // Bits to bytes.
    }
    
    /**
     * @see javax.crypto.CipherSpi#engineGetIV()
     */
    public byte[] engineGetIV() {
        return null;    // No IVs are known to be used by this algorithm.
    }
    
    /**
     * @see javax.crypto.CipherSpi#engineGetKeySize(java.security.Key)
     */
    public int engineGetKeySize(Key key) throws InvalidKeyException {
        int result = 0;
        try {
            if(key instanceof RSAPublicKey) {
                result = this.getKeyLength(this.myPrivateCRTKeyInfo, Util.getRawX509PublicKey(key.getEncoded()), true);
            }
            else if(key instanceof MSRSAPrivateKey) {
                result = this.getKeyLength(this.myPrivateCRTKeyInfo, key.getEncoded(), false);
            }
            else
                throw new InvalidKeyException("Invalid key. Must be of RSAPublicKey or MSRSAPrivateKey object type.");
        }
        catch(Exception e) {
            throw new InvalidKeyException(e.getMessage());
        }
        
        return result;
    }
    
    /**
     * @see javax.crypto.CipherSpi#engineGetOutputSize(int)
     */
    public int engineGetOutputSize(int inputLen) {
        int i;
        int bufLen = inputLen+myBuffer.length;
        
        int PKCS1Append = 0;
        if(this.myMode == Cipher.ENCRYPT_MODE ||
                this.myMode == Cipher.WRAP_MODE)
            PKCS1Append = 11;
        
        i = (bufLen/(this.myBlockSize-PKCS1Append))*this.myBlockSize;
        int j = bufLen%(this.myBlockSize-PKCS1Append);
        
        if(bufLen == 0)
            // There should be atleast one output block.
           return this.myBlockSize;
        else if(j > 0)
           return i+this.myBlockSize;
        
        return i;
    }
    
    /**
     * Returns the algorithm parameters given at initialization, if any.
     * 
     * @see javax.crypto.CipherSpi#engineGetParameters()
     */
    public AlgorithmParameters engineGetParameters() {
        return this.myAlgParams;
    }
    
    /**
     * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key, java.security.spec.AlgorithmParameterSpec, java.security.SecureRandom)
     */
    public void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
        if(key == null)
            throw new InvalidKeyException("Key is null.");
        
        if(mode != Cipher.DECRYPT_MODE &&
                mode != Cipher.ENCRYPT_MODE &&
                mode != Cipher.WRAP_MODE &&
                mode != Cipher.UNWRAP_MODE)
            throw new RuntimeException("Invalid operation mode.");
        
        this.myPrivateCRTKeyInfo = null;    // Wipe the previous key information.
        
        // This cipher will be used for decryption or unwrapping.
        if(mode == Cipher.DECRYPT_MODE ||
                mode == Cipher.UNWRAP_MODE) {
            if(key instanceof RSAPrivateKey) {
                // The decrypt method only works with RSAPrivateCrtKey key types, so we need to convert it.
                if(!( key instanceof MSRSAPrivateKey)) {    // This type of key is not possible to export (only those who are stored in MS's key store).
                    // Method only works on RSAPrivateCrtKey objects. This will not work with RSAPrivateKey objects.
                    if(!(key instanceof RSAPrivateCrtKey))
                        throw new InvalidKeyException("Invalid private key given. It must implement the RSAPrivateCrtKey interface.");
                    this.myPrivateCRTKeyInfo = Util.getRSAPrivateCRTKeyInfo((RSAPrivateCrtKey)key);
                }
                this.myKeyType = Cipher.PRIVATE_KEY;
            }
            else {// Throw an exception if the key is not a RSA private key when in DECRYPT mode.
                throw new InvalidKeyException("Invalid private key given. It must implement the RSAPrivateKey interface.");
            }
        }
        // Encrypt or wrap.
        else if(mode == Cipher.ENCRYPT_MODE ||
                mode == Cipher.WRAP_MODE) {
            if(key instanceof RSAPublicKey) {
                this.myKeyType = Cipher.PUBLIC_KEY;
                try {
                    this.myRawPubKey = Util.getRawX509PublicKey(key.getEncoded());
                } catch(Throwable e) {
                    throw new InvalidKeyException(e.getMessage());
                }
            }
            else
                throw new InvalidKeyException("You must use a RSA public key for encryption.");
        }
        else
            throw new InvalidKeyException("This provider implementation only supports private and public RSA keys.");
        
        this.myMode = mode;
        this.myKey = key.getEncoded();
        this.myBlockSize = this.getBlockSize();
        this.myBuffer = new byte[0];
        this.myAlgParams = null;
    }
    
    /**
     * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key, java.security.AlgorithmParameters, java.security.SecureRandom)
     */
    public void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
        if(key == null)
            throw new InvalidKeyException("Key is null.");
        
        if(mode != Cipher.DECRYPT_MODE &&
                mode != Cipher.ENCRYPT_MODE &&
                mode != Cipher.WRAP_MODE &&
                mode != Cipher.UNWRAP_MODE)
            throw new RuntimeException("Invalid operation mode.");
        
        this.myPrivateCRTKeyInfo = null;    // Wipe the previous key information.
        
        // This cipher will be used for decryption or unwrapping.
        if(mode == Cipher.DECRYPT_MODE ||
                mode == Cipher.UNWRAP_MODE) {
            if(key instanceof RSAPrivateKey) {
                // The decrypt method only works with RSAPrivateCrtKey key types, so we need to convert it.
                if(!( key instanceof MSRSAPrivateKey)) {    // This type of key is not possible to export (only those who are stored in MS's key store).
                    // Method only works on RSAPrivateCrtKey objects. This will not work with RSAPrivateKey objects.
                    if(!(key instanceof RSAPrivateCrtKey))
                        throw new InvalidKeyException("Invalid private key given. It must implement the RSAPrivateCrtKey interface.");
                    this.myPrivateCRTKeyInfo = Util.getRSAPrivateCRTKeyInfo((RSAPrivateCrtKey)key);
                }
                this.myKeyType = Cipher.PRIVATE_KEY;
            }
            else {// Throw an exception if the key is not a RSA private key when in DECRYPT mode.
                throw new InvalidKeyException("Invalid private key given. It must implement the RSAPrivateKey interface.");
            }
        }
        // Encrypt or wrap.
        else if(mode == Cipher.ENCRYPT_MODE ||
                mode == Cipher.WRAP_MODE) {
            if(key instanceof RSAPublicKey) {
                this.myKeyType = Cipher.PUBLIC_KEY;
                try {
                    this.myRawPubKey = Util.getRawX509PublicKey(key.getEncoded());
                } catch(Throwable e) {
                    throw new InvalidKeyException(e.getMessage());
                }
            }
            else
                throw new InvalidKeyException("You must use a RSA public key for encryption.");
        }
        else
            throw new InvalidKeyException("This provider implementation only supports private and public RSA keys from the Microsft key store.");
        
        this.myMode = mode;
        this.myKey = key.getEncoded();
        this.myBlockSize = this.getBlockSize();
        this.myBuffer = new byte[0];
        this.myAlgParams = params;
    }
    
    /**
     * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key, java.security.SecureRandom)
     */
    public void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
        if(key == null)
            throw new InvalidKeyException("Key is null.");
        
        if(mode != Cipher.DECRYPT_MODE &&
                mode != Cipher.ENCRYPT_MODE &&
                mode != Cipher.WRAP_MODE &&
                mode != Cipher.UNWRAP_MODE)
            throw new RuntimeException("Invalid operation mode.");
        
        this.myPrivateCRTKeyInfo = null;    // Wipe the previous key information.
        
        // This cipher will be used for decryption or unwrapping.
        if(mode == Cipher.DECRYPT_MODE ||
                mode == Cipher.UNWRAP_MODE) {
            if(key instanceof RSAPrivateKey) {
                // The decrypt method only works with RSAPrivateCrtKey key types, so we need to convert it.
                if(!( key instanceof MSRSAPrivateKey)) {    // This type of key is not possible to export (only those who are stored in MS's key store).
                    // Method only works on RSAPrivateCrtKey objects. This will not work with RSAPrivateKey objects.
                    if(!(key instanceof RSAPrivateCrtKey))
                        throw new InvalidKeyException("Invalid private key given. It must implement the RSAPrivateCrtKey interface.");
                    this.myPrivateCRTKeyInfo = Util.getRSAPrivateCRTKeyInfo((RSAPrivateCrtKey)key);
                }
                this.myKeyType = Cipher.PRIVATE_KEY;
            }
            else {// Throw an exception if the key is not a RSA private key when in DECRYPT mode.
                throw new InvalidKeyException("Invalid private key given. It must implement the RSAPrivateKey interface.");
            }
        }
        // Encrypt or wrap.
        else if(mode == Cipher.ENCRYPT_MODE ||
                mode == Cipher.WRAP_MODE) {
            if(key instanceof RSAPublicKey) {
                this.myKeyType = Cipher.PUBLIC_KEY;
                try {
                    this.myRawPubKey = Util.getRawX509PublicKey(key.getEncoded());
                } catch(Throwable e) {
                    throw new InvalidKeyException(e.getMessage());
                }
            }
            else
                throw new InvalidKeyException("You must use a RSA public key for encryption.");
        }
        else
            throw new InvalidKeyException("This provider implementation only supports private and public RSA keys from the Microsft key store.");
        
        this.myMode = mode;
        this.myKey = key.getEncoded();
        this.myBlockSize = this.getBlockSize();
        this.myBuffer = new byte[0];
        this.myAlgParams = null;
    }
    
    /**
     * We only support the ECB mode.
     * 
     * @see javax.crypto.CipherSpi#engineSetMode(java.lang.String)
     */
    public void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if(!mode.equalsIgnoreCase("ECB"))
            throw new NoSuchAlgorithmException("This RSA provider supports only ECB mode");
    }
    
    /**
     * Checks the requested padding name.
     * 
     * @see javax.crypto.CipherSpi#engineSetPadding(java.lang.String)
     */
    public void engineSetPadding(String padding) throws NoSuchPaddingException {
        if(!padding.equalsIgnoreCase("PKCS1") &&
                 !padding.equalsIgnoreCase("PKCS#1") &&
                 !padding.equalsIgnoreCase("PKCS1Padding") &&
                 !padding.equalsIgnoreCase("PKCS1Type2Padding"))
            throw new NoSuchPaddingException("Unsupported padding '" + padding + "'. This RSA provider supports only PKCS1Type2Padding.");
    }
    
    /**
     * Only works with a private key. Takes in wrapped keys stored in a byte array
     * and unwraps it to a java.security.Key object.
     * 
     * @see javax.crypto.CipherSpi#engineUnwrap(byte[], java.lang.String, int)
     */
    public Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
        if(wrappedKey == null || wrappedKey.length == 0)
            throw new InvalidKeyException("The wrapped key is null or zero length.");
        else if(this.myKeyType != Cipher.PRIVATE_KEY)
            throw new InvalidKeyException("You must initialize this cipher object with a private RSA key in order to be able to unwrap your wrapped key.");
        
        // We will unwrap this to a SecretKey object.
        Key key = null;
        
        byte[] result = null;
        if(wrappedKeyType == Cipher.SECRET_KEY) {
            result = this.decrypt(this.myPrivateCRTKeyInfo, this.myKey, Util.reverse(wrappedKey), true);
            
            if(result == null || result.length == 0 || (result.length == 1 && result[0] == 1))
                throw new InvalidKeyException("Could not unwrap the key. Invalid block.");
            
            try {
                key = new SecretKeySpec(result, wrappedKeyAlgorithm);
            }
            catch(Exception e) {
                e.printStackTrace();
                throw new InvalidKeyException("Could not unwrap the key. Invalid key specification. Make sure that your symmetric key type implements the key specification SecretKeySpec.");
            }
        }
        else
            throw new InvalidKeyException("This provider implementation only support unwrapping of secret (symmetric) keys.");
        
        return key;
    }
    
    /**
     * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int)
     */
    public byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {    
        byte[] result = null;
        
        try {
            result = decryptEncrypt(input, inputOffset, inputLen, false);
        }
        catch(BadPaddingException bpe) {
            throw new ProviderException(bpe.getMessage(), bpe);
        }
        
        return result;
    }
    
    /**
     * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int, byte[], int)
     */
    public int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
        int result = 0;
        
        try {
            result = decryptEncrypt(input, inputOffset, inputLen, output, outputOffset, false);
        } catch(BadPaddingException bpe) {
            throw new ProviderException(bpe.getMessage(), bpe);
        }
        
        return result;
    }
    
    /**
     * Only works when this cipher is initialized with a public key.
     * 
     * @see javax.crypto.CipherSpi#engineWrap(java.security.Key)
     */
    public byte[] engineWrap(Key key) throws InvalidKeyException {
        if(key instanceof MSRSAPrivateKey) {
            throw new InvalidKeyException("It is not possible to wrap a private key that is stored in the Microsoft's key store.");
        }
        else if(key == null)
            throw new InvalidKeyException("The key to be wrapped is null.");
        else if(this.myKeyType != Cipher.PUBLIC_KEY)
            throw new InvalidKeyException("You must initialize this cipher object with a public RSA key in order to be able to unwrap your wrapped key.");
        
        byte[] result = null;
        if(key instanceof SecretKey) {
            result = this.encrypt(this.myRawPubKey, key.getEncoded(), true);
            result = Util.reverse(result);  // Reverse the result due to Microsoft's implementation.
        }
        else
            throw new InvalidKeyException("This provider implementation only support wrapping of secret (symmetric) keys.");
        
        return result;
    }
}
