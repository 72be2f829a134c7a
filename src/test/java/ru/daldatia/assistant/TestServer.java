package ru.daldatia.assistant;

import server.ReplacementServer;

/** Starts the replacement server once per test JVM and points Constants_app.domain at it. */
public class TestServer {

    public static ReplacementServer server;

    public static synchronized ReplacementServer start() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port, and url() gives the address in use.
            server = ReplacementServer.start(0, "stubs/server/instruments.csv");
            System.setProperty("assistant.domain", server.url());
        }
        return server;
    }
}
