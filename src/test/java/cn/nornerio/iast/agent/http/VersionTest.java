/*
 * Unit tests for comparing Version values, EngineBase equality and the length limit on version
 * text.
 */
package cn.nornerio.iast.agent.http;

import cn.nornerio.iast.agent.engine.EngineBase;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class VersionTest {

    @Test
    public void comparesDottedNumbersPartByPart() {
        assertEquals(1, new Version("1.0.10").compareVersion(new Version("1.0.9")));
        // Surrounding quotes are expected to be ignored and missing parts to count as zero; null
        // compares as lower.
        assertEquals(0, new Version("\"1.0\"").compareVersion(new Version("1.0.0")));
        assertEquals(1, new Version("1.0").compareVersion(null));
    }

    @Test
    public void enginesOfEqualVersionsAreEqual() {
        EngineBase engine = new EngineBase();
        engine.setVersion(new Version("1.0"));
        EngineBase same = new EngineBase();
        same.setVersion(new Version("1.0.0"));
        assertEquals(engine, same);
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsValuesLongerThanTenCharacters() {
        // Sixteen characters, past the ten-character limit the test name states.
        new Version("<html>404</html>");
    }
}
