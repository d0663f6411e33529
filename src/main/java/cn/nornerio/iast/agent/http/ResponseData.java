/*
 * Holds a server reply as an integer status plus an untyped data payload, both exposed through
 * plain getters and setters.
 */
package cn.nornerio.iast.agent.http;

/**
 * 服务端应答内容, 如 {"status":1,"data":{"engine.type":"engine"}}
 */
public final class ResponseData {

    private int status;

    private Object data;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
