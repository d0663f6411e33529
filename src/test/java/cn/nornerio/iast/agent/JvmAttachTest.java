/*
 * Checks JvmAttach.loadProperties on a mix of options, -D prefixes, a value split across entries,
 * duplicates and blank entries.
 */
package cn.nornerio.iast.agent;

import org.junit.Test;

import java.util.Properties;

import static org.junit.Assert.assertEquals;

public class JvmAttachTest {

    @Test
    public void readsOptionsAndAgentArguments() {
        // ".b/" is expected to join the previous value, the repeated token to collapse, and "-"
        // and " " to add nothing: four keys in all.
        Properties properties = JvmAttach.loadProperties(new String[]{
                "-pid=12,34", "-d", "-Dserver.host=http://h/a", ".b/", "agent.token=t", "agent.token=t", "-", " "});
        assertEquals("12,34", properties.getProperty("pid"));
        assertEquals("", properties.getProperty("d"));
        assertEquals("http://h/a.b/", properties.getProperty("server.host"));
        assertEquals("t", properties.getProperty("agent.token"));
        assertEquals(4, properties.size());
    }
}
