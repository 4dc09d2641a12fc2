/*
 * Application subclass that stores itself in a static field when constructed, so any code can
 * reach it through getInstance. At startup it installs a CrashLogger as the process-wide handler
 * for uncaught exceptions and gives the UPnP stack an XmlParser.
 */
package com.milator;

import android.app.Application;

import ru.elrivik.upnpstack.upnp.UPnP;

import unnamed.CrashLogger;
import unnamed.XmlParser;

public class AirWemoApplication extends Application {

    private static AirWemoApplication instance;

    public AirWemoApplication() {
        setInstance(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set the Thread Exception Handler
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogger());
        UPnP.setXMLParser(new XmlParser());
    }

    public static AirWemoApplication getInstance() {
        return instance;
    }

    private static void setInstance(AirWemoApplication airWemoApplication) {
        instance = airWemoApplication;
    }

}
