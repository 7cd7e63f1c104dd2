package tellevia.bus.message;

import java.util.Properties;

/**
 * What the processors pass on: a payload and the properties that configure them.
 */
public interface Message {

	public Properties getProperties();

	public Payload getPayload();

	public void setPayload(Payload payload);

	public boolean isVerboseMode();
}
