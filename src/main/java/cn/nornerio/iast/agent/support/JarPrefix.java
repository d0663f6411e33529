/*
 * Maps a jar type to its file-name prefix: IASTAUTH gets "iastauth-", every other type "engine-".
 */
package cn.nornerio.iast.agent.support;

/**
 * JAR包命名前缀
 *
 */
public final class JarPrefix {

    public static String getPrefix(JarType jarType) {
        switch (jarType) {
            case IASTAUTH:
                return "iastauth-";
            default:
                return "engine-";
        }
    }
}
