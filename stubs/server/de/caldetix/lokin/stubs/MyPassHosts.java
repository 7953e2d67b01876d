package de.caldetix.lokin.stubs;

/**
 * Stand-in for the AppConnect (MyPass) and P4S hosts, served by {@link StubServer}.
 */
final class MyPassHosts {

    static void register(StubServer server) {
    }
}
