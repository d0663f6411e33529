/*
 * Concrete subclass of ConfigSupport that only inherits its static behaviour.
 */
package cn.nornerio.iast.agent.loader;

public final class DefaultConfigSupport extends ConfigSupport {

}
