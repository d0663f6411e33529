/*
 * Holds one HTTP header as a mutable name and value pair.
 */
package cn.nornerio.iast.agent.http;

public final class Header {

    public String name;

    public String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
