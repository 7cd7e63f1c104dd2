/*
 * Test command whose onStart parses its arguments through the system context's commandLineHelper
 * bean and stores the results in static fields, so tests can read them after Start returns;
 * onShutdown also records that it ran before the contexts close.
 */
package application.runtime;

import org.apache.commons.cli.CommandLine;

/** The main class that the tests' properties files name. */
public class SampleCommand extends StandardApplication
{
    /**
     * Static so the results outlive the command object that Start creates.
     */
    public static String name;
    public static String[] positional;
    public static Object userBean;
    public static boolean shutdownCalled;

    protected int onStart( String[] args )
    {
        CommandLineHandler optHandler = (CommandLineHandler)SystemContext.getBean( "commandLineHelper" );
        CommandLine cmd = optHandler.getCommandLineObject( args );
        // A null CommandLine means the arguments did not parse, so help is printed and exit status
        // 1 is returned.
        if( cmd == null )
        {
            optHandler.printHelp();
            return 1;
        }
        name = cmd.getOptionValue( "name" );
        positional = cmd.getArgs();
        if( SystemContext.getContext().containsBean( "greeting" ) )
            userBean = SystemContext.getBean( "greeting" );
        return 0;
    }

    protected void onShutdown()
    {
        shutdownCalled = true;
        super.onShutdown();
    }
}
