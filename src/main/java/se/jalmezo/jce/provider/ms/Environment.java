/*
 * Builds a plain-text report with the provider and native library versions, Java and OS system
 * properties, and the registered security providers, all returned from toString. The provider is
 * constructed first. Any Throwable from that construction or from the native version call is
 * caught and its stack trace goes into the report, so the remaining sections are still written.
 */
package se.jalmezo.jce.provider.ms;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.security.Provider;
import java.security.Security;

/**
 * A class that creates an environment dump.
 */
public final class Environment
{
    /**
     * Implemented in the native library; if that library is not linked, the call throws and
     * toString records the error.
     */
    private native String getDLLVersion();

    /**
     * Display loaded providers and java version information
     */
    public String toString()
    {
        String result = "***** Start of environment dump *****\n";
        MSProvider provider = null;

        try {
            // Initialising the provider
            provider = new MSProvider();

            // Version info
            result = result+"\nNordwind JCE Provider version: "
            +provider.getVersion();
            result = result+"\nNordwind JCE Provider DLL version: "
            +getDLLVersion();
        } catch (Throwable t) {
            result = result+"\nOops, could not initiate the Nordwind JCE"
            + " Provider. Fatal error:\n";
            
            // The stack trace is printed into an in-memory buffer through an auto-flushing writer,
            // then appended as text.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            t.printStackTrace(new PrintWriter(baos, true));
            result = result+baos.toString();
        }

        // An unset property makes getProperty return null, which string concatenation prints as
        // "null".
        result = result+"\n\nJava version: "
        +System.getProperty("java.version");
        result = result+"\nJava vendor: "
        +System.getProperty("java.vendor");
        result = result+"\nJava class path: "
        +System.getProperty("java.class.path");
        result = result+"\nJava library path: "
        +System.getProperty("java.library.path");
        result = result+"\nJVM version: "
        +System.getProperty("java.vm.version");
        result = result+"\nJVM vendor: "
        +System.getProperty("java.vm.vendor");
        result = result+"\nOS name: "
        +System.getProperty("os.name");
        result = result+"\nOS architecture: "
        +System.getProperty("os.arch");
        result = result+"\nOS version: "
        +System.getProperty("os.version");

        result = result+"\n\nRegistered security providers:";
        Provider[] p = Security.getProviders();
        // Entries are numbered from 1, so index 0 prints as "1." followed by its name and version.
        for (int i = 0; i < p.length; i++) {
            result = result+"\n"+(i+1)+".";
            result = result+" "+p[i].getName();
            result = result+", version "+p[i].getVersion();
        }

        result = result+"\n\n***** End of environment dump *****\n";

        return result;
    }
}
