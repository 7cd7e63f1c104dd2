package application.runtime;

/**
 * Base class of the commands: opens the system, component and user contexts before onStart and
 * closes them at shutdown.
 */
public abstract class StandardApplication extends Application
{
    protected boolean onInitilaize()
    {
        return BasisRuntime.openContext( true, true, true );
    }

    /**
     * Also runs when initialization failed; closing what was never opened does nothing.
     */
    protected void onShutdown()
    {
        BasisRuntime.closeContext();
    }

    protected void onFinalize()
    {
    }
}
