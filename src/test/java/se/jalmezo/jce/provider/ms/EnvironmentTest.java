/*
 * Checks the text that Environment gives from toString: it must start and end with marker lines,
 * report that starting the provider failed with the ProviderException for a non-windows platform,
 * give the running Java version, and list the providers of Security.getProviders() in order,
 * numbered from 1.
 */
package se.jalmezo.jce.provider.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.Provider;
import java.security.Security;

import org.junit.Test;

/**
 * Tests the environment dump.
 */
public class EnvironmentTest
{
    /**
     * The dump shows the provider refused on this platform, the Java
     * version and the registered providers numbered from 1.
     */
    @Test
    public void dumpShowsRefusalAndProviders()
    {
        String dump = new Environment().toString();
        // split drops trailing empty strings, so the last element is the end marker even if the
        // dump ends with a newline.
        String[] lines = dump.split("\n");

        assertEquals("***** Start of environment dump *****", lines[0]);
        assertEquals("***** End of environment dump *****",
            lines[lines.length-1]);
        assertTrue(dump.contains("Oops, could not initiate the Nordwind JCE"
            +" Provider. Fatal error:\njava.security.ProviderException: The"
            +" Nordwind JCE Provider can only be executed on a windows"
            +" operating system."));
        assertTrue(dump.contains("\nJava version: "
            +System.getProperty("java.version")+"\n"));

        StringBuilder providers = new StringBuilder(
            "\nRegistered security providers:");
        Provider[] p = Security.getProviders();
        for(int i = 0; i < p.length; i++)
            providers.append("\n"+(i+1)+". "+p[i].getName()+", version "
                +p[i].getVersion());
        // The list must be followed directly by a blank line and the end marker, so a missing or
        // extra trailing provider fails.
        assertTrue(dump.contains(providers+"\n\n***** End"));
    }
}
