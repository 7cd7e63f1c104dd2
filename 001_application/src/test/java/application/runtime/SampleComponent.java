/*
 * Service component for tests whose start and stop add "start <name>" or "stop <name>" to one
 * shared static list, so a test can check which components ran and in what order.
 */
package application.runtime;

import java.util.ArrayList;
import java.util.List;

/** A service component bean that records its start and stop calls. */
public class SampleComponent implements ServiceComponent
{
    /**
     * Shared by every instance, and it grows until a test clears it.
     */
    public static List events = new ArrayList();

    private String name;
    private boolean autoStart;

    public void setName( String name )
    {
        this.name = name;
    }

    public void setAutoStart( boolean autoStart )
    {
        this.autoStart = autoStart;
    }

    public boolean isAutoStart()
    {
        return autoStart;
    }

    public void start()
    {
        events.add( "start " + name );
    }

    public void stop()
    {
        events.add( "stop " + name );
    }
}
