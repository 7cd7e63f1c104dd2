/*
 * Opens the runtime contexts in a fixed order (system, then components, then user) through static
 * calls on SystemContext, and closes them again by stopping components before closing. Only a
 * failed system context makes openContext return false; the later stages just log a warning.
 */
package application.runtime;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BasisRuntime
{
	private static Log log = LogFactory.getLog( BasisRuntime.class );
	
    public static boolean openContext(boolean openSystem, boolean openComponent, boolean openUser )
    {
        if ( openSystem == true )
        {
        	//리소스 설정을 읽어들인다.
        	log.info("SystemContext is initializing...");
        	// Returning here means the component and user stages are never attempted.
        	if ( SystemContext.openSystemContext() == false ) 
        	{
        		log.error("SystemContext was not initialized.");
        		return false;
        	}
        	log.info("SystemContext was initilaized.");
        
        }
        
        if ( openComponent == true )
        {
        	log.info("ComponentContext is initializing...");
        	if ( SystemContext.openComponentContext() == true )
        	{
        		log.info("ComponentContext was initilaized.");
        		// Components are started only when their context opened; true asks for the
        		// auto-start ones only.
        		SystemContext.startComponents(true);
        	}
        	else{
        		log.warn("ComponentContext was not initialized.");
        	}
        }
        
        if ( openUser == true )
        {
        	log.info("UserContext is initializing...");
        	if ( SystemContext.openUserContext() == true )
        	{
        		log.info("UserContext was initilaized.");
        	}
        	else{
        		log.warn("UserContext was not initialized.");
        	}
        }
        return true;
    }
    
    
    public static void closeContext(){
        SystemContext.shutdownComponents();
        SystemContext.close();
    }
    /**
     * Garbage collection of any instance closes the SystemContext state too, even though
     * openContext and closeContext are static.
     */
    protected void finalize() throws Throwable{
    	closeContext();
    	super.finalize();
    }
}
