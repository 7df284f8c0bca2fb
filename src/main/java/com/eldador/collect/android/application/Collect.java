package com.eldador.collect.android.application;

import android.app.Application;

/**
 * The application object of the form engine. It publishes the running instance so that the
 * photo capture and the service checks can reach it.
 */
public class Collect extends Application {
    private static Collect singleton = null;

    public static Collect getInstance() {
        return singleton;
    }

    @Override
    public void onCreate() {
        singleton = this;
        super.onCreate();
    }
}
