/*
 * Finds service components as subdirectories of the directory named by the system.component.path
 * property. It builds one Spring context per component from that component's XML file and keeps
 * each context keyed by its ServiceComponentConfig. loadServiceComponents must run first, because
 * the start, stop, lookup and unload methods all work on the map it fills. Each context is
 * created, and each component started or stopped, with the component's own class loader installed
 * as the thread context class loader and restored afterwards. Unloading closes a context and
 * removes it, so later lookups by that ID return null.
 */
package application.runtime;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class ServiceComponentLoader
{
    private static Log log = LogFactory.getLog( ServiceComponentLoader.class );

    /**
     * Keys are ServiceComponentConfig objects, which don't override equals or hashCode, so lookups
     * by component ID scan the keys linearly.
     */
    private Map componentContextMap = new HashMap();

    public boolean loadServiceComponents(ApplicationContext systemContext)
    {

        try
        {
        	//모든 Component 항목 얻어낸다.
        	Map configFileMap = retrieveComponentConfigFiles();
        	
        	
        	//모든 Component 항목에 대하여 ServiceComponentSet 을 담는다.
        	if ( configFileMap != null ){
	        	// A null map means no component was found; loading then still returns true.
	        	Iterator itComponentIDs = configFileMap.keySet().iterator();
	        	while( itComponentIDs.hasNext() ){
	        		File curComponentDir = (File)itComponentIDs.next();
	        		log.info(new StringBuffer("---- [").append(curComponentDir.getName()).append("] ServiceComponent is loading... ----").toString());
	        		
	     	        //Component Config Path, Lib Path를 얻어낸다.
	     	        File configPath = new File( curComponentDir, System.getProperty( "system.component.cfgdir.name" ) );
	     	        // Config and library subdirectory names come from the
	     	        // system.component.cfgdir.name and system.component.libdir.name properties,
	     	        // resolved under each component directory.
	     	        File libPath    = new File( curComponentDir, System.getProperty( "system.component.libdir.name" ) );
	     	        File configFile = new File(configFileMap.get( curComponentDir ).toString());
	     	       
	     	        // A fresh config object each pass; since keys compare by identity, calling
	     	        // this method again adds new entries rather than replacing old ones.
	     	        ServiceComponentConfig config = new ServiceComponentConfig();
	     		    config.setComponentID( curComponentDir.getName() );
	                config.setConfigPath(   configPath.getCanonicalPath() );
	                config.setLibraryPath(	libPath.getCanonicalPath() );
	          
	                // 대상컴포넌트에 대한 로그 기록   ComponentID,ComponentPath 
	                log.info(new StringBuffer("Config XML: ").append( configFile.getCanonicalPath()).append(" ]").toString());
				    log.info(new StringBuffer("ComponentID: ").append(config.getComponentID()).append(" ]").toString());
				    log.info(new StringBuffer("Config Files: ").append(config.getConfigPath()).append(" ]").toString());
				    log.info(new StringBuffer("Libraries: ").append(config.getLibraryPath()).append(" ]").toString());
				    
                    // Component 별 ClassLoader 생성후 Spring에서 이 ClassLoader를 사용하도록 한다. XML 설정값을 반영하기 위해
				    //ClassLoader 를 얻어낸다.
				    ClassLoader cl = config.getClassLoader();
				    
				    //기존 Classloader를 받아낸다....
				    ClassLoader oldCl= Thread.currentThread().getContextClassLoader();
				    
                    //Context 생성 동안 컴포넌트의 ClassLoader 를 Context ClassLoader 로 지정한다.
					if ( configFile != null && configFile.exists() && cl != null ){

						// Set only while the context is created, so classes named in the XML
						// resolve through the component's jars.
						Thread.currentThread().setContextClassLoader( cl );
						// The system context becomes the parent, so component beans can refer to
						// its beans; the file: prefix makes Spring read the canonical path from
						// the file system.
						try{
							// FileSystemXmlApplicationContext 를 생성한다. 설정 파일이 존재하는 경우 정상적으로 ApplicationContext를 생성한다.
							ConfigurableApplicationContext context = new FileSystemXmlApplicationContext( new String[] { new StringBuffer("file:").append(configFile.getCanonicalPath()).toString() }, systemContext );
							
							// Reached only when the config file exists and the loader is non-null;
							// otherwise the component is absent from every later call.
							componentContextMap.put( config, context );
						}finally{
							//Classloader 를 원상복귀 시킨다.
							Thread.currentThread().setContextClassLoader(oldCl);
						}
					}
				    log.info(new StringBuffer("---- [").append(curComponentDir.getName()).append("] ServiceComponent has loaded. ----").toString());
	        	}
        	}
        	return true;
        }
        catch ( Exception e )
        {
            // Any exception stops the remaining components; contexts already stored stay in the
            // map.
            log.error( e.getMessage(), e );
        }
        return false;
    }
    
    
    
    
    //Component 디렉토리와 XML 파일 구분을 위해 내부적으로 사용하는 Map 정보를 돌려준다. 
    //Map Key: Component Directory 
    //Map Value: XML File Path
    private Map retrieveComponentConfigFiles() throws IOException{
    	Map configFileMap = new HashMap();
        // Example: with system.component.cfg.name set to x.xml, a directory a under this root
        // holding x.xml becomes the entry a mapped to the canonical path of x.xml.
        String componentCfgPath = System.getProperty( "system.component.path" );
        File componentRootDir = new File( componentCfgPath );
        if ( componentRootDir.exists() && componentRootDir.isDirectory() ){
	        //ServiceComponent 디렉토리 리스트를 구축한다.(Service Component Name)
	        File [] componentDirs = componentRootDir.listFiles();
	        for ( int curIndex=0;curIndex < componentDirs.length ; curIndex ++ )
	        {
	            File curComponentDir = componentDirs[curIndex];
	            if ( curComponentDir.isDirectory())
	            {
	            	//Component 디렉토리별로 설정 파일을 개별적으로 찾는다.
	            	File [] configFiles = curComponentDir.listFiles(new FilenameFilter()
	                {
	                    public boolean accept(File dir,String name)
	                    {
	                        // The name must match exactly and case-sensitively, and the property
	                        // is read again for each entry.
	                        return name.equals(System.getProperty( "system.component.cfg.name" ));
	                    }
	                });
	            	for ( int curCfgFileIndex=0;curCfgFileIndex < configFiles.length; curCfgFileIndex++ ){
	            		File curFile = configFiles[curCfgFileIndex];
	            		if ( curFile.isFile() )
	            			configFileMap.put( curComponentDir, curFile.getCanonicalPath());
	            	}
	            }
	        }
        }
        // Returns null rather than an empty map when nothing qualified.
        if ( configFileMap.size()> 0 )
        	return configFileMap;
        return null;
    }
    public Set getComponentContextSet(){
    	// A copy, so callers can't alter the internal map through it.
    	Set contextSet = new HashSet( componentContextMap.values());
    	return contextSet;
    }
    public ConfigurableApplicationContext getComponentContext( String componentID )
    {
        Iterator itConfigs = componentContextMap.keySet().iterator();
        while ( itConfigs.hasNext() )
        {
            ServiceComponentConfig config =  ( ServiceComponentConfig ) itConfigs.next();
            // The first config whose ID equals the argument wins; an unknown ID gives null.
            if ( ( config.getComponentID().equals(componentID)) )
            {
                ConfigurableApplicationContext context = ( ConfigurableApplicationContext )componentContextMap.get( config );
                return context;
            }
        }
        return null;
    }
    public Map getServiceComponent(String componentID){
        ConfigurableApplicationContext context = getComponentContext( componentID );
        if ( context != null )
        {
            // Only beans assignable to ServiceComponent are returned, keyed by bean name.
            Map serviceComponentMap = context.getBeansOfType( ServiceComponent.class );
            return serviceComponentMap;
        }
        return null;
    }
    public Set getServiceComponentConfigSet(){
    	// This is the live key set of the internal map, so unloads show through it.
    	return componentContextMap.keySet();
    }
    
    public ServiceComponentConfig getServiceComponentConfig( String componentID )
    {
        Iterator itConfigs = componentContextMap.keySet().iterator();
        while ( itConfigs.hasNext() )
        {
            ServiceComponentConfig config =  ( ServiceComponentConfig ) itConfigs.next();
            if ( ( config.getComponentID().equals(componentID)) )
            {
                
                return config;
            }
        }
        return null;
    }
    
    public Map getServiceComponentMap()
    {
        Map resultMap = new HashMap();
        Iterator itContexts = componentContextMap.values().iterator();
        while ( itContexts.hasNext() )
        {
            ConfigurableApplicationContext context = ( ConfigurableApplicationContext )itContexts.next();
            // Bean maps are merged by bean name, so equal names in two components leave only one
            // entry, chosen by HashMap iteration order.
            Map serviceComponentMap = context.getBeansOfType( ServiceComponent.class );
            //결과셋에 추가해준다.
            resultMap.putAll( serviceComponentMap );
        }
        return resultMap;
    }
    
    //하나의 ServiceComponent를 언로딩한다.
    public boolean unloadServiceComponent( String componentID ){
        ServiceComponentConfig key = this.getServiceComponentConfig( componentID );
        // An unknown ID gives a null key, get returns null, and the method reports false.
        ConfigurableApplicationContext context = ( ConfigurableApplicationContext )componentContextMap.get( key );
        
        if ( context != null )
        {
        	//Context 를 닫고 목록에서 제거하여 더 이상 얻을 수 없도록 한다.
        	context.close();
        	componentContextMap.remove( key );
            return true;
        }
        return false;
    }
    
    //모든 ServiceComponent를 언로딩 한다.
    public boolean unloadServiceComponents(){
    	// Keys are copied to an array first because each unload removes an entry, which would
    	// break an iterator over the live key set.
    	Object [] keys = componentContextMap.keySet().toArray();
    	for ( int index=0;index<keys.length;index ++ ){
    		
    		ServiceComponentConfig config= (ServiceComponentConfig)keys[index];
    		// Stops at the first component that cannot be unloaded.
    		if ( unloadServiceComponent(config.getComponentID()) == false )
    			return false;
    	}
    	return true;
    }
    
    
    public boolean shutdownComponents(){
    	try{
    		Set componentConfigSet = getServiceComponentConfigSet();
			Iterator itConfigs=componentConfigSet.iterator();
			while( itConfigs.hasNext()){
				ServiceComponentConfig config = (ServiceComponentConfig)itConfigs.next();
				ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
				// Calling getClassLoader can build the loader now if it was still null.
				Thread.currentThread().setContextClassLoader(config.getClassLoader());
				try{
					//컴퓨넌트내의 서비스들을 중지한다.
					Map componentMap = getServiceComponent(config.getComponentID());
					Iterator itComponents = componentMap.values().iterator();
					while( itComponents.hasNext()){
						ServiceComponent component = (ServiceComponent)itComponents.next();
						component.stop();
					}
				}finally{
					Thread.currentThread().setContextClassLoader(oldCl);
				}
			}
			
    	}catch(ServiceComponentException e){
    		// Only ServiceComponentException is caught; it ends the loop, so later components are
    		// not stopped.
    		log.error(e.getMessage(),e);
    		return false;
    	}
    	return true;
    }
    
    public boolean startComponents(boolean onlyAutoStartComponent ){
    	try{
    		Set componentConfigSet = getServiceComponentConfigSet();
			Iterator itConfigs=componentConfigSet.iterator();
			while( itConfigs.hasNext()){
				ServiceComponentConfig config = (ServiceComponentConfig)itConfigs.next();
				//컴퓨넌트의 Context ClassLoader 를 변경해준다.
				ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
				Thread.currentThread().setContextClassLoader(config.getClassLoader());
				try{
					//컴퓨넌트내의 서비스들을 시작한다.
					Map componentMap = getServiceComponent(config.getComponentID());
					Iterator itComponents = componentMap.values().iterator();
					while( itComponents.hasNext()){
						ServiceComponent component = (ServiceComponent)itComponents.next();
						// With false every component is started; with true only those reporting
						// isAutoStart.
						if ( onlyAutoStartComponent == false ){
							component.start();
						}else{
							if ( component.isAutoStart() == true ){
								component.start();
							}
						}
					}
				}finally{
					Thread.currentThread().setContextClassLoader(oldCl);
				}
			}
			
    	}catch(ServiceComponentException e){
    		// As with stopping, the first ServiceComponentException leaves later components
    		// unstarted and yields false.
    		log.error(e.getMessage(),e);
    		return false;
    	}
    	return true;
    }
}
