/*
 * Swaps System.out for a UTF-8 buffer, runs Main.main with no arguments, and restores the real
 * stream in finally even if main throws. It then checks that the trimmed output is exactly the one
 * greeting.
 */
package almevia.psbc.teamsun.networkio;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MainTest {

    @Test
    public void printsItsGreeting() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("主函数", printed.toString("UTF-8").trim());
    }
}
