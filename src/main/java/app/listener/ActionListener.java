/*
 * Callback that receives each Action dispatched to it through onEvent.
 */
package app.listener;

import action.Action;

public interface ActionListener {
    void onEvent(Action action);
}
