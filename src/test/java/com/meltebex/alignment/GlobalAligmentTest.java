/*
 * Checks GlobalAligment's final score and the alignments printed by traceBack. It also checks that
 * GlobalAligmentOrg prints each tied alignment and finishes. traceBack output is captured by
 * temporarily replacing System.out.
 */
package com.meltebex.alignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class GlobalAligmentTest {

    @Test
    public void alignsItsSampleAndPrintsEveryOptimalAlignment() {
        GlobalAligment ga = new GlobalAligment("ATTGACCTGA", "ATCCTGA");
        ga.doAligment();
        // The bottom-right cell of the score matrix holds the global score, 12 for this sample
        // pair.
        assertEquals(12, ga.matric[ga.rowLength - 1][ga.colLength - 1].getValue());
        String text = printed(ga::traceBack);
        assertTrue(text, text.contains("ATTGACCTGA\nA-T--CCTGA\n"));
        assertTrue(text, text.contains("ATTGACCTGA\nAT---CCTGA\n"));
        // a tie at the start cell itself: both of its branches are printed
        GlobalAligment tieAtStart = new GlobalAligment("A", "AA");
        // "A" against "AA" ties in the first cell, so both the "A-" and "-A" alignments must
        // appear.
        tieAtStart.doAligment();
        text = printed(tieAtStart::traceBack);
        assertTrue(text, text.contains("A-\nAA\n") && text.contains("-A\nAA\n"));
    }

    /**
     * The timeout fails the test if traceBack on tied input never returns.
     */
    @Test(timeout = 10000)
    public void orgPrintsEachTiedAlignmentWholeAndStops() {
        GlobalAligmentOrg ga = new GlobalAligmentOrg("AB", "BA");
        ga.doAligment();
        String text = printed(ga::traceBack);
        assertTrue(text, text.contains("-AB\nBA-\n") && text.contains("AB\nBA\n") && text.contains("AB-\n-BA\n"));
    }

    /**
     * System.out is restored in finally even when traceBack throws. Carriage returns are removed,
     * so expected "\n" text also matches on platforms whose line separator is "\r\n".
     */
    private static String printed(Runnable traceBack) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            traceBack.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString().replace("\r", "");
    }
}
