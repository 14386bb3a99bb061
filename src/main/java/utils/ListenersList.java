/*
 * A copy-on-write list of listener objects that runs a caller-supplied action on each one in list
 * order.
 */
package utils;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenersList extends CopyOnWriteArrayList {

    @FunctionalInterface
    public interface IListenerAction {
        void doAction( Object listener);
    }

    /**
     * The iterator walks a snapshot taken when it is created, so listeners added or removed during
     * notification do not affect this pass; an action that throws stops the remaining listeners.
     */
    public void notifyListeners( IListenerAction action) {
        Iterator i = iterator();
        while (i.hasNext()) {
            Object listener = i.next();
            action.doAction( listener);
        }
    }
}
