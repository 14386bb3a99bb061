/*
 * Builds a client request whose extra payload is the given mass contract identity, written by that
 * identity's own saveToStream, and tags it with a request id before returning it.
 */
package contract;

import messages.BaseMessage;

public abstract class MassContractMessage extends BaseMessage {

    public MassContractMessage() {
        super( "h" );
    }

    /**
     * @param massId identity of the mass contract
     */
    public static BaseMessage createClientRequest( final MassContractIdentifier massId){
        BaseMessage message = new MassContractMessage(){
            @Override
            public void addExtra(StringBuffer buf) {
                massId.saveToStream(buf);
            }
        };
        message.addRequestId();
        return message;
    }


}
