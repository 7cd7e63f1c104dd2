/*
 * Checked exception that ServiceComponent's start and stop declare; it carries only a message.
 */
package application.runtime;

public class ServiceComponentException extends Exception
{
    public ServiceComponentException( String message )
    {
        super( message );
    }
}
