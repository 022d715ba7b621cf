/*
 * Checks that Helper.splitWithFrame splits on commas but not inside frames. Parenthesis frames
 * stay in the output, while a single quote character used for both ends is removed.
 */
package com.meltebex.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class HelperTest {

    @Test
    public void splitWithFrameKeepsSeparatorsInsideFrames() {
        assertArrayEquals(new String[] { "Pears", "(Philadelphia,PA)", "(Yellow,Dijkstra)" },
                Helper.splitWithFrame("Pears,(Philadelphia,PA),(Yellow,Dijkstra)", ",", "(", ")"));
        assertArrayEquals(new String[] { "a", "b,c", "d" }, Helper.splitWithFrame("a,\"b,c\",d", ",", "\""));
    }
}
