/*
 * Source of change events that ChangeMonitorListeners register with; fireChanged takes an event
 * type and a value.
 */
package application.util.monitor;

public interface ChangeMonitor {

	public void addChangeMonitorListener(ChangeMonitorListener listener);

	public void fireChanged(int type, Object value);
}
