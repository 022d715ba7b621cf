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
        assertEquals(12, ga.matric[ga.rowLength - 1][ga.colLength - 1].getValue());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            ga.traceBack();
        } finally {
            System.setOut(out);
        }
        String text = printed.toString().replace("\r", "");
        assertTrue(text, text.contains("ATTGACCTGA\nA-T--CCTGA\n"));
        assertTrue(text, text.contains("ATTGACCTGA\nAT---CCTGA\n"));
    }
}
