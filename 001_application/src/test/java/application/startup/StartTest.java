/*
 * Runs SampleCommand through Start and Start2 with the test resources' app folder as application
 * home, then checks the static fields the command filled. setUp names etc/sample.properties.xml as
 * the system properties file, writes a bean file that defines a String bean greeting into
 * work/beans, and resets the recorded fields. Tests that add property files under work/sysprops
 * delete them in finally blocks, so later tests do not pick them up.
 */
package application.startup;

import application.runtime.SampleCommand;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;

import junit.framework.TestCase;

public class StartTest extends TestCase
{
    private File home;

    protected void setUp() throws Exception
    {
        // The resource must be a directory on the class path, so that its URI maps to a File.
        home = new File( getClass().getResource( "/app" ).toURI() );
        System.setProperty( "application.home", home.getPath() );
        System.setProperty( "system.properties.xml", new File( home, "etc/sample.properties.xml" ).getPath() );
        File beans = new File( home, "work/beans" );
        beans.mkdirs();
        // The file is rewritten on every setUp, and the first test expects this bean to reach the
        // command as userBean with the value hello.
        FileWriter writer = new FileWriter( new File( beans, "greeting.xml" ) );
        writer.write( "<beans xmlns='http://www.springframework.org/schema/beans' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
                + " xsi:schemaLocation='http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd'>"
                + "<bean id='greeting' class='java.lang.String'><constructor-arg value='hello'/></bean></beans>" );
        writer.close();
        SampleCommand.name = null;
        SampleCommand.userBean = null;
        SampleCommand.shutdownCalled = false;
    }

    public void testStartRunsTheMainClassWithItsContexts()
    {
        // The -name value and the positional a.xml both reach the command, and shutdownCalled
        // shows the shutdown step ran after onStart.
        assertEquals( 0, Start.start( new String[] { "-name", "road", "a.xml" } ) );
        assertEquals( "road", SampleCommand.name );
        assertEquals( "a.xml", SampleCommand.positional[0] );
        assertEquals( "hello", SampleCommand.userBean );
        assertTrue( SampleCommand.shutdownCalled );
        assertTrue( new File( home, "work/sysprops" ).isDirectory() );
        assertEquals( "sample", System.getProperty( "application.name" ) );
    }

    public void testUnknownOptionGivesExitStatusOne()
    {
        // The unknown -bogus option makes parsing fail, so name keeps the null set in setUp; an
        // empty argument list also ends with status 1.
        assertEquals( 1, Start.start( new String[] { "-name", "road", "-bogus" } ) );
        assertNull( SampleCommand.name );
        assertEquals( 1, Start.start( new String[0] ) );
    }

    public void testStart2RunsThroughTheCurrentClassLoader()
    {
        assertEquals( 0, Start2.start( new String[] { "-name", "river" } ) );
        assertEquals( "river", SampleCommand.name );
    }

    public void testUnknownVariableIsLeftAsWritten() throws Exception
    {
        File userProps = new File( home, "work/sysprops/unknown.xml" );
        userProps.getParentFile().mkdirs();
        FileWriter writer = new FileWriter( userProps );
        // No property of that name exists, so the placeholder is expected to stay in the value as
        // written.
        writer.write( "<properties><entry key='sample.dir'>${no.such.name}/x</entry></properties>" );
        writer.close();
        try
        {
            assertEquals( 0, Start.start( new String[] { "-name", "pond" } ) );
            assertEquals( "${no.such.name}/x", System.getProperty( "sample.dir" ) );
        }
        finally
        {
            userProps.delete();
        }
    }

    public void testServerModeWaitsForShutdownLine() throws Exception
    {
        InputStream stdin = System.in;
        File userProps = new File( home, "work/sysprops/server.xml" );
        userProps.getParentFile().mkdirs();
        FileWriter writer = new FileWriter( userProps );
        // Setting system.server.mode to true makes the run wait on standard input after the
        // command returns.
        writer.write( "<properties><entry key='system.server.mode'>true</entry></properties>" );
        writer.close();
        // The first line, stop, is not the shutdown line, so reading goes on to the second;
        // available() of 0 afterwards shows that both lines were consumed.
        ByteArrayInputStream input = new ByteArrayInputStream( "stop\nshutdown\n".getBytes() );
        System.setIn( input );
        try
        {
            assertEquals( 0, Start.start( new String[] { "-name", "lake" } ) );
            assertEquals( 0, input.available() );
            assertTrue( SampleCommand.shutdownCalled );

            // Standard input that ends without a shutdown line stops the program as well.
            SampleCommand.shutdownCalled = false;
            System.setIn( new ByteArrayInputStream( "stop\n".getBytes() ) );
            assertEquals( 0, Start.start( new String[] { "-name", "lake" } ) );
            assertTrue( SampleCommand.shutdownCalled );
            SampleCommand.shutdownCalled = false;
            // Empty input reaches end of stream at once, and Start2 must still shut down.
            System.setIn( new ByteArrayInputStream( new byte[0] ) );
            assertEquals( 0, Start2.start( new String[] { "-name", "lake" } ) );
            assertTrue( SampleCommand.shutdownCalled );
        }
        finally
        {
            // System.in is global to the JVM, so it is restored for the tests that run after this
            // one.
            System.setIn( stdin );
            userProps.delete();
        }
    }
}
