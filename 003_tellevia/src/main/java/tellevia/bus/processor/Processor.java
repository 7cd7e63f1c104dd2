package tellevia.bus.processor;

import tellevia.bus.message.Message;

/**
 * One step of a message's processor list.
 */
public interface Processor {

	public void process(Message message) throws ProcessorException;
}
