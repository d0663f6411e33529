package cn.nornerio.iast.agent.http;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class VersionTest {

    @Test
    public void comparesDottedNumbersPartByPart() {
        assertEquals(1, new Version("1.0.10").compareVersion(new Version("1.0.9")));
        assertEquals(0, new Version("\"1.0\"").compareVersion(new Version("1.0.0")));
        assertEquals(1, new Version("1.0").compareVersion(null));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsValuesLongerThanTenCharacters() {
        new Version("<html>404</html>");
    }
}
