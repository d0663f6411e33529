package cn.nornerio.iast.startup;

import java.lang.instrument.Instrumentation;

/**
 * Stand-in for the IAST engine's entry point (the real engine is not part of this project): it only
 * reports the arguments the agent started it with.
 */
public final class IASTBootstrap {

    public static void startAll(String args, Instrumentation instrumentation) {
        System.out.println("IASTBootstrap.startAll " + args);
    }
}
