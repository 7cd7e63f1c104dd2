package application.runtime;

/**
 * A bean of a service component context. ServiceComponentLoader starts it when the application
 * starts (only if it is auto start) and stops it when the application shuts down.
 */
public interface ServiceComponent
{
    public void start() throws ServiceComponentException;

    public void stop() throws ServiceComponentException;

    public boolean isAutoStart();
}
