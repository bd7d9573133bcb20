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
 * one DER certificate.
 */
#include <jni.h>
#include <dirent.h>
#include <limits.h>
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
        jbyteArray bytes = (*env)->NewByteArray(env, data ? length : 0);

        if(data != NULL)
            (*env)->SetByteArrayRegion(env, bytes, 0, length, (jbyte *)data);
        (*env)->SetObjectArrayElement(env, result, i, bytes);
        (*env)->DeleteLocalRef(env, bytes);
        free(data);
        free(names[i]);
    }
    free(names);
    return result;
}
