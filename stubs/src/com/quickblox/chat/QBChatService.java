package com.quickblox.chat;

import org.jivesoftware.smack.ConnectionListener;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the QuickBlox Android SDK 2.x chat service (com.quickblox.chat.QBChatService), as the
 * project's ReconnectHelper calls it. There is no XMPP connection here (the app polls the chat
 * backend over REST): connect() does nothing, and it only keeps its connection listeners.
 */
public class QBChatService {

    private static QBChatService sInstance;

    private final Collection<ConnectionListener> mConnectionListeners = new CopyOnWriteArrayList<>();

    public static synchronized QBChatService getInstance() {
        if (sInstance == null) {
            sInstance = new QBChatService();
        }
        return sInstance;
    }

    public void connect() throws Exception {
    }

    public Collection<ConnectionListener> getConnectionListeners() {
        return mConnectionListeners;
    }

    /**
     * Closes the service; the next getInstance gives a new one.
     */
    public void destroy() {
        synchronized (QBChatService.class) {
            mConnectionListeners.clear();
            sInstance = null;
        }
    }
}
