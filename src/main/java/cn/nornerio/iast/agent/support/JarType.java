/*
 * Jar kinds, each carrying a type string, where ENGINE and RASP share "engine".
 */
package cn.nornerio.iast.agent.support;

/**
 * JAR包类型
 *
 *
 */
public enum JarType {

    ENGINE("engine"),
    IASTAUTH("iastAuth"),
    RASP("engine");

    private String type;

    private JarType(String type) {
        this.type = type;
    }

    public final String getType() {
        return this.type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    /**
     * 获取jarType
     * @param type
     */
    public static String getJarType(String type) {
        // Returns the name of the first constant whose string matches exactly, so "engine" yields
        // ENGINE, never RASP. No match, including null, returns null.
        for (JarType jarType : JarType.values()) {
            if (jarType.getType().equals(type)) {
                return jarType.toString();
            }
        }
        return null;
    }
}
