package application.startup;

import application.runtime.BasisRuntime;
import application.runtime.SampleComponent;

import java.io.File;

import junit.framework.TestCase;

/** Runs in its own JVM: the component loader and the default properties path are set once. */
public class ServiceComponentStartTest extends TestCase
{
    public void testOnlyAutoStartComponentsStartAndAllStop() throws Exception
    {
        File home = new File( getClass().getResource( "/components-app" ).toURI() );
        new File( home, "components/sample/lib" ).mkdirs();
        System.setProperty( "application.home", home.getPath() );

        assertEquals( 0, Start.start( new String[] { "-name", "x" } ) );
        assertEquals( "components", System.getProperty( "application.name" ) );
        assertEquals( "[start auto, stop auto, stop manual]", SampleComponent.events.toString() );

        // Contexts opened again after they were closed load the components again.
        SampleComponent.events.clear();
        assertTrue( BasisRuntime.openContext( true, true, false ) );
        BasisRuntime.closeContext();
        assertEquals( "[start auto, stop auto, stop manual]", SampleComponent.events.toString() );
    }
}
