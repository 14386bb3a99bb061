package custom;

import command.ICommand;

import messages.MessageProxy;

import utils.ArrayList;

/**
 * Handles a custom-string reply by parsing every entry with CustomStringMessage.parse and passing
 * the whole list to the processor in one call; toString adds the identity hash.
 */
public class CustomStringCommand implements ICommand {

    public final ICustomStringProcessor m_processor;

    public CustomStringCommand(ICustomStringProcessor processor) {
        m_processor = processor;
    }

    @Override
    public void process(MessageProxy message) {
        ArrayList<CustomString> list = CustomStringMessage.parse(message);
        m_processor.onCustomStringsReceived(list);
    }

    @Override
    public String toString() {
        return "CustomStringCommand[" + hashCode() + ", " + "m_processor=" + m_processor + "]";
    }

}
