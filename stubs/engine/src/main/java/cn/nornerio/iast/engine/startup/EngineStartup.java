package cn.nornerio.iast.engine.startup;

/**
 * Stand-in for the engine's removal hook (the real engine is not part of this project): it only
 * reports that the agent called it.
 */
public final class EngineStartup {

    public static void removeTransformer() {
        System.out.println("EngineStartup.removeTransformer");
    }
}
