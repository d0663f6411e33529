/*
 * Tests AgentConfig lookup order and parsing. Its state and the test.key system property stay set
 * after each test, so the tests share them.
 */
package cn.nornerio.iast.agent.support;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class AgentConfigTest {

    @Test
    public void putWinsOverArgsWhichWinOverSystemProperties() {
        System.setProperty("test.key", "property");
        assertEquals("property", AgentConfig.get("test.key"));
        // An entry with two '=' or an empty value is expected to be dropped, so both read back
        // null.
        AgentConfig.loadArgs("test.key=arg,test.bad=a=b,test.empty=");
        assertEquals("arg", AgentConfig.get("test.key"));
        AgentConfig.put("test.key", "put");
        assertEquals("put", AgentConfig.get("test.key"));
        assertNull(AgentConfig.get("test.bad"));
        assertNull(AgentConfig.get("test.empty"));
    }

    @Test
    public void booleanIsNullUnlessTrueOrFalse() {
        // TRUE matches regardless of case, but any other word such as "yes" gives null rather than
        // false.
        AgentConfig.loadArgs("test.yes=TRUE,test.maybe=yes");
        assertEquals(Boolean.TRUE, AgentConfig.getBoolean("test.yes"));
        assertNull(AgentConfig.getBoolean("test.maybe"));
    }
}
