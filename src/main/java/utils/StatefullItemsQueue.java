/*
 * Runs StatefullItem objects one at a time, in the order they were added. addAndStart appends an
 * item and gives it this queue. check starts the head item if isClear() is true for it. done,
 * called from an item's stopIfNecessary, removes that item and calls check again, so the next item
 * starts. The list is read and changed only under m_lock, while startIfNecessary is called after
 * the lock is released.
 */
package utils;

public class StatefullItemsQueue {

    public final ArrayList m_queue = new ArrayList();
    public final Object m_lock = new Object();

    public void addAndStart(StatefullItem i) {

        synchronized (m_lock) {
            // indexOf rejects an item already in the list, so the same item is never queued twice.
            int idx = m_queue.indexOf(i);
            if (idx == -1) {
                i.queue(this);
                m_queue.add(i);
            }
            else
            {
                S.err("Attempt to add duplicate to StatefullItemsQueue !:" + i);
            }
        }

        check();
    }

    public void check() {
        StatefullItem i = null;
        synchronized (m_lock) {
            i = (StatefullItem) ( m_queue.size() > 0 ? m_queue.get(0) : null);

            // Only a head for which isClear() returns true is started, so a head that is already
            // running is left alone.
            if (i == null || !i.isClear()) {
                i = null;
            }
        }
        // The start is made outside the synchronized block, so start() never runs while m_lock is
        // held.
        if (i != null)
        {
            i.startIfNecessary();
        }
    }

    public void done(StatefullItem i) {

        synchronized (m_lock) {
            int idx = m_queue.indexOf(i);
            // A finished item is expected to be the head; any other index is passed to S.err, but
            // the item is still removed.
            if (idx != 0){
                S.err("Done StatefullItemsQueue item index!==0. index="+idx+" "+i);
            }
            m_queue.remove(i);
        }
        check();
    }

    public void clear() {
        synchronized (m_lock) {
            m_queue.removeAllElements();
            S.log("StatefullItemsQueue cleared!");
        }
    }

}
