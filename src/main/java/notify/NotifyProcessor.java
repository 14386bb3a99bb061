/*
 * Receives server notifications and moves their handling onto the control's worker when one
 * exists. Each message is wrapped in the matching typed object and dispatched by its SUBMSG_TYPE
 * tag to one of the abstract handlers that a subclass supplies.
 */
package notify;

import contract.PromptMessage;

import control.Control;

import messages.MessageProxy;
import messages.tags.FixTags;

import utils.BaseWorker;
import utils.S;

/**
 * @TODO make it final
 */
public abstract class NotifyProcessor {

   /**
    *
    * @param msg message received from server
    */
   public void process(final MessageProxy msg) {
      final BaseWorker worker = Control.instance().workerInstance();
      if ( worker != null ) {
         // With a worker the message is handled later on that worker; without one it runs
         // synchronously on the caller's thread.
         worker.registerTask(() -> processInt(msg));
      }
      else {
         processInt(msg);
      }
   }

   abstract public void tradeOccurred();

    abstract public void asyncNotify(UnsolicitedMessage um_msg);

    abstract public void asyncNotify(PromptMessage prompt_msg);

    abstract public void asyncNotify(NotifyBulletinMessage prompt_msg);

    abstract public void asyncNotify(InNutshellFyiCounterMessage prompt_msg);

    abstract public void asyncNotify(AsyncNotifyMessage msg);

    abstract public void asyncNotify(AsyncToastMessage msg);

    abstract public void asyncNotify( AsyncWizardMessage msg );

    public final void processInt(final MessageProxy msg) {

      String submsgType = FixTags.SUBMSG_TYPE.fromStream(msg.idMap());

      // This guard is needed because switching on a null String throws NullPointerException.
      if (submsgType == null) {
         S.warning("NotifyProcessor.processInt() SUBMSG_TYPE is null");
         return;
      }

      // Codes are case-sensitive: "T" signals a trade while "t" is a toast, and unknown codes are
      // only logged.
      switch(submsgType) {
         case "B":
            asyncNotify(new NotifyBulletinMessage(msg));
            break;
         case "T":
            tradeOccurred();
            break;
         case "U":
            asyncNotify(new UnsolicitedMessage(msg));
            break;
         case "F":
            asyncNotify(new InNutshellFyiCounterMessage(msg));
            break;
         case "M":
            asyncNotify(AsyncNotifyMessage.createAsyncNotifyMessage(msg));
            break;
         case "t":
            asyncNotify(AsyncToastMessage.createMessage(msg));
            break;
         case "w":
            asyncNotify( AsyncWizardMessage.createMessage( msg));
            break;
         default:
            S.warning("NotifyProcessor.processInt() unknown SUBMSG_TYPE: " + submsgType);
            break;
      }

   }
}
