import se.jalmezo.jce.provider.ms.Environment;

/**
 * Prints the environment dump of the Nordwind JCE Provider.
 */
public class EnvironmentDump
{
    /**
     * @param args not used
     */
    public static void main(String[] args)
    {
        System.out.print(new Environment());
    }
}
