package de.caldetix.lokin.stubs;

/**
 * Stand-in for the chat backend (REST) and its blob storage, served by {@link StubServer}.
 */
final class ChatBackend {

    static void register(StubServer server) {
    }
}
