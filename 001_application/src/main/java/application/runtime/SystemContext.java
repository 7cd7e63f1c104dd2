/*
 * Holds the process-wide Spring contexts as static state: a system context built from one XML
 * file, a component loader fed from that context, and a user context built from every XML file in
 * configured directories, with the system context as its parent. The open methods must run in that
 * order, because both the components and the user context need the system context; close() tears
 * them down in reverse. Every method that creates, refreshes, starts, stops or closes state
 * synchronizes on one lock. Lookups read the fields directly and prefer the user context over the
 * system context.
 */
package application.runtime;

import application.startup.FileFinder;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class SystemContext
{
    /**
     * Parent context; null until openSystemContext succeeds, and null again after
     * closeSystemContext. Both the component loader and the user context depend on it.
     */
    private static ConfigurableApplicationContext systemContext = null;
    /**
     * Child context whose bean files come from system.user.beans.path; null until openUserContext
     * succeeds.
     */
    private static ConfigurableApplicationContext userContext = null;
    /**
     * Null means no components are loaded; openComponentContext builds a new loader only while
     * this is null.
     */
    private static ServiceComponentLoader componentLoader = null;
    /**
     * Single monitor guarding the open, refresh, close, start and shutdown steps. Java monitors
     * are reentrant, so refreshComponentContext can call the other synchronized methods while it
     * holds the lock.
     */
    private static Object lockObject = new Object();
    
    private static Log log = LogFactory.getLog(SystemContext.class);

    /**
     * Package-private accessor that returns the field as is, so callers see null before the
     * context is opened.
     */
    static ApplicationContext getSystemContext()
    {
        return systemContext;
    }
    
    protected static boolean openSystemContext()
    {
        synchronized( lockObject )
        {
            try
            {
                // A second call while the context is open skips everything and falls through to
                // return false. So false means "not opened by this call" as well as "failed".
                if( systemContext == null )
                {
                    log.debug( System.getProperty("system.context.cfg.xml") );
                    // If the property is unset, startsWith below throws; the catch logs it and the
                    // method returns false.
                    String configFile = System.getProperty("system.context.cfg.xml");
                    if( configFile.startsWith("/") )
                    {
                        configFile = new StringBuffer("file://").append(configFile).toString();
                    }
                    systemContext = new FileSystemXmlApplicationContext(configFile);
                        
                    return ( systemContext != null );
                }
            }
            catch(Exception e)
            {
                log.error(e.getMessage(),e);
            }
        }
        
        return false;
    }
    
    protected static boolean openComponentContext()
    {
        synchronized( lockObject )
        {
            try
            {
                // Without a system context nothing is loaded, but the method still reports true.
                // An already present loader is also kept and reported as true.
                if( systemContext != null )
                {
                    if( componentLoader == null )
                    {
                        componentLoader = new ServiceComponentLoader();
                        // On a failed load, the partly loaded components are unloaded and the
                        // field is reset to null, so a later call starts again from a fresh
                        // loader.
                        if( componentLoader.loadServiceComponents(systemContext) == false )
                        {
                            componentLoader.unloadServiceComponents();
                            componentLoader = null;
                            return false;
                        }
                    }
                }
                
                return true;
            }
            catch(Exception e)
            {
                log.error(e.getMessage(),e);
            }
        }
        
        return false;
    }
    
    protected static boolean openUserContext()
    {
        synchronized( lockObject )
        {
            // Returns false if the system context is missing or a user context is already open.
            if( systemContext != null && userContext == null )
            {
                List beanConfigFiles = new ArrayList();
                String[] fileNames;
    
                // Spring Bean 설정 파일이 저장된 디렉토리 목록을 가져옴.
                log.debug( System.getProperty("system.user.beans.path") );
                String workDirs = System.getProperty("system.user.beans.path");
                // splitFilePath keeps only paths that exist, each once in canonical form and in
                // the order given; e.g. "beans;beans;missing" yields one entry.
                List directories = FileFinder.splitFilePath(workDirs, ";");
    
                // 디렉토리마다 Spring Bean 정의파일을 getFileNames()에서 얻어와서 List 객체에 모은다.
                for( Iterator iDirectory = directories.iterator(); iDirectory.hasNext(); )
                {
                    File directory = (File) iDirectory.next();
                    // Only the directory's direct entries are matched, by whole name against
                    // .*\.xml, so files in subdirectories are not loaded.
                    fileNames = FileFinder.getFileNames(directory,".*\\.xml");
    
                    // null이면 리스트에 넣지 않는다.
                    if( fileNames != null )
                    {
                        for( int curIndex = 0; curIndex < fileNames.length; curIndex++ )
                        {
                            // The file: prefix makes Spring read each absolute path from the file
                            // system, e.g. /app/beans/a.xml becomes file:/app/beans/a.xml.
                            beanConfigFiles.add( new StringBuffer("file:").append(fileNames[curIndex]).toString() );
                        }
                    }
                }
    
                // List 객체에 모인 데이터가 1개 이상이면...
                if( beanConfigFiles.size() > 0 )
                {
                    // Object로 선언된 일반 컬렉션을 String 배열로 변환.
                    fileNames = (String[]) beanConfigFiles.toArray(new String[0]);
                    
                    // java.lang.String[] 타입의 Spring Bean 설정 파일 목록이 얻어지면
                    // 설정 파일들 로드하여 ApplicationContext 초기화.
                    if( fileNames != null )
                    {
                        // The system context is passed as parent, so beans in the user files can
                        // refer to system beans, and lookups on the user context fall back to the
                        // parent when a name is missing.
                        userContext = new FileSystemXmlApplicationContext(fileNames,systemContext);
                        return ( userContext != null );
                    }
                    
                    return false;
                }
                else
                {
                    // If no directory holds an XML file, userContext stays null, so getContext and
                    // getBean keep answering from the system context.
                    return false;
                }
            }
        }
        
        return false;
    }
    
    public static void refreshComponentContext()
    {
        synchronized( lockObject )
        {
            // shutdownComponents keeps the loader, so openComponentContext finds it non-null and
            // does not reload. The net effect is a stop and restart of the same components, with
            // only the auto-start ones started again.
            shutdownComponents();
            openComponentContext();
            startComponents(true);
            log.info( "ComponentContext were refreshed." );
        }
    }

    public static void refreshUserContext()
    {
        synchronized( lockObject )
        {
            if( userContext != null )
            {
                // Refresh reloads this context's bean definitions in place; the field keeps
                // pointing at the same object.
                userContext.refresh();
                log.info( "UserContext were refreshed." );
            }
        }
    }

    public static void refreshSystemContext()
    {
        synchronized( lockObject )
        {
            if( systemContext != null )
            {
                systemContext.refresh();
                log.info( "SystemContext were refreshed." );
            }
        }
    }

    /**
     * 자원을 정리합니다.
     */
    public static void close()
    {
        // Child first, then components, then the parent system context, the reverse of the open
        // order. Each step takes the lock on its own, so another thread may run between them.
        closeUserContext();
        closeComponentContext();
        closeSystemContext();
    }
    
    public static void closeComponentContext( String componentID )
    {
        synchronized( lockObject )
        {
            if( componentLoader != null )
            {
                // Unloads one component by ID and keeps the loader, unlike the no-argument
                // overload, which drops it.
                componentLoader.unloadServiceComponent( componentID );
            }
        }
    }
    
    /**
     * 사용중인 자원을 클로징합니다.
     */
    public static void closeComponentContext()
    {
        synchronized( lockObject )
        {
            if( componentLoader != null )
            {
                componentLoader.unloadServiceComponents();
                // Resetting to null lets a later openComponentContext build a fresh loader.
                componentLoader = null;
            }
        }
    }
    
    /**
     * 사용중인 자원을 클로징합니다.
     */
    public static void closeSystemContext()
    {
        synchronized( lockObject )
        {
            if( systemContext != null )
            {
                systemContext.close();
                // After this, the open methods for components and the user context do nothing
                // until openSystemContext runs again.
                systemContext = null;
                
                log.info( "SystemContext was closed." );
            }
        }
    }
    
    /**
     * 사용중인 자원을 클로징합니다.
     */
    public static void closeUserContext()
    {
        synchronized( lockObject )
        {
            if( userContext != null )
            {
                userContext.close();
                userContext = null;
                
                log.info( "UserContext was closed." );
            }
        }
    }
    
    /**
     * The user context is preferred because, as a child of the system context, it can serve beans
     * from both.
     */
    public static ApplicationContext getContext()
    {
        // 사용자 컨텍스트 객체와 시스템 컨텍스트 객체중 1개를 리턴
        // 2개가 모두 null인 경우는 null을 리턴
        if( userContext != null )
        {
            return userContext;
        }
        else if( systemContext != null )
        {
            return systemContext;
        }
        
        return null;
    }
    
    public static Object getBean(String beanName)
    {
        // 사용자 컨텍스트 객체와 시스템 컨텍스트 객체중 1개에서 찾음
        // 2개가 모두 null인 경우는 null을 리턴
        if( userContext != null )
        {
            // getBean on the user context also searches its parent, so system beans stay reachable
            // through this branch.
            return userContext.getBean(beanName);
        }
        else if( systemContext != null )
        {
            return systemContext.getBean(beanName);
        }
        
        return null;
    }
    
    public static Object getBean(String beanName, Class requiredType)
    {
        // 사용자 컨텍스트 객체와 시스템 컨텍스트 객체중 1개에서 찾음
        // 2개가 모두 null인 경우는 null을 리턴
        if( userContext != null )
        {
            // In Spring, a bean that exists but is not assignable to requiredType makes this call
            // throw rather than return null.
            return userContext.getBean(beanName, requiredType);
        }
        else if( systemContext != null )
        {
            return systemContext.getBean(beanName, requiredType);
        }
        
        return null;
    }
    
    public static boolean shutdownComponents()
    {
        synchronized( lockObject )
        {
            try
            {
                // No loader counts as success, so shutting down before components are opened
                // returns true. An exception from the loader is logged and reported as false.
                if( componentLoader != null )
                {
                    return componentLoader.shutdownComponents();
                }
                
                return true;
            }
            catch(Exception e)
            {
                log.error(e.getMessage(),e);
            }
        }
        
        return false;
    }
    
    public static boolean startComponents( boolean onlyAutoStartComponent )
    {
        synchronized( lockObject )
        {
            try
            {
                if( componentLoader != null )
                {
                    // The flag is passed straight to the loader; refreshComponentContext passes
                    // true.
                    return componentLoader.startComponents( onlyAutoStartComponent );
                }
                
                return true;
            }
            catch(Exception e)
            {
                log.error(e.getMessage(),e);
            }
        }
        
        return false;
    }
}
