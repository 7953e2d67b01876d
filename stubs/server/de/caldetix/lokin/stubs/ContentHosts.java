package de.caldetix.lokin.stubs;

/**
 * Stand-in for the config, timetable, realtime, news feed, station shopping and DB SSO hosts, served by {@link StubServer}.
 */
final class ContentHosts {

    static void register(StubServer server) {
    }
}
