/*
 * Pairs an engine jar file with its version and makes the version its only identity: equality,
 * hashing and ordering all ignore the jar file.
 */
package cn.nornerio.iast.agent.engine;

import cn.nornerio.iast.agent.http.Version;

import java.util.Objects;
import java.util.jar.JarFile;

public class EngineBase implements Comparable {

    protected Version version;
    protected JarFile jarFile;

    public final JarFile getJarFile() {
        return jarFile;
    }

    public final void setJarFile(JarFile jarFile) {
        this.jarFile = jarFile;
    }

    public final Version getVersion() {
        return version;
    }

    public final void setVersion(Version version) {
        this.version = version;
    }


    @Override
    public boolean equals(Object anObject) {
        if (anObject instanceof EngineBase) {
            EngineBase other = (EngineBase)anObject;
            // Two different jar files with the same version count as equal.
            return other.version.equals(version);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(version);
    }

    @Override
    public int compareTo(Object anotherObj) {
        // The argument must be an EngineBase; its version calls compareVersion, the reverse of the
        // usual order, so sorting runs opposite to compareVersion.
        EngineBase other = (EngineBase)anotherObj;
        return other.version.compareVersion(version);
    }
}
