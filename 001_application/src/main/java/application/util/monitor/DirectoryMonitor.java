/*
 * Watches one directory by polling it on a background daemon thread and telling registered
 * listeners about entries that appear, change or disappear. The polling thread keeps a map from
 * each seen File to its last-modified time and compares it with a fresh listing on every pass,
 * optionally narrowed by a file filter. Deletions are reported with type 14, modifications with 2
 * and creations with 3, each passed with the File to every listener. setDirectory must name an
 * existing directory before start; otherwise start does nothing.
 */
package application.util.monitor;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DirectoryMonitor implements ChangeMonitor, Runnable {

	//--------------------------------------------------------------------------
	//  Class variables
	//--------------------------------------------------------------------------
	private static Log log = LogFactory.getLog(DirectoryMonitor.class);
	public static int MIN_POLLING_INTERVAL = 1000;
	public static int DEFUALT_POLLING_INTERVAL = 5000;
	public static int DEFAULT_THREAD_PRIORITY = Thread.MIN_PRIORITY;
	public static int FILTER_FOR_FILE = 0x01;
	public static int FILTER_FOR_DIRECTORY = 0x02;
	/**
	 * Bit flags for the filter target; FILTER_FOR_ALL is 0x01|0x02 = 0x03.
	 */
	public static int FILTER_FOR_ALL = (FILTER_FOR_FILE|FILTER_FOR_DIRECTORY);
	//--------------------------------------------------------------------------
	//  Member variables
	//--------------------------------------------------------------------------
	private File directory = null;
	private List listeners = new ArrayList();
	private int pollingInterval = DEFUALT_POLLING_INTERVAL;
	/**
	 * Keyed by File, valued by the Long last-modified time seen on the previous pass; only the
	 * polling thread reads or changes it once started.
	 */
	private Map latestFileCache = new HashMap();
	/**
	 * Volatile so that stop, called from another thread, is seen by the polling loop.
	 */
	private volatile boolean bExecute = true;
	/**
	 * When true, files already present at start are recorded silently; when false, the first pass
	 * reports every existing file as created.
	 */
	private boolean bIgnoreCurrentFiles = true;
	private FileFilter fileFilter = null;

	public void start(){
		if(directory == null){
			return;
		}
		this.bExecute = true;
		Thread thread = new Thread(this);
		// A daemon thread does not keep the JVM alive on its own.
		thread.setDaemon(true);
		thread.setPriority(DEFAULT_THREAD_PRIORITY);
		thread.start();
		log.info("DirectoryChangeMonitor has started.");
	}

	public void stop(){
		this.bExecute = false;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		if(this.bIgnoreCurrentFiles){
			createLatestFileCache();
		}
		// After stop, the loop ends only once the current pass and its sleep have finished, so up
		// to one polling interval later.
		while(bExecute){
			log.info(new StringBuffer("Checking the modified files in [")
								.append(this.directory.getAbsolutePath())
								.append("].")
								.toString());
			findChangedFiles();
			try{
				// An interrupt is swallowed and polling simply continues; only bExecute ends the
				// loop.
				Thread.sleep(pollingInterval);
			}
			catch(InterruptedException e){
			}
		}
		log.info("DirectoryChangeMonitor has stopeed.");
	}

	protected void findChangedFiles(){
		if(directory == null || latestFileCache == null){
			return;
		}
		//
		// 以前のファイル一覧をコピーして、削除されたファイルを検出します。
		//
		Map workingFileCache = new HashMap(latestFileCache);
		// Iterates a copy so that removing deleted files from latestFileCache does not break this
		// iterator.
		Iterator iFileCache = workingFileCache.keySet().iterator();
		while(iFileCache.hasNext()){
			File file = (File)iFileCache.next();
			if(file.exists()){
				//
				// 当面、何もしない事とします。
				//
			}
			else{
				log.info(new StringBuffer("[")
									.append(file.getName())
									.append("] was deleted.")
									.toString());
				fireChanged(14, file);
				latestFileCache.remove(file);
			}
		}
		//
		// 現在のファイル一覧をを取得して、変更点を見つけます。
		//
		File[] files;
		if(this.fileFilter != null){
			files = this.directory.listFiles(this.fileFilter);
		}
		else{
			files = this.directory.listFiles();
		}
		// listFiles gives null if the directory is gone or cannot be read; deletions have already
		// been reported by this point.
		if(files == null){
			return;
		}
		for(int index = 0; index < files.length; index++){
			File file = files[index];
			if(latestFileCache.containsKey(file)){
				Long cachedLastModified = (Long)latestFileCache.get(file);
				// Any difference counts as a change, including a timestamp that moved backwards.
				if(cachedLastModified.longValue() != file.lastModified()){
					log.info(new StringBuffer("[")
									.append(file.getName())
									.append("] was modified.")
									.toString());
					fireChanged(2, file);
					latestFileCache.put(file,
										new Long(file.lastModified()));
				}
				else{
					//
					// 当面、何もしない事とします。
					//
				}
			}
			else{
				log.info(new StringBuffer("[")
									.append(file.getName())
									.append("] was created.")
									.toString());
				fireChanged(3, file);
				latestFileCache.put(file, new Long(file.lastModified()));
			}
		}
	}

	protected void createLatestFileCache(){
		if(this.directory == null){
			return;
		}
		latestFileCache.clear();
		File[] files;
		if(this.fileFilter != null){
			files = this.directory.listFiles(this.fileFilter);
		}
		else{
			files = this.directory.listFiles();
		}
		if(files == null){
			return;
		}
		for(int index = 0; index < files.length; index++){
			File file = files[index];
			latestFileCache.put(file, new Long(file.lastModified()));
		}
	}

	/**
	 * @see application.util.monitor.ChangeMonitor#addChangeMonitorListener(application.util.monitor.ChangeMonitorListener)
	 */
	public void addChangeMonitorListener(ChangeMonitorListener listener) {
		// The same listener is registered at most once, so it is notified once per event.
		if(!this.listeners.contains(listener)){
			this.listeners.add(listener);
		}
	}

	/**
	 * @see application.util.monitor.ChangeMonitor#fireChanged(int, java.lang.Object)
	 */
	public void fireChanged(int type, Object value) {
		// A null value notifies nobody.
		if(value != null){
			Iterator iListeners = this.listeners.iterator();
			while(iListeners.hasNext()){
				ChangeMonitorListener listener =
				(ChangeMonitorListener)iListeners.next();
				listener.onChanged(type, value);
			}
		}
	}

	public File getDirectory() {
		return directory;
	}

	public void setDirectory(String dir) {
		File dirFile = new File(dir);
		// An invalid or non-directory path clears the directory, which makes start and
		// findChangedFiles return without doing anything.
		if(dirFile != null && dirFile.exists() && dirFile.isDirectory()){
			this.directory = dirFile;
		}
		else{
			this.directory = null;
		}
	}

	public int getPollingInterval() {
		return pollingInterval;
	}

	public void setPollingInterval(int pollingInterval) {
		// Values at or below the minimum become 1000: 500 gives 1000, 1000 gives 1000, 3000 stays
		// 3000.
		this.pollingInterval =
			(pollingInterval > MIN_POLLING_INTERVAL)
				? pollingInterval
				: MIN_POLLING_INTERVAL;
	}

	public void setFileFilter(String regex, int target) {
		Pattern pattern = null;
		// A malformed or null regex is caught here, and the filter is then built with a null
		// pattern.
		try{
			pattern = Pattern.compile(regex);
		}
		catch(Exception e){
			pattern = null;
		}
		this.fileFilter = new DirectoryChangeMonitorFilter(pattern, target);
	}

	public void setIgnoreCurrentFiles(boolean b) {
		bIgnoreCurrentFiles = b;
	}

}
