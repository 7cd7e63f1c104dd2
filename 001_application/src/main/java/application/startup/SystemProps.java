/*
 * Sets up the JVM-wide System properties for the program's paths, encodings and startup methods,
 * then layers XML property files over them. loadSystemProperties first writes built-in defaults,
 * then reads the default properties XML, then the file named by the system.properties.xml
 * property, then each XML file in the user properties directory. Each value is expanded by compile
 * against the properties already set, then stored both in System and in the returned Properties,
 * so a later file wins on the same key. loadPropsFromXml parses the Java properties XML format
 * with Xerces and normalizes classpath separators through changeClassPathProp. getHome and
 * getJavaHome resolve the application and Java home directories and canonicalize them into System
 * properties.
 */
package application.startup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Every member is static, and all shared state lives in System properties and in the mutable
 * DEFAULT_SYSTEM_PROPERTIES_XML.
 */
public class SystemProps {
	/**
	 * Used as a property key, not a file name: the value of this property is the path of the
	 * second properties file loadSystemProperties reads.
	 */
	public final static String PROPS_SYSTEM_PROPERTIES_XML    = "system.properties.xml";
	public final static String DEFAULT_SYSTEM_PROPERTIES_XML2 = "etc/default.system.properties.xml";
	/**
	 * Not final, because applyDefaultSystemProperties prefixes it with application.home when that
	 * property is set. For example, home "/opt/app" gives
	 * "/opt/app/etc/default.system.properties.xml". The final constant above keeps the relative
	 * form.
	 */
	public static String       DEFAULT_SYSTEM_PROPERTIES_XML  = "etc/default.system.properties.xml";
	public final static String PROPS_APPLICATION_NAME         = "application.name";
	public final static String PROPS_APPLICATION_DESC         = "application.description";
	public final static String PROPS_APPLICATION_MAIN_CLASS   = "application.main.class";
	public final static String PROPS_APPLICATION_HOME         = "application.home";
	
	public final static String PROPS_APPLICATION_START_CLASS_METHOD    = "application.start.class.method";
	public final static String PROPS_APPLICATION_SHUTDOWN_CLASS_METHOD = "application.shutdown.class.method";
	
	public final static String DEFAULT_APPLICATION_START_CLASS_METHOD    = "main";
	public final static String DEFAULT_APPLICATION_SHUTDOWN_CLASS_METHOD = "shutdown";
	
	public final static String DEFAULT_APPLICATION_HOME = ".";
	
	public static String PROPS_ENV_JAVA_HOME        = "JAVA_HOME";
	public static String PROPS_ENV_APPLICATION_HOME = "APPLICATION_HOME";
	public static String DEFAULT_ENV_APPLICATION_HOME = DEFAULT_APPLICATION_HOME;
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//  System Properties
	//
	//  1. Set PROPS Names
	public  final static String PROPS_SYS_ETC_PATH = "system.etc.path";
	public  final static String PROPS_SYS_SERVER_MODE = "system.server.mode";
	public  final static String PROPS_SYS_SILENT_MODE = "system.silent.mode";
	public  final static String PROPS_SYS_CONTEXT_CONFIG_XML = "system.context.cfg.xml";
	
	public  final static String PROPS_SYS_INTERNAL_ENCODING = "system.internal.encoding";
	public  final static String PROPS_SYS_OS_ENCODING       = "system.os.encoding";
	
	public  final static String PROPS_SYS_JAVA_HOME = "system.java.home";
	/**
	 * DEFAULT_ENV_APPLICATION_HOME is ".", so this and the other derived defaults are fixed at
	 * class load as "./etc", "./work/log" and so on. They are relative to the working directory
	 * and do not follow application.home.
	 */
	public  final static String DEFAULT_SYS_ETC_PATH = new StringBuffer(DEFAULT_ENV_APPLICATION_HOME).append("/etc").toString();
	public  final static String DEFAULT_SYS_SILENT_MODE = "false"; 
	public  final static String DEFAULT_SYS_SERVER_MODE = "false"; 
	public  final static String DEFAULT_SYS_CONTEXT_CONFIG_XML   = new StringBuffer(DEFAULT_SYS_ETC_PATH).append("/system.context.xml").toString();

	public  final static String DEFAULT_SYS_ENCODING_INTERNAL = "UTF-8";
	/**
	 * The platform default encoding name as an OutputStreamWriter reports it, computed once when
	 * the class loads.
	 */
	public  final static String DEFAULT_SYS_ENCODING_NATIVE   = (new OutputStreamWriter(new ByteArrayOutputStream())).getEncoding();
    public final static String DEFAULT_SYS_JAVA_HOME = new StringBuffer(DEFAULT_ENV_APPLICATION_HOME).append("/jre").toString();
  
    public  final static String PROPS_SYS_COMPONENT_PATH          = "system.component.path";
    public  final static String PROPS_SYS_COMPONENT_LIBDIR_NAME   = "system.component.libdir.name";
    public  final static String PROPS_SYS_COMPONENT_CONFIGDIR_NAME= "system.component.cfgdir.name";
    public  final static String PROPS_SYS_COMPONENT_CONFIG_NAME   = "system.component.cfg.name";
    public  final static String PROPS_SYS_COMPONENT_WORK_PATH     = "system.component.work.path";

    public  final static String DEFAULT_SYS_COMPONENT_PATH   = new StringBuffer(DEFAULT_ENV_APPLICATION_HOME).append("/components").toString();
    public  final static String DEFAULT_SYS_COMPONENT_LIBDIR_NAME = "lib";
    public  final static String DEFAULT_SYS_COMPONENT_CONFIGDIR_NAME = "etc";
    public  final static String DEFAULT_SYS_COMPONENT_CONFIG_NAME = "component.cfg.xml";
    public  final static String DEFAULT_SYS_COMPONENT_WORK_PATH = new StringBuffer(DEFAULT_ENV_APPLICATION_HOME).append("/work/components").toString();
    
    public final static String PROPS_SYS_LIB_PATH = "system.lib.path";
	public final static String PROPS_SYS_CLASSES_PATH = "system.classes.path";
	public final static String DEFAULT_SYS_LIB_PATH = new StringBuffer(DEFAULT_ENV_APPLICATION_HOME).append("/lib").toString();
	public final static String DEFAULT_SYS_CLASSES_PATH = new StringBuffer(DEFAULT_ENV_APPLICATION_HOME).append("/classes").toString();
	
    public  final static String PROPS_USER_BEANS_PATH = "system.user.beans.path";
    public  final static String PROPS_USER_LIB_PATH = "system.user.lib.path";
	public  final static String PROPS_USER_CLASSES_PATH = "system.user.classes.path";
	public  final static String PROPS_USER_PROPERTIES_PATH = "system.user.properties.path";

	public  final static String DEFAULT_USER_BEANS_PATH = new StringBuffer(DEFAULT_ENV_APPLICATION_HOME).append("/work/beans").toString();
	public  final static String DEFAULT_USER_LIB_PATH = new StringBuffer(DEFAULT_ENV_APPLICATION_HOME).append("/work/lib").toString();
	public  final static String DEFAULT_USER_CLASSES_PATH = new StringBuffer(DEFAULT_ENV_APPLICATION_HOME).append("/work/classes").toString();
	public  final static String DEFAULT_USER_PROPERTIES_PATH = new StringBuffer(DEFAULT_ENV_APPLICATION_HOME).append("/work/sysprops").toString();

	public final static String PROPS_SYS_WORK_PATH = "system.work.path";
	public final static String PROPS_SYS_WORK_LOG_PATH = "system.work.log.path";
	public final static String DEFAULT_SYS_WORK_PATH = new StringBuffer(DEFAULT_ENV_APPLICATION_HOME).append("/work").toString();
	public final static String DEFAULT_SYS_WORK_LOG_PATH = new StringBuffer(DEFAULT_ENV_APPLICATION_HOME).append("/work/log").toString();
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//  Apply Default System Properties
	//
	public static void applyDefaultSystemProperties() {
	    // application path property
	    String appHome = System.getProperty(PROPS_APPLICATION_HOME);
	    // The prefix is applied only if application.home is already a System property, as it is
	    // after getHome has run.
	    if(appHome != null) DEFAULT_SYSTEM_PROPERTIES_XML = new StringBuffer(appHome).append("/").append(DEFAULT_SYSTEM_PROPERTIES_XML).toString();

		//  System Properties
		//  1. Default application start/shutdown method for bridge
		System.setProperty(PROPS_APPLICATION_START_CLASS_METHOD, DEFAULT_APPLICATION_START_CLASS_METHOD);
		// Each setProperty in this method overwrites any value given with -D for the same key.
		// Values from the XML files replace these later in loadSystemProperties.
		System.setProperty(PROPS_APPLICATION_SHUTDOWN_CLASS_METHOD, DEFAULT_APPLICATION_SHUTDOWN_CLASS_METHOD);

		//  1. system etc path
		System.setProperty(PROPS_SYS_ETC_PATH, DEFAULT_SYS_ETC_PATH);
		System.setProperty(PROPS_SYS_ETC_PATH, DEFAULT_SYS_ETC_PATH);
		System.setProperty(PROPS_SYS_SILENT_MODE, DEFAULT_SYS_SILENT_MODE);
		System.setProperty(PROPS_SYS_SERVER_MODE, DEFAULT_SYS_SERVER_MODE);
		System.setProperty(PROPS_SYS_CONTEXT_CONFIG_XML, DEFAULT_SYS_CONTEXT_CONFIG_XML);
		
		//  2. encoding configuration
		System.setProperty(PROPS_SYS_INTERNAL_ENCODING, DEFAULT_SYS_ENCODING_INTERNAL);
		System.setProperty(PROPS_SYS_OS_ENCODING,       DEFAULT_SYS_ENCODING_NATIVE);
		
		//  3. component configuration
		System.setProperty(PROPS_SYS_COMPONENT_PATH,           DEFAULT_SYS_COMPONENT_PATH);
		System.setProperty(PROPS_SYS_COMPONENT_CONFIG_NAME,    DEFAULT_SYS_COMPONENT_CONFIG_NAME);
		System.setProperty(PROPS_SYS_COMPONENT_CONFIGDIR_NAME, DEFAULT_SYS_COMPONENT_CONFIGDIR_NAME);
		System.setProperty(PROPS_SYS_COMPONENT_LIBDIR_NAME,    DEFAULT_SYS_COMPONENT_LIBDIR_NAME);
		System.setProperty(PROPS_SYS_COMPONENT_WORK_PATH, DEFAULT_SYS_COMPONENT_WORK_PATH);

		//  4. application home path
		System.setProperty(PROPS_SYS_LIB_PATH, DEFAULT_SYS_LIB_PATH);
		System.setProperty(PROPS_SYS_CLASSES_PATH, DEFAULT_SYS_CLASSES_PATH);
		
		//  5. user path setting
		System.setProperty(PROPS_USER_BEANS_PATH,       DEFAULT_USER_BEANS_PATH);
		System.setProperty(PROPS_USER_LIB_PATH,         DEFAULT_USER_LIB_PATH);
		System.setProperty(PROPS_USER_CLASSES_PATH,     DEFAULT_USER_CLASSES_PATH);
		System.setProperty(PROPS_USER_PROPERTIES_PATH,  DEFAULT_USER_PROPERTIES_PATH);

		// system work path setting
		System.setProperty(PROPS_SYS_WORK_PATH,         DEFAULT_SYS_WORK_PATH);
		System.setProperty(PROPS_SYS_WORK_LOG_PATH,     DEFAULT_SYS_WORK_LOG_PATH);
	}
	
	public static Properties loadSystemProperties() {
		try {
			// Defaults go in first, so the XML values below can refer to them through ${name} and
			// can override them.
			applyDefaultSystemProperties();
			
			Properties props = new Properties();
			
			// 1. default system properties load(default.system.properties.xml)
			File defaultSyspropsXmlFile = new File(DEFAULT_SYSTEM_PROPERTIES_XML);
			// default.system.properties.xml
			if(defaultSyspropsXmlFile.exists() && defaultSyspropsXmlFile.isFile()) {
				Properties defaultProps = new Properties();
				// A failed parse returns null at once, but the System properties already set stay
				// in place.
				if(!loadPropsFromXml(defaultProps, DEFAULT_SYSTEM_PROPERTIES_XML)) return null;
				
				Iterator itKey = defaultProps.keySet().iterator();
				while(itKey.hasNext()) {
					Object key = itKey.next();
					String source = defaultProps.getProperty(key.toString());
					// compile resolves against System properties as they stand now. Keys within
					// one file are visited in the Properties hash order, so a reference to another
					// key of the same file resolves only if that key was set first.
					String result = compile(source);
					System.setProperty(key.toString(), result);
					props.setProperty(key.toString(), result);
				}
			} 
			
			File syspropsXmlFile = null;
			// The path may come from -D or from the default file just loaded, since those entries
			// are already in System.
			if(System.getProperties().containsKey(PROPS_SYSTEM_PROPERTIES_XML) ) {
				syspropsXmlFile = new File(System.getProperty(PROPS_SYSTEM_PROPERTIES_XML));
			}
			
			// A missing path gives isFile false, so this layer is skipped silently.
			if(syspropsXmlFile != null && syspropsXmlFile.isFile()) {
				Properties systemProps = new Properties();
				if(!loadPropsFromXml(systemProps, syspropsXmlFile.getAbsolutePath())) return null;
				
				Iterator itKey = systemProps.keySet().iterator();
				while(itKey.hasNext()) {
					Object key = itKey.next();
					String source = systemProps.getProperty(key.toString());
					String result = compile(source);
					System.setProperty(key.toString(), result);
					props.setProperty(key.toString(), result);
				}
			}
			
		    // load user dir properties
		    if(System.getProperties().containsKey(PROPS_USER_PROPERTIES_PATH)) {
		        // applyDefaultSystemProperties always sets this key, so the check holds unless an
		        // earlier file removed it; an earlier file may also point it at another directory.
		        File userPropsDir = new File(System.getProperty(PROPS_USER_PROPERTIES_PATH));
		        if(userPropsDir.exists() && userPropsDir.isDirectory()) {
		            // Each name FileFinder gives is loaded in turn, and a later file overrides an
		            // earlier one on the same key.
		            String propFileNames[] = FileFinder.getFileNames(userPropsDir, ".*\\.xml" );
		            for(int curIndex = 0; curIndex < propFileNames.length; curIndex++) {
        				Properties curProps = new Properties();
        				if(!loadPropsFromXml(curProps, propFileNames[curIndex])) return null;
        				
        				Iterator iKeys = curProps.keySet().iterator();
        				while(iKeys.hasNext()) {
        					Object key = iKeys.next();
        					String source = curProps.getProperty(key.toString());
        					String result = compile(source);
        					System.setProperty(key.toString(), result);
        				    props.setProperty(key.toString(), result);
        				}
		            }
		        }
		    }
			
			// Holds only keys read from files; the built-in defaults are in System but not here.
			return props;
		} catch (Exception e) {
			// Any exception, such as one thrown inside compile, is reported by its message only
			// and yields null.
			System.out.println(e.getLocalizedMessage());
			return null;
		}
	}
	
	public static String getJavaHome() {
		try {
			String javaHome = null;
			if(System.getProperties().containsKey(PROPS_SYS_JAVA_HOME)) {
				javaHome = System.getProperty(PROPS_SYS_JAVA_HOME);
			}
			else if(javaHome == null) {
				javaHome = System.getProperty("java.home");
			}
			
			if(javaHome != null) {
				System.setProperty(PROPS_SYS_JAVA_HOME, javaHome);
				File homeFile = new File(javaHome);
				if(homeFile.exists()) {
					// The property gets the canonical path, but the method returns the string as
					// found. If getCanonicalPath throws, the method returns null, yet the property
					// set above remains.
					System.setProperty(PROPS_SYS_JAVA_HOME, homeFile.getCanonicalPath());
				}
			}
			return javaHome;
		} catch (IOException e) {
			// ignore
		}
		return null;
	}
	
	public static String getHome() {
		try {
			String home = null;
			// Precedence is the application.home property, then the APPLICATION_HOME environment
			// variable, then ".". For example, with neither set, home is "." and the property
			// becomes the canonical working directory.
			if(System.getProperties().containsKey(PROPS_APPLICATION_HOME)) {
				home = System.getProperty(PROPS_APPLICATION_HOME);
			}
			else {
				home = System.getenv(PROPS_ENV_APPLICATION_HOME);
				if(home == null) home = DEFAULT_APPLICATION_HOME;
			}
			if(home != null) {
				System.setProperty(PROPS_APPLICATION_HOME, home);
				File homeFile = new File(home);
				if(homeFile.exists()) {
					System.setProperty(PROPS_APPLICATION_HOME, homeFile.getCanonicalPath());
				}
			}
			// Returns the uncanonicalized value, which can differ from the stored property, for
			// example "." against its absolute path.
			return home;
		} catch (IOException e) {
			// ignore
		}
		return null;
	}
	
	/**
	 * Expands ${name} tokens, where name holds only letters, digits and dots, from a system
	 * property or else an environment variable. Backslashes become forward slashes, and
	 * quoteReplacement keeps '$' and '\' in the value from being read as group references by
	 * appendReplacement. For example, with application.home set to "C:\app",
	 * "${application.home}/etc" gives "C:/app/etc". A name that is set nowhere is left as it stands.
	 */
	public static String compile(String source) {
		// parse & replace the variable to system properties
		Pattern ptVariable = Pattern.compile("\\$\\{[0-9a-zA-Z.]*\\}");		
		// A null source makes Pattern.matcher throw a NullPointerException.
		Matcher matcher = ptVariable.matcher(source);
		
		StringBuffer resultBuffer = new StringBuffer();
		while(matcher.find() ){
			String variable = matcher.group();
		    // Strips "${" and "}", so "${system.etc.path}" yields "system.etc.path".
		    variable = variable.substring(2, variable.length() - 1 );
		    
			// The pattern also matches "${}", and System.getProperty("") throws
			// IllegalArgumentException, which loadSystemProperties catches and turns into null.
			String propValue = System.getProperty(variable);
			if(propValue == null) propValue = System.getenv(variable);
			// An unresolved token is reinserted as matched. It still needs quoteReplacement
			// because it contains '$'.
			propValue = Matcher.quoteReplacement(propValue != null ? propValue.replace('\\', '/') : matcher.group());
			
			matcher.appendReplacement(resultBuffer, propValue);
		}
		// Copies the text after the last match; with no match the result equals the source.
		matcher.appendTail(resultBuffer);
		
		return resultBuffer.toString();
	}
	
	public static String get(String key, String defaultValue) {
		// The default is returned only when the key is absent, not when it is set to an empty
		// string.
		return System.getProperty(key, defaultValue);
	}
	
	//
	// load property from xml file
	//
	public static boolean loadPropsFromXml(Properties props, String file) {
		boolean rc = false;
		
		// Clearing first means the caller's object holds only this file's entries, or whatever was
		// read before a failure.
		props.clear();
		
		try {
			DOMParser parser = new DOMParser();
			// External general and parameter entities are not expanded, so entity references
			// cannot pull other files into the values.
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setEntityResolver( new EntityResolver(){
				public InputSource resolveEntity(String publicId, String systemId)
		        throws SAXException, IOException{
					// The standard Java properties DTD is answered with an in-memory stub holding
					// only an XML declaration, so the usual DOCTYPE needs no fetch. Returning null
					// for other system IDs leaves the parser's default resolution.
					if ("http://java.sun.com/dtd/properties.dtd".equals(systemId)){
						InputSource input = new InputSource(new ByteArrayInputStream( "<?xml version='1.0' encoding='UTF-8'?>".getBytes() ));
						return input;
					} 
					// since the dtd is not required, we need to return null for any other dtd! 
					return null;
		        }
			});
			
			// A relative path is resolved against the working directory. The stream is closed even
			// when parsing throws.
			FileInputStream fis = new FileInputStream(file);
			try {
				parser.parse( new InputSource(fis));
			} finally {
				fis.close();
			}
			
			Document doc = parser.getDocument();
			
			Element root = doc.getDocumentElement();
			// With any other root tag no entries are read, yet the method still reports success.
			if(root.getTagName().equals("properties")) {
				// getElementsByTagName matches entry elements at any depth under the root, not
				// only direct children.
				NodeList nodeList = root.getElementsByTagName("entry");
				for(int cnt = 0; cnt < nodeList.getLength(); cnt++) {
					Element em = (Element)nodeList.item(cnt);
					// A missing key attribute gives "", so such entries share the empty key.
					String name = em.getAttribute("key");
					
					String value = "";
					NodeList childNodeList = em.getChildNodes();
					if( childNodeList != null && childNodeList.getLength() > 0) {
						// Only the first child node counts. For example, <entry
						// key="k">a<!--c-->b</entry> yields "a", and surrounding whitespace is
						// kept as written.
						Node valueNode = childNodeList.item(0);
						value = valueNode.getNodeValue();
					} 
					// If the first child is an element, its node value is null, setProperty throws
					// a NullPointerException, and the catch below makes the method return false.
					props.setProperty(name, value);
				}
			}
			// Reached only when parsing and every entry succeeded.
			rc = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Runs even after a failure, on whatever entries were read before it.
		changeClassPathProp(props, PROPS_SYS_LIB_PATH);
		changeClassPathProp(props, PROPS_SYS_CLASSES_PATH);
		changeClassPathProp(props, PROPS_USER_LIB_PATH);
		changeClassPathProp(props, PROPS_USER_CLASSES_PATH);
		
		return rc;
	}
	
	/**
	 * Turns both ':' and ';' into File.pathSeparator, all but the colon of a drive letter as in
	 * "C:/app/lib". For example, on Unix "lib/a.jar;lib/b.jar" becomes "lib/a.jar:lib/b.jar".
	 * Always returns false.
	 */
	public static boolean changeClassPathProp(Properties props, String propName) {
		boolean rc = false;
		String path = props.getProperty(propName);
		if(path != null) {
			// On Windows, "C:/app/lib:D:/x" becomes "C:/app/lib;D:/x". The colon after "lib" has
			// "i" before "b", so the first branch matches. The colon after "D" follows ':' plus a
			// letter and precedes '/', so it is kept.
			path = path.replaceAll("(?<!(?:^|[;:])[A-Za-z]):|:(?![/\\\\])", File.pathSeparator);
			// Handles ';' separators, which the pattern above leaves alone. On Windows this
			// replaces ';' with itself.
			path = path.replaceAll(";", File.pathSeparator);
			
			// The value is written back even when nothing changed.
			props.setProperty(propName, path);
		}
		return rc;
	}
}
