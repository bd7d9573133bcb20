/*
 * A stand-in for MSKeyStoreJNI.dll, the native library of the Nordwind JCE
 * Provider over the Microsoft CryptoAPI, built for Linux as
 * libMSKeyStoreJNI.so, since neither Windows nor that DLL can be had here.
 * It exports the JNI functions of the native methods that the Java classes
 * declare, and nothing else.
 *
 * The Windows system certificate stores stand as folders: the environment
 * variable MSKEYSTORE_DIR names a folder that holds one folder per store name
 * (MY, CA, ROOT, ADDRESSBOOK), and each *.cer file in a store's folder holds
 * one DER certificate. In MY, the private key of a certificate, if it has
 * one, is the PKCS#8 DER file of the same base name with the extension .key.
 *
 * The RSA work (PKCS#1 v1.5) is handed to OpenSSL's libcrypto. Numbers go to
 * and from Java least significant byte first, as the CryptoAPI gives them.
 */
#include <jni.h>
#include <dirent.h>
#include <limits.h>
#include <openssl/core_names.h>
#include <openssl/evp.h>
#include <openssl/param_build.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/*
 * Keeps the *.cer files of a store folder.
 */
static int isCertificateFile(const struct dirent *entry)
{
    size_t length = strlen(entry->d_name);

    return length > 4 && strcmp(entry->d_name+length-4, ".cer") == 0;
}

/*
 * Orders file names byte by byte, whatever the locale.
 */
static int byName(const struct dirent **a, const struct dirent **b)
{
    return strcmp((*a)->d_name, (*b)->d_name);
}

/*
 * Lists the *.cer files of the folder of a store, in file-name order, and
 * writes the folder's path to dir. Returns the number of files, or -1 when
 * MSKEYSTORE_DIR is unset or the folder is missing.
 */
static int listStore(const char *store, char *dir, struct dirent ***names)
{
    const char *root = getenv("MSKEYSTORE_DIR");

    if(root == NULL)
        return -1;
    snprintf(dir, PATH_MAX, "%s/%s", root, store);
    return scandir(dir, names, isCertificateFile, byName);
}

/*
 * Reads the whole file dir/name. Returns a buffer to free and sets length,
 * or returns NULL.
 */
static unsigned char *readFile(const char *dir, const char *name, long *length)
{
    char path[PATH_MAX];
    unsigned char *data = NULL;
    FILE *file;

    snprintf(path, sizeof path, "%s/%s", dir, name);
    file = fopen(path, "rb");
    if(file == NULL)
        return NULL;
    if(fseek(file, 0, SEEK_END) == 0 && (*length = ftell(file)) >= 0
        && fseek(file, 0, SEEK_SET) == 0)
    {
        data = malloc(*length+1);
        if(data != NULL && fread(data, 1, *length, file) != (size_t)*length)
        {
            free(data);
            data = NULL;
        }
    }
    fclose(file);
    return data;
}

/*
 * Copies a Java byte array into a new buffer to free, or returns NULL.
 */
static unsigned char *getBytes(JNIEnv *env, jbyteArray array, jsize *length)
{
    unsigned char *bytes;

    if(array == NULL)
        return NULL;
    *length = (*env)->GetArrayLength(env, array);
    bytes = malloc(*length+1);
    if(bytes != NULL)
        (*env)->GetByteArrayRegion(env, array, 0, *length, (jbyte *)bytes);
    return bytes;
}

/*
 * Makes a Java byte array of the given bytes.
 */
static jbyteArray toJava(JNIEnv *env, const unsigned char *bytes, jsize length)
{
    jbyteArray array = (*env)->NewByteArray(env, length);

    (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *)bytes);
    return array;
}

/*
 * Reverses the byte order of a number, in place.
 */
static void reverse(unsigned char *bytes, size_t length)
{
    size_t i;

    for(i = 0; i < length/2; i++)
    {
        unsigned char b = bytes[i];
        bytes[i] = bytes[length-1-i];
        bytes[length-1-i] = b;
    }
}

/*
 * Reads a PKCS#1 RSAPublicKey DER.
 */
static EVP_PKEY *publicKey(JNIEnv *env, jbyteArray keyBlob)
{
    jsize length = 0;
    unsigned char *der = getBytes(env, keyBlob, &length);
    const unsigned char *p = der;
    EVP_PKEY *key = der ? d2i_PublicKey(EVP_PKEY_RSA, NULL, &p, length) : NULL;

    free(der);
    return key;
}

/*
 * Builds a private key from its eight CRT values, in the order of the getters
 * of RSAPrivateCrtKey, each as BigInteger.toByteArray gives it.
 */
static EVP_PKEY *crtKey(JNIEnv *env, jobjectArray info)
{
    static const char *names[8] = {OSSL_PKEY_PARAM_RSA_N,
        OSSL_PKEY_PARAM_RSA_E, OSSL_PKEY_PARAM_RSA_D,
        OSSL_PKEY_PARAM_RSA_FACTOR1, OSSL_PKEY_PARAM_RSA_FACTOR2,
        OSSL_PKEY_PARAM_RSA_EXPONENT1, OSSL_PKEY_PARAM_RSA_EXPONENT2,
        OSSL_PKEY_PARAM_RSA_COEFFICIENT1};
    BIGNUM *values[8] = {NULL};
    OSSL_PARAM_BLD *build = OSSL_PARAM_BLD_new();
    OSSL_PARAM *params = NULL;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_name(NULL, "RSA", NULL);
    EVP_PKEY *key = NULL;
    int ok = build != NULL && ctx != NULL
        && (*env)->GetArrayLength(env, info) == 8;
    int i;

    for(i = 0; ok && i < 8; i++)
    {
        jsize length = 0;
        jobject value = (*env)->GetObjectArrayElement(env, info, i);
        unsigned char *bytes = getBytes(env, value, &length);

        values[i] = bytes ? BN_bin2bn(bytes, length, NULL) : NULL;
        ok = values[i] != NULL
            && OSSL_PARAM_BLD_push_BN(build, names[i], values[i]);
        free(bytes);
        (*env)->DeleteLocalRef(env, value);
    }
    if(ok && (params = OSSL_PARAM_BLD_to_param(build)) != NULL
        && EVP_PKEY_fromdata_init(ctx) > 0)
        EVP_PKEY_fromdata(ctx, &key, EVP_PKEY_KEYPAIR, params);
    for(i = 0; i < 8; i++)
        BN_free(values[i]);
    OSSL_PARAM_free(params);
    OSSL_PARAM_BLD_free(build);
    EVP_PKEY_CTX_free(ctx);
    return key;
}

/*
 * Reads the PKCS#8 DER key file beside the certificate file dir/name.
 */
static EVP_PKEY *readKey(const char *dir, char *name)
{
    long length = 0;
    unsigned char *der;
    const unsigned char *p;
    PKCS8_PRIV_KEY_INFO *info = NULL;
    EVP_PKEY *key = NULL;

    strcpy(name+strlen(name)-4, ".key");
    der = readFile(dir, name, &length);
    p = der;
    if(der != NULL)
        info = d2i_PKCS8_PRIV_KEY_INFO(NULL, &p, length);
    if(info != NULL)
        key = EVP_PKCS82PKEY(info);
    PKCS8_PRIV_KEY_INFO_free(info);
    free(der);
    return key;
}

/*
 * Finds the private key that the MY store holds for the DER certificate,
 * or returns NULL.
 */
static EVP_PKEY *storeKey(JNIEnv *env, jbyteArray certificate)
{
    char dir[PATH_MAX];
    struct dirent **names;
    EVP_PKEY *key = NULL;
    jsize length = 0;
    unsigned char *wanted = getBytes(env, certificate, &length);
    int count = wanted ? listStore("MY", dir, &names) : -1;
    int i;

    for(i = 0; i < count; i++)
    {
        long fileLength = 0;
        unsigned char *data = key ? NULL
            : readFile(dir, names[i]->d_name, &fileLength);

        if(data != NULL && fileLength == length
            && memcmp(data, wanted, length) == 0)
            key = readKey(dir, names[i]->d_name);
        free(data);
        free(names[i]);
    }
    if(count >= 0)
        free(names);
    free(wanted);
    return key;
}

/*
 * The private key: from the CRT values when they are given, else the one
 * of the MY store for the certificate.
 */
static EVP_PKEY *privateKey(JNIEnv *env, jobjectArray info, jbyteArray key)
{
    return info != NULL ? crtKey(env, info) : storeKey(env, key);
}

/*
 * The modulus length in bits of the public or private key, or an
 * InvalidKeyException when the key can't be read or found.
 */
static jint keyBits(JNIEnv *env, jobjectArray info, jbyteArray keyBytes,
    jboolean isPublicKey)
{
    EVP_PKEY *key = isPublicKey ? publicKey(env, keyBytes)
        : privateKey(env, info, keyBytes);
    jint bits = 0;

    if(key == NULL)
        (*env)->ThrowNew(env,
            (*env)->FindClass(env, "java/security/InvalidKeyException"),
            "The RSA key can't be read or found.");
    else
        bits = EVP_PKEY_get_bits(key);
    EVP_PKEY_free(key);
    return bits;
}

/*
 * Runs one PKCS#1 v1.5 block through the key, and frees the key. Numbers
 * stand least significant byte first on the Java side. Returns NULL when no
 * key can be used or an encryption fails, and the one byte {1} when a block
 * to decrypt has wrong padding.
 */
static jbyteArray runBlock(JNIEnv *env, EVP_PKEY *key, jbyteArray data,
    int decrypting)
{
    static const unsigned char invalid[1] = {1};
    unsigned int implicitRejection = 0;
    OSSL_PARAM params[2] = {
        OSSL_PARAM_construct_uint("implicit-rejection", &implicitRejection),
        OSSL_PARAM_END};
    EVP_PKEY_CTX *ctx = key ? EVP_PKEY_CTX_new(key, NULL) : NULL;
    size_t length = key ? EVP_PKEY_get_size(key) : 0;
    unsigned char *output = malloc(length+1);
    jsize inputLength = 0;
    unsigned char *input = getBytes(env, data, &inputLength);
    jbyteArray result = NULL;
    int ready = ctx != NULL && output != NULL && input != NULL;

    if(ready && decrypting)
    {
        reverse(input, inputLength);
        /* Newer OpenSSL versions give a random plaintext for a wrong block
           unless implicit rejection is off; older ones ignore the setting. */
        if(EVP_PKEY_decrypt_init(ctx) > 0
            && EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0
            && EVP_PKEY_CTX_set_params(ctx, params) > 0
            && EVP_PKEY_decrypt(ctx, output, &length, input, inputLength) > 0)
            result = toJava(env, output, length);
        else
            result = toJava(env, invalid, 1);
    }
    else if(ready && EVP_PKEY_encrypt_init(ctx) > 0
        && EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0
        && EVP_PKEY_encrypt(ctx, output, &length, input, inputLength) > 0)
    {
        reverse(output, length);
        result = toJava(env, output, length);
    }
    free(input);
    free(output);
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(key);
    return result;
}

/*
 * MSCipherRSAJNI.encrypt: one PKCS#1 v1.5 type 2 block of the modulus
 * length, least significant byte first, or NULL.
 */
JNIEXPORT jbyteArray JNICALL Java_se_jalmezo_jce_provider_ms_MSCipherRSAJNI_encrypt(
    JNIEnv *env, jobject self, jbyteArray keyBlob, jbyteArray data,
    jboolean keepBuffer)
{
    return runBlock(env, publicKey(env, keyBlob), data, 0);
}

/*
 * MSCipherRSAJNI.decrypt: the plaintext of one block, given least
 * significant byte first; the one byte {1} when its padding is wrong; NULL
 * when no key can be used.
 */
JNIEXPORT jbyteArray JNICALL Java_se_jalmezo_jce_provider_ms_MSCipherRSAJNI_decrypt(
    JNIEnv *env, jobject self, jobjectArray privateKeyInfo, jbyteArray keyBytes,
    jbyteArray data, jboolean keepBuffer)
{
    return runBlock(env, privateKey(env, privateKeyInfo, keyBytes), data, 1);
}

/*
 * MSCipherRSAJNI.getKeyLength: the modulus length in bits.
 */
JNIEXPORT jint JNICALL Java_se_jalmezo_jce_provider_ms_MSCipherRSAJNI_getKeyLength(
    JNIEnv *env, jobject self, jobjectArray privateKeyInfo, jbyteArray key,
    jboolean isPublicKey)
{
    return keyBits(env, privateKeyInfo, key, isPublicKey);
}

/*
 * MSCipherRSAJNI.getBlockSize: the modulus length in bits.
 */
JNIEXPORT jint JNICALL Java_se_jalmezo_jce_provider_ms_MSCipherRSAJNI_getBlockSize(
    JNIEnv *env, jobject self, jobjectArray privateKeyInfo, jbyteArray key,
    jboolean isPublicKey)
{
    return keyBits(env, privateKeyInfo, key, isPublicKey);
}

/*
 * Environment.getDLLVersion: the version of this library.
 */
JNIEXPORT jstring JNICALL Java_se_jalmezo_jce_provider_ms_Environment_getDLLVersion(
    JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "1.0 (Linux stand-in)");
}

/*
 * MSCertStoreJNI.getAllCertificates: the bytes of each certificate file of
 * the store, in file-name order, or NULL when the store has no folder. A file
 * that can't be read gives an empty array.
 */
JNIEXPORT jobjectArray JNICALL Java_se_jalmezo_jce_provider_ms_MSCertStoreJNI_getAllCertificates(
    JNIEnv *env, jobject self, jstring storeType)
{
    char dir[PATH_MAX];
    struct dirent **names;
    jobjectArray result;
    const char *store = (*env)->GetStringUTFChars(env, storeType, NULL);
    int count = listStore(store, dir, &names);
    int i;

    (*env)->ReleaseStringUTFChars(env, storeType, store);
    if(count < 0)
        return NULL;
    result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "[B"),
        NULL);
    for(i = 0; i < count; i++)
    {
        long length = 0;
        unsigned char *data = readFile(dir, names[i]->d_name, &length);
        jbyteArray bytes = toJava(env, data, data ? length : 0);

        (*env)->SetObjectArrayElement(env, result, i, bytes);
        (*env)->DeleteLocalRef(env, bytes);
        free(data);
        free(names[i]);
    }
    free(names);
    return result;
}
