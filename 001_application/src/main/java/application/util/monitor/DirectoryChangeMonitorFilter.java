package application.util.monitor;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts files and/or directories, as the target bits DirectoryMonitor.FILTER_FOR_FILE and
 * FILTER_FOR_DIRECTORY choose, whose names match the pattern. A null pattern accepts every name.
 */
public class DirectoryChangeMonitorFilter implements FileFilter {

	private Pattern pattern;
	private int target;

	public DirectoryChangeMonitorFilter(Pattern pattern, int target) {
		this.pattern = pattern;
		this.target = target;
	}

	public boolean accept(File file) {
		if(file.isFile() && (target & DirectoryMonitor.FILTER_FOR_FILE) == 0){
			return false;
		}
		if(file.isDirectory() && (target & DirectoryMonitor.FILTER_FOR_DIRECTORY) == 0){
			return false;
		}
		return pattern == null || pattern.matcher(file.getName()).matches();
	}
}
