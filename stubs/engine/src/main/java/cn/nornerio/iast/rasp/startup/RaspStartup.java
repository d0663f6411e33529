package cn.nornerio.iast.rasp.startup;

import java.lang.instrument.Instrumentation;

/**
 * Stand-in for the RASP engine's entry point (the real engine is not part of this project): it only
 * reports the arguments the agent started it with.
 */
public final class RaspStartup {

    public static void raspStart(String args, Instrumentation instrumentation) {
        System.out.println("RaspStartup.raspStart " + args);
    }
}
