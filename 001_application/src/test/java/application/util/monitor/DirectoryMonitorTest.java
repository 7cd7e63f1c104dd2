/*
 * Tests DirectoryMonitor and LocalFileHandler on a fresh temporary directory, collecting monitor
 * events as strings of event type and file name.
 */
package application.util.monitor;

import application.runtime.LocalFileHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class DirectoryMonitorTest extends TestCase
{
    private File dir;

    protected void setUp() throws Exception
    {
        // createTempFile yields a unique name; deleting that file and making a directory in its
        // place gives each test an empty folder.
        dir = File.createTempFile( "monitor", "" );
        dir.delete();
        dir.mkdirs();
    }

    public void testReportsCreatedModifiedAndDeletedFilesThroughItsFilter() throws Exception
    {
        final List events = new ArrayList();
        DirectoryMonitor monitor = new DirectoryMonitor();
        monitor.setDirectory( dir.getPath() );
        monitor.setFileFilter( ".*\\.xml", DirectoryMonitor.FILTER_FOR_FILE );
        monitor.addChangeMonitorListener( new ChangeMonitorListener() {
            public void onChanged( int type, Object value ) {
                events.add( type + " " + ( (File)value ).getName() );
            }
        } );
        // Records the current listing as the baseline, so only files that appear afterwards are
        // reported as created.
        monitor.createLatestFileCache();

        File xml = new File( dir, "a.xml" );
        xml.createNewFile();
        // b.txt fails the pattern and c.xml is a directory, which the FILTER_FOR_FILE target
        // rejects, so only a.xml should be reported.
        new File( dir, "b.txt" ).createNewFile();
        new File( dir, "c.xml" ).mkdir();
        monitor.findChangedFiles();
        // A 10-second shift is larger than coarse timestamp resolutions, so the next scan sees a
        // different time and reports a modification.
        xml.setLastModified( xml.lastModified() - 10000 );
        monitor.findChangedFiles();
        xml.delete();
        monitor.findChangedFiles();

        assertEquals( "[3 a.xml, 2 a.xml, 14 a.xml]", events.toString() );
    }

    public void testMonitorStartedAgainAfterStopReportsChanges() throws Exception
    {
        final List events = new ArrayList();
        DirectoryMonitor monitor = new DirectoryMonitor();
        monitor.setDirectory( dir.getPath() );
        monitor.setPollingInterval( DirectoryMonitor.MIN_POLLING_INTERVAL );
        monitor.addChangeMonitorListener( new ChangeMonitorListener() {
            public void onChanged( int type, Object value ) {
                events.add( type + " " + ( (File)value ).getName() );
            }
        } );
        // Start, stop, then start again: the restarted monitor must still poll and report the file
        // made after the second start exactly once.
        monitor.start();
        monitor.stop();
        Thread.sleep( 1500 );
        monitor.start();
        new File( dir, "a.xml" ).createNewFile();
        Thread.sleep( 2500 );
        monitor.stop();

        assertEquals( "[3 a.xml]", events.toString() );
    }

    public void testInvalidPatternAcceptsEveryName()
    {
        // With a null pattern only the target bits decide: FILTER_FOR_ALL accepts the directory
        // and FILTER_FOR_FILE rejects it.
        DirectoryChangeMonitorFilter filter = new DirectoryChangeMonitorFilter( null, DirectoryMonitor.FILTER_FOR_ALL );
        assertTrue( filter.accept( dir ) );
        assertFalse( new DirectoryChangeMonitorFilter( null, DirectoryMonitor.FILTER_FOR_FILE ).accept( dir ) );
    }

    public void testLocalFileHandlerListsMatchingFilesAndReportsModified() throws Exception
    {
        File xml = new File( dir, "config.xml" );
        xml.createNewFile();
        new File( dir, "myconfig.txt" ).createNewFile();
        LocalFileHandler handler = new LocalFileHandler();
        handler.setRootDirectory( dir.getPath() );
        handler.setRegexFileFilter( ".*\\.xml" );

        // Only names that match the regex are listed, so myconfig.txt is left out.
        assertEquals( "[config.xml]", handler.getFileNames().toString() );
        // The first call finds nothing; after the timestamp moves, one call reports the file and
        // the next finds nothing, so each change is reported once.
        assertTrue( handler.getModifiedFiles().isEmpty() );
        xml.setLastModified( xml.lastModified() - 10000 );
        assertEquals( 1, handler.getModifiedFiles().size() );
        assertTrue( handler.getModifiedFiles().isEmpty() );
    }
}
