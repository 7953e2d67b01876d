/*
 * Two static helpers around the chat service singleton. One reconnects on a background thread
 * after a short delay. The other tells each registered connection listener that the connection
 * closed, then destroys the service instance.
 */
package com.quickblox.chat;

import de.caldetix.lokin.helpers.LogHelper;

import java.util.Collection;
import java.util.Iterator;

import org.jivesoftware.smack.ConnectionListener;

public class ReconnectHelper {

    /**
     * Returns the thread already started, so a caller can join or interrupt it. An interrupt
     * during the one second wait is printed, and the connect attempt still follows.
     */
    public static Thread tryToReconnect() {
        Thread t = new Thread() {
            public void run() {
                super.run();
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A failure from connect is only logged, not rethrown, so the caller gets no
                // result from it.
                try {
                    QBChatService.getInstance().connect();
                } catch (Exception e) {
                    LogHelper.e("ReconnectHelper", "Error: ", e);
                }
            }
        };
        t.start();
        return t;
    }

    /**
     * Listeners are notified before destroy runs. Only IllegalStateException is caught and logged;
     * other exceptions reach the caller.
     */
    public static void cloaseQBChatConnection() {
        try {
            Collection<ConnectionListener> list = QBChatService.getInstance().getConnectionListeners();
            Iterator<ConnectionListener> l = list.iterator();
            while (l.hasNext()) {
                ConnectionListener cl = l.next();
                cl.connectionClosed();
            }
            QBChatService.getInstance().destroy();
        } catch (IllegalStateException e) {
            LogHelper.e("cloaseQBChatConnection", "Error: ", e);
        }
    }
}
