/*
 * Checked exception for engine loading failures, with an optional underlying cause.
 */
package cn.nornerio.iast.agent.error;

public class EngineException extends Exception {

    public EngineException(String message) {
        super(message);
    }
    public EngineException(Throwable cause,String message) {
        super(message, cause);
    }
}
