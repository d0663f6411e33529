/*
 * Engine exception taking the message first, passed to the cause-first parent constructor.
 */
package cn.nornerio.iast.agent.error;

public final class WrappedEngineException extends EngineException {
    public WrappedEngineException(String message,Throwable cause) {
        super(cause,message);
    }
}
