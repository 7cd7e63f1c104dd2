/*
 * Describes one service component by ID, configuration path and library path, and lazily supplies
 * a class loader built from the jar files in the library directory.
 */
package application.runtime;

import application.startup.EnvironmentConfigurator;
import application.startup.FileFinder;

import java.io.File;
import java.util.List;

public class ServiceComponentConfig
{
    private String componentID;
    private String libraryPath;
    private String configPath;
    private ClassLoader classLoader;
    /**
     * Triggers initialize on first use; when no loader could be built it returns null, and every
     * later call scans again.
     */
    public ClassLoader getClassLoader()
    {
	    if ( classLoader == null )
		    initialize();
        return classLoader;
    }
    public void setClassLoader(ClassLoader classLoader)
    {
        this.classLoader = classLoader;
    }
    
    public String getConfigPath()
    {
        return configPath;
    }
    public String getLibraryPath()
    {
        return libraryPath;
    }
    public void setConfigPath(String configPath)
    {
        this.configPath = configPath;
    }
    
    public void setLibraryPath(String libraryPath)
    {
        this.libraryPath = libraryPath;
    }
    public String getComponentID()
    {
        return componentID;
    }
    
    public void setComponentID(String componentID)
    {
        this.componentID = componentID;
    }
    
    public void initialize()
    {
    	// A loader set through setClassLoader or built earlier is kept, so a successful scan
    	// happens at most once.
    	if ( this.classLoader != null ) return;
    	    	
        File libraryDir = new File( libraryPath );
        if ( ( libraryDir.exists() == true ) && ( libraryDir.isDirectory() == true ) )
        {
            // Only names ending in .jar match; a null list leaves the loader null.
            List classpathList = FileFinder.getFiles( libraryDir, ".*\\.jar" );
            if (classpathList!=null){
                ClassLoader cl = EnvironmentConfigurator.createClassLoader( classpathList );
                this.classLoader = cl;
            }
        }
    }
}
