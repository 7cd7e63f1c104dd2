package application.util.monitor;

/**
 * Receives the changes a ChangeMonitor finds. DirectoryMonitor reports 3 (created),
 * 2 (modified) and 14 (deleted), with the File as the value.
 */
public interface ChangeMonitorListener {

	public void onChanged(int type, Object value);
}
