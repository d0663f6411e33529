package cn.nornerio.iast.agent.support;

/**
 * 日志控制
 *
 */
public final class LogState {

    /**
     * Read by the log thread's loop. Once it is false, that thread exits and later messages are
     * only written by refresh().
     */
    public static volatile boolean running = true;

    /**
     * True while premain runs a start attempt.
     */
    public static volatile boolean agentMain = false;
}
