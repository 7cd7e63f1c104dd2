package application.runtime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The commandLineHelper bean of a command's system context. Its options are the
 * CommandLineOption beans set in the Spring XML, and usage is the first line of the help text.
 */
public class CommandLineHandler
{
    private static Log log = LogFactory.getLog( CommandLineHandler.class );

    private List options = new ArrayList();
    private String usage;

    public void setOptions( List options )
    {
        this.options = options;
    }

    public void setUsage( String usage )
    {
        this.usage = usage;
    }

    protected Options createOptions()
    {
        Options result = new Options();
        for( Iterator itOption = options.iterator(); itOption.hasNext(); )
        {
            result.addOption( ( (CommandLineOption)itOption.next() ).createOption() );
        }
        return result;
    }

    /**
     * Parses the arguments; positional arguments stay in getArgs(). Returns null when they do not
     * parse (unknown option, missing value or missing required option).
     */
    public CommandLine getCommandLineObject( String[] args )
    {
        try
        {
            return new DefaultParser().parse( createOptions(), args );
        }
        catch( ParseException e )
        {
            log.debug( e.getMessage() );
            return null;
        }
    }

    public void printHelp()
    {
        new HelpFormatter().printHelp( usage, createOptions() );
    }
}
