/*
 * Runs Main with no arguments while System.out is captured, then checks the Command and Response
 * lines it prints, which are in lowercase hex.
 */
package com.norvatix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class MainTest
{
    @Test
    void loopbackDemoPrintsTheResponseThatWentRoundThePort() throws Exception
    {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try
        {
            Main.main(new String[0]);
            // Polls up to 250 times at 20 ms, about 5 s, for the response line before checking.
            for (int i = 0; i < 250 && !out.toString().contains("Response:"); i++)
                Thread.sleep(20);
        }
        finally
        {
            // Restored in finally so later tests print normally even if main throws.
            System.setOut(stdout);
        }
        assertTrue(out.toString().contains("Command: 64000207080100000000000000\n"), out.toString());
        assertTrue(out.toString().contains("Response: 640002071c0001554e4b4e4f574e00000000000000000000000000000000000822\n"), out.toString());
    }
}
