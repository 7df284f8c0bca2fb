package com.eldador.tracker;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.StandInServer;

/** Tests whose jobs reach the servers: the stand-in server runs on loopback around each test class. */
public abstract class StandInServerTest {
    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
