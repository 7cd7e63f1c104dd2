/*
 * Prepares a Java process for a configured application. It checks the Java home, loads the system
 * properties, echoes them unless silent mode is on, creates the work directories, and can build a
 * class loader from the configured library and class paths and install it as the thread's context
 * class loader. The start and shutdown helpers then load the class named by application.main.class
 * through that context class loader and call its configured methods by reflection. startMainClass
 * must run before shutdownMainClass, because the instance it creates is kept in a static field and
 * reused for the shutdown call.
 */
package application.startup;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Silences the raw-collection warnings from the untyped lists used throughout.
 */
@SuppressWarnings("unchecked")
/**
 * Directory 관리, Java Process의 Classpath를 컨트롤 하는 클래스입니다.
 */
public class EnvironmentConfigurator
{
    /**
     * Set in initialize from system.silent.mode; while false, progress and settings are printed to
     * standard output. It stays false until initialize has read it.
     */
    private static boolean silentMode;
    /**
     * Instance created by invokeMethod for non-static calls. shutdownMainClass calls its method on
     * this object, so it is null until a start method has been invoked non-statically.
     */
    private static Object mainClassInstance;

    public EnvironmentConfigurator()
    {
    
    }

    /**
     * 시스템 프로퍼티 파일 위치를 지정한 뒤 초기화 작업을 수행함.<br>
     * [성공]=true, [실패]=false 반환
     * @param systemPropsFile 시스템프로퍼티 파일 위치
     * @param blLoadClass true이면 ClassLoader를 만들어 ContextClassLoader로 설정
     * @return [성공]=true, [실패]=false
     */
    public static boolean initialize( String systemPropsFile, boolean blLoadClass )
    {
        // The path is stored as a system property before the shared initialization runs, so it
        // replaces any value given on the command line.
        System.setProperty("system.properties.xml", systemPropsFile);
        return initialize(blLoadClass);
    }

    /**
     * Classpath를 시스템프로퍼티 이름 기준으로 선언함.<br>
     * 본 메소드는 초기화 작업, Class Loader Component 로딩함.<br>
     * [성공]=true, [실패]=false 반환
     * @param blLoadClass true이면 ClassLoader를 만들어 ContextClassLoader로 설정
     * @return [성공]=true, [실패]=false
     */
    public static boolean initialize( boolean blLoadClass )
    {
        Properties props;
        ClassLoader cl;
        List propsList;
        Iterator itKeys;
        Object key;
        boolean prepareWorkDirResult;
        
        try
        {
        	/*java_home이 null일 경우 중단*/
        	if(SystemProps.getJavaHome() == null){ 
        		System.out.println("[JAVA_HOME] or [system.java.home] is not found.");
        		return false;
        	}
        	            
            // 시스템 프로퍼티를 로딩한다
            props = SystemProps.loadSystemProperties();
            // A null result aborts initialization; the steps below rely on the loaded values.
            if( props == null ){
            	return false;
            }
            
            // Any value other than "true", in any case, keeps output on; this includes an unset
            // property.
            silentMode = "true".equalsIgnoreCase(System.getProperty("system.silent.mode"));
            
            // 응용 프로그램의 이름 및 설명을 화면으로 출력한다.
            if( silentMode==false && 
            	System.getProperties().containsKey("application.description")==true ){
            	System.out.println( System.getProperty("application.description") );
                System.out.println( System.getProperty("application.name") + " is starting..." );
            }
            
            // JAVA_HOME과 응용 프로그램 홈 경로를 출력한다.
            if( silentMode==false ){
            	System.out.println( new StringBuffer("[JAVA_HOME] system.java.home=")
            			.append(System.getProperty("system.java.home")).toString() );
            	System.out.println( new StringBuffer("[APPLICATION_HOME] application.home=")
            			.append(System.getProperty("application.home")).toString() );
            }

            // 설정된 정보를 화면으로 출력한다.
            // 로딩된 Properties 객체의 각 key-value가 "="으로 연결되어 출력된다.
            if( silentMode==false ){
                // Keys are sorted so the printed listing has a stable order, e.g. application.home
                // before system.java.home.
                propsList = new ArrayList(props.keySet());
                Collections.sort(propsList);
                itKeys = propsList.iterator();
                
                while(itKeys.hasNext())
                {
                    key = itKeys.next();
                    System.out.println( new StringBuffer("[EnvironmentConfigurator] ")
                                            .append(key.toString())
                                            .append("=").append(props.get(key).toString()).toString() );
                }
            }

            if( silentMode==false )
                System.out.println( "[EnvironmentConfigurator]Checking working directories..." );
            
            // A failure here only prints a warning; initialization continues and may still return
            // true.
            prepareWorkDirResult = prepareWorkDirectory();
            
            if( silentMode==false && prepareWorkDirResult==true )
                System.out.println( "[EnvironmentConfigurator]The working directories was prepared." );
            if( prepareWorkDirResult==false )
                System.out.println( "Warning - The working directories was not prepared!" );
            
            // 클래스 로더 초기화
            if( silentMode==false )
                System.out.println( "[EnvironmentConfigurator]Creating the ClassLoader ..." );
            
            // When false, the current context class loader stays in place and startMainClass loads
            // the main class through it.
            if( blLoadClass==true )
            {
                cl = getClassLoader();
                if( cl == null ){
                    System.out.println( "Error - The ClassLoader initializing failed." );
                    return false;
                }
            
                // Installing the loader on the current thread lets startMainClass and
                // shutdownMainClass, which read the context class loader, see classes from the
                // configured paths.
                Thread.currentThread().setContextClassLoader(cl);
            }
            
            if( silentMode==false )
                System.out.println( "[EnvironmentConfigurator]The ClassLoader was created and set to ContextClassLoader." );

            return true;
        }
        catch( Exception e ){
            // Any exception in the steps above is printed and turned into false.
            e.printStackTrace();
        }
        
        return false;
    }
    
    /**
     * 설정된 작업디렉토리 정보로 디렉토리 생성함.<br>
     * [성공]=true, [실패]=false 반환
     * @return [성공]=true, [실패]=false
     */
    public static boolean prepareWorkDirectory()
    {
        // The compound assignment &= evaluates every call, so all six directories are attempted
        // even after one fails. The result is true only if all succeed, and an unset property
        // counts as a failure.
        boolean result = createDirectory(System.getProperty("system.work.path"));
        result &= createDirectory(System.getProperty("system.work.log.path"));
                 
        result &= createDirectory(System.getProperty("system.user.classes.path"));
        result &= createDirectory(System.getProperty("system.user.lib.path"));
        result &= createDirectory(System.getProperty("system.user.beans.path"));
        result &= createDirectory(System.getProperty("system.user.properties.path"));
        
        return result;
    }
    
    /**
     * 특정 경로의 디렉토리가 있으면 true 그렇지 않으면 새로만듬.
     * @param path 디렉토리 경로, null이면 false
     * @return [성공]=true, [실패]=false
     */
    protected static boolean createDirectory(String path)
    {
        // mkdirs also creates missing parents; e.g. work/log under a missing work directory
        // creates both.
        if( path != null )
        {
            File directory = new File(path);
            if( !directory.exists() )
                return directory.mkdirs();
            else
                return true;
        }
        return false;
    }

    /**
     * 시작 메소드를 수행한다.
     * @param args 시작 메소드에 전달할 인자
     */
    public static Object startMainClass(String[] args)
    {
        // Relies on initialize having set the context class loader when classes come from the
        // configured paths.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        String mainClass = System.getProperty("application.main.class");
        String methodName = System.getProperty("application.start.class.method");
        // Passing false treats the method as an instance method, so invokeMethod creates and keeps
        // an instance for the later shutdown call.
        return invokeMethod(cl,mainClass,methodName,args,false);
    }

    /**
     * 종료 메소드를 수행한다.
     */
    public static Object shutdownMainClass()
    {
        String mainClassName = System.getProperty("application.main.class");
        String methodName = System.getProperty("application.shutdown.class.method");

        try
        {
            if( silentMode==false )
                System.out.println( new StringBuffer("[EnvironmentConfigurator]Invoking [").append(mainClassName).append(".").append(methodName).append("]").toString() );
            
            // The class is loaded through the context class loader, the same one startMainClass
            // used, so it resolves to the same class.
            Class mainClass = Thread.currentThread().getContextClassLoader().loadClass(mainClassName);
            Class[] paramTypes = new Class[0];
            // The shutdown method must be public and take no arguments.
            Method main = mainClass.getMethod(methodName,paramTypes);
            Object[] args = new Object[0];
            // If no start call created an instance, an instance method is invoked on null, which
            // throws; the exception is printed and null is returned. A static shutdown method
            // ignores the instance.
            return main.invoke(mainClassInstance, args);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return null;
    }

    /**
     * String[] 인자를 받는 Method를 실행함.
     * bStaticMedhod가 false이면 인스턴스를 만들어 보관하고 그 인스턴스로 호출함.
     */
    protected static Object invokeMethod(ClassLoader cl, String mainClassName, String methodName, String[] params, boolean bStaticMedhod)
    {
        // Any null argument skips the call and returns null without printing.
        if( cl != null && mainClassName != null && methodName != null )
        {
            Object result = null;
    
            try
            {
                if( silentMode==false )
                    System.out.println( new StringBuffer("[EnvironmentConfigurator]Invoking [").append(mainClassName).append(".").append(methodName).append("]").toString() );
                
                Class mainClass = cl.loadClass(mainClassName);
                // The method must be public and take exactly one String[].
                Class[] paramTypes = {String[].class};
                Method main = mainClass.getMethod(methodName,paramTypes);
                // The whole array is wrapped as one argument, so invoke passes it as the single
                // String[] parameter instead of spreading its elements.
                Object[] args = {params};
                    
                if( bStaticMedhod==false ){
                	// newInstance needs an accessible no-argument constructor; the new instance
                	// replaces any earlier one.
                	mainClassInstance = mainClass.newInstance();
                	result = main.invoke(mainClassInstance, args);
                }else{
                	// A null target is valid only for static methods.
                	result = main.invoke(null, args);
                }
                return result;
            }
            catch(Exception e)
            {
                // Reflection errors and exceptions thrown by the invoked method end up here. The
                // caller sees null, the same as a void method's result.
                e.printStackTrace();
            }
        }
        
        return null;
    }
    
    /**
     * @param classpathList 클래스패스 File 목록
     * @return URLClassLoader cl Class Loader
     */
    public static ClassLoader createClassLoader(List classpathList)
    {
        // The parent is the first non-null of the context, this class's and the system class
        // loader. Under standard parent-first delegation, classes already visible there are found
        // before the new URLs.
        ClassLoader parent = Thread.currentThread().getContextClassLoader();
        if(parent == null)parent = EnvironmentConfigurator.class.getClassLoader();
        if(parent == null)parent = ClassLoader.getSystemClassLoader();

        List url_list = new ArrayList(classpathList.size());   
        Iterator itr_classpath = classpathList.iterator();
        
        try
        {
            while(itr_classpath.hasNext())
            {  
                File currentFile = (File) itr_classpath.next();
                // For an existing directory, toURL ends the URL with a slash, which URLClassLoader
                // treats as a class directory rather than an archive.
                url_list.add(currentFile.toURL());  
            }
        }
        catch(MalformedURLException e)
        {
            e.printStackTrace();
            // One bad entry discards the whole list and returns null, which initialize reports as
            // a failed class loader.
            return null;
        }
        
        // The URL order follows the list, so earlier entries are searched first.
        URL[] urls = (URL[]) url_list.toArray(new URL[0]);       
        ClassLoader cl = URLClassLoader.newInstance( urls, parent );
        
        return cl;
    }
    
    /**
     * @param classpathList 클래스패스 File 목록 (결과가 추가됨)
     * @param filepath File.pathSeparator로 구분된 경로 문자열
     */
    private static void createClasspathList(List classpathList, String filepath)
    {
        // Entries are split on File.pathSeparator, ";" on Windows and ":" on Unix, not on the
        // fixed ";" used for the bean directories.
        StringTokenizer token = new StringTokenizer( filepath,File.pathSeparator);
        
        try
        {
            while(token.hasMoreTokens())
            {
                File file = new File( token.nextToken() );
                File classpath_file = null;

                // Missing paths are skipped without a message.
                if( !file.exists() )
                {
                    continue;
                }
            
                // The canonical form lets contains() catch the same file reached by different
                // paths, e.g. lib/../lib/a.jar and lib/a.jar.
                classpath_file = file.getCanonicalFile();
            
                if( classpath_file.isDirectory() )
                {
                    // 디렉토리이면 현재 디렉토리를 classpath에 포함한다.
                    if( classpathList.contains(classpath_file)==false )
                    {
                        classpathList.add(classpath_file);
                    }
                    
                    // 디렉토리이면 하위 디렉토리를 포함한 ZIP, JAR 파일들을 classpath에 포함한다.
                    File[] files = classpath_file.listFiles();
                    File child_classpath_file;
                    for( int fileCount = 0; files != null && fileCount < files.length; fileCount++ )
                    {
                        child_classpath_file = files[fileCount].getCanonicalFile();
                        // The recursive call adds the subdirectory itself and then its contents.
                        // For lib holding a.jar and ext/b.zip, the list gets lib, then a.jar and
                        // ext followed by ext/b.zip, in listing order.
                        if( child_classpath_file.isDirectory() )
                        {
                            // 하위 디렉토리 recursive 하게 읽어 classpath를 만들어냄.
                            createClasspathList(classpathList,child_classpath_file.getAbsolutePath());
                        }
                        else if( (child_classpath_file.getName().matches(".*\\.jar")==true || child_classpath_file.getName().matches(".*\\.zip")==true) )
                        {
                            // 파일이면 디렉토리에 있는 ZIP, JAR 파일을 목록에 추가한다.
                            if( classpathList.contains(child_classpath_file)==false )
                            {
                                classpathList.add(child_classpath_file);
                            }
                        }
                    }
                }
                else if( file.isFile() == true && (file.getName().matches(".*\\.jar")==true || file.getName().matches(".*\\.zip")==true) )
                {
                    // 경로가 ZIP, JAR 파일이면 목록에 추가한다.
                    if( classpathList.contains(classpath_file)==false )
                    {
                        classpathList.add(classpath_file);
                    }
                }
            }
        }
        catch(Exception e)
        {
            // An exception stops processing the remaining tokens but keeps the entries already
            // added.
            e.printStackTrace();
        }
    }
    
    public static ClassLoader getClassLoader()
    {
        try
        {
            // Filled in this order, so system libraries come before user libraries and class
            // directories in the search order.
            List classpath_list = new ArrayList();
            
            // Each property is read only if set, because tokenizing a null path would throw.
            if( System.getProperties().containsKey("system.lib.path")==true ){
            	createClasspathList(classpath_list, System.getProperty("system.lib.path"));
            }
            
            if( System.getProperties().containsKey("system.user.lib.path")==true ){
            	createClasspathList(classpath_list, System.getProperty("system.user.lib.path"));
            }
            
            if( System.getProperties().containsKey("system.classes.path")==true ){
            	createClasspathList(classpath_list, System.getProperty("system.classes.path"));
            }
            
            // An empty list still gives a loader, which then only delegates to its parent.
            ClassLoader cl = createClassLoader( classpath_list );
            return cl;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
