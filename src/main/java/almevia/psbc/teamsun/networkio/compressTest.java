/*
 * JUnit 4 test class holding one test method, run through its @Test annotation.
 */
package almevia.psbc.teamsun.networkio;

import org.junit.Assert;
import org.junit.Test;

public class compressTest {

    @Test
    public void test() {
        Assert.fail("Not yet implemented");
    }

}
