package java.lang;

/**
 * Stand-in for the engine's base type that the agent's BaseInjector defines in java.lang.
 */
public class IASTEngineBaseLocator {
}
