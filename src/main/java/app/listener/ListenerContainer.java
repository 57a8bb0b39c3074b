/*
 * Keeps a list of listeners and hands each action to every registered one through the subclass's
 * onDispatch. All list changes and the dispatch loop lock on the list itself, and each pass over
 * it drops null entries. Listeners are matched by identity, so register skips one that is already
 * present and unregister removes every identical entry.
 */
package app.listener;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import log.Logger;

public abstract class ListenerContainer<L, A> {
    public static final String TAG = "ListenerContainer";

    public final List<L> listeners = new ArrayList<>();

    public void dispatch(A action) {
        synchronized (listeners) {
            Iterator<L> it = listeners.iterator();
            while (it.hasNext()) {
                try {
                    L l = it.next();
                    if (l == null) {
                        it.remove();
                        continue;
                    }
                    onDispatch(l, action);
                } catch (ConcurrentModificationException cme) {
                    Logger.error(TAG, "Please avoid call register method in dispatchActions");
                    throw cme;
                } catch (Exception e) {
                    // Any other exception from one listener is logged, and the loop goes on to the
                    // rest.
                    Logger.logException(TAG, e);
                }
            }
        }
    }

    public int size() {
        return listeners.size();
    }


    public void register(L listener) {
        synchronized (listeners) {
            boolean contains = false;//判断是否包含
            Iterator<L> it = listeners.iterator();
            while (it.hasNext()) {
                try {
                    L l = it.next();
                    if (l == null) {
                        it.remove();
                        continue;
                    }
                    if (l == listener) {
                        contains = true;
                    }
                } catch (ConcurrentModificationException cme) {
                    Logger.error(TAG, "Please avoid call register method in dispatchActions");
                    throw cme;
                }
            }
            // A null listener is added too, and the next pass over the list drops it.
            if (!contains) {
                listeners.add(listener);
            }
        }
    }

    public abstract void onDispatch(L listener, A action);

    public void unregister(L listener) {
        synchronized (listeners) {//锁
            //应以线程安全的方式循环访问集合
            Iterator<L> it = listeners.iterator();
            while (it.hasNext()) {
                L l = it.next();
                if (l == null) {
                    it.remove();
                    continue;
                }
                if (l == listener) {
                    it.remove();
                }
            }
        }
    }
}
