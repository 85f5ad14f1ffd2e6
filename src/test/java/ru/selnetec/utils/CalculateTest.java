package ru.selnetec.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalculateTest {
    private static String calc(String text, String... parameters) {
        return new Calculate(text, Arrays.asList(parameters)).calculate();
    }

    @Test
    public void evaluatesLeftToRightWithParameters() {
        assertEquals("20.0", calc("2 + 3 * 4"));
        assertEquals("3.5", calc("%1/%2", "7", "2"));
        assertEquals("144.0", calc("%1*12", "12"));
        assertEquals("5.0", calc("5/0"));
    }

    @Test
    public void comparisonsGiveOneOrZero() {
        assertEquals("1.0", calc("%1>=10", "10"));
        assertEquals("0.0", calc("3==4"));
        assertEquals("0", calc("%2+1", "1"));
    }

    @Test
    public void missingLaterParameterKeepsTheTotalSoFar() {
        assertEquals("1.0", calc("%1+%2", "1"));
    }
}
