package se.jalmezo.jce.provider.ms;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import sun.security.pkcs.PKCS7;

/**
 * A class that checks the signature of this jar file
 * and loads the jni library.
 */
final class Loader
{
    /**
     * Passed to System.loadLibrary, which maps it to the platform file name. extractAndLoadLib
     * also uses this name plus ".dll" for the jar resource and for the written file, so all three
     * must agree.
     */
    private static final String libName = "MSKeyStoreJNI";

    /**
     * A private constructor to prevent creation of objects of this type.
     */
    private Loader()
    {
    }

    /**
     * Load the library
     *
     * @throws Throwable if the provider couldn't be created.
     */
    static void init()
    throws Throwable
    {
        // Check windows platform
        checkPlatform();

        // Check if this JAR file is signed
        checkCertificate();

        // Load the library
        try {
            // Any failure here, including UnsatisfiedLinkError, falls back to extracting the
            // bundled DLL. Only a failure in that fallback reaches the caller.
            System.loadLibrary(libName);
        } catch (Throwable t) {
            // Could not load library, so extract the MSKeyStoreJNI.dll
            // bundled in this jar file and try again...
            extractAndLoadLib();
        }
    }

    /**
     * Check platform and throw exception if not windows.
     *
     * @throws Exception when platform is not windows
     */
    private static void checkPlatform()
    throws Exception
    {
        // Windows is detected only from the path separator being a backslash, not from os.name.
        if(!File.separator.equals("\\"))
            throw new Exception("The Nordwind JCE Provider can only be executed"
                +" on a windows operating system.");
    }

    /**
     * Check if this jar file is signed
     *
     * @throws CertificateException if this is not signed with the expected
     * certificate.
     */
    private static void checkCertificate()
    throws Exception
    {
        // An instance is created only to reach its Class. The leading slash resolves the resource
        // from the classpath root rather than from this package.
        InputStream is = new Loader().getClass()
        .getResourceAsStream("/META-INF/JALMEZO.DSA");
        if(is == null)
            throw new CertificateException("Invalid JAR file. It is not signed"
                +" by Nordwind Software Ltd.");

        byte[] pkcs7 = new byte[is.available()];
        int length = is.available();
        for(int i = 0; i < length; i++)
            pkcs7[i] = (byte)is.read();
        PKCS7 p7 = new PKCS7(pkcs7);
        X509Certificate[] certs = p7.getCertificates();

        // The signature block must hold exactly two certificates. The second one must match both
        // the fixed subject name and the fixed serial number below. Every mismatch is reported
        // with the same message.
        if(certs.length != 2)
            throw new CertificateException("Invalid JAR file. It is not signed"
                +" by Nordwind Software Ltd.");
        if(!certs[1].getSubjectDN().getName().equals("CN=Jalmezo Trust"
            +" Technology, OU=Java Software Code Signing, O=Sun Microsystems"
            +" Inc") || !(new BigInteger("296")).equals(certs[1]
            .getSerialNumber()))
            throw new CertificateException("Invalid JAR file. It is not signed"
                +" by Nordwind Software Ltd.");
    }

    /**
     * Extract DLL from JAR and load it.
     *
     * @throws Throwable if the library cannot be extracted and loaded
     */
    private static void extractAndLoadLib()
    throws Throwable
    {
        // Extract MSKeyStoreJNI.dll from the jar file.
        InputStream is = Loader.class.getResourceAsStream("/"+libName+".dll");
        byte[] dll = new byte[is.available()];
        int length = is.available();
        for(int i = 0; i < length; i++)
            dll[i] = (byte)is.read();
        is.close();
        String sys_root = null;
        BufferedReader in = null;

        // Get the windows system root from the command prompt. An unset
        // variable is echoed back unexpanded, so that value is rejected too.
        
        // Try NT/2000/XP method
        String cmd = "cmd /c echo %SystemRoot%";
        // The second command is tried only if starting the first one throws. A process that starts
        // but prints nothing makes readLine return null, which the check below rejects.
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            in = new BufferedReader(new InputStreamReader(
                new BufferedInputStream(process.getInputStream())));
        } catch (Exception e) {
            // Try Windows95/98/ME method
            cmd = "command.com /c echo %windir%";
            try {
                Process process = Runtime.getRuntime().exec(cmd);
                in = new BufferedReader(new InputStreamReader(
                    new BufferedInputStream(process.getInputStream())));
            } catch (Exception f) {
            }
        }
        // Get environment variable from command prompt
        if (in != null) {
            sys_root = in.readLine();
            in.close();
        }

        // The null case covers two situations: neither command could be started, or the command
        // produced no output line. Nothing is written or loaded past this point.
        if (sys_root == null || sys_root.equals("")
            || sys_root.equals("%SystemRoot%") || sys_root.equals("%windir%"))
            throw new Exception("Could not find correct system root for windows."
                + " Neither SYSTEMROOT or WINDIR environment variables could"
                + " give any useful information.\nHint: you can manually extract"
                + " the file "+libName+".dll from the JAR file and copy it to"
                + " an arbitrary directory defined in your PATH environment"
                + " variable.");

        // Replace all backslashes with forward slashes in windows' system root
        // Example: C:\WINDOWS becomes C:/WINDOWS before the file name is appended.
        sys_root = sys_root.replace('\\', '/');

        // Write dll data to the system root directory
        FileOutputStream fos = new FileOutputStream(sys_root+"/" +
            libName+".dll");
        fos.write(dll);
        fos.close();

        // Try to load library again 
        System.loadLibrary(libName);
    }
}
