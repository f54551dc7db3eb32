package org.components;

import static org.junit.Assert.assertEquals;

import javax.swing.JTextArea;

import org.junit.Test;

public class ProtectedTextComponentTest
{
    private static final String SRT = "1\n00:00:01,000 --> 00:00:02,000\nHola\n\n2\n00:00:03,000 --> 00:00:04,000\nAdiós\n\n";

    @Test
    public void protectedLinesRefuseEditsAndFollowTheirText()
    {
        JTextArea area = new JTextArea(SRT);
        ProtectedTextComponent ptc = new ProtectedTextComponent(area);
        ptc.protectLines(0, 1);
        ptc.protectLines(3, 5);

        area.insert("9", 0); // Inside the first counter
        area.replaceRange("", 5, 10); // Touches the first time stamp
        area.replaceRange("", SRT.indexOf("Hola") + 4, SRT.indexOf("Hola") + 6); // Touches the blank line before counter 2
        area.insert("x", SRT.indexOf("2\n00:00:03")); // Inside the second counter
        assertEquals(SRT, area.getText());

        // The second range's Positions shift on by 7, since "Buenos días" has 11 characters and
        // "Hola" has 4.
        area.replaceRange("Buenos días", SRT.indexOf("Hola"), SRT.indexOf("Hola") + 4); // Subtitle text is free
        String moved = SRT.replace("Hola", "Buenos días");
        area.insert("x", moved.indexOf("2\n00:00:03")); // The protected range moved with its text
        area.replaceRange("", moved.indexOf("00:00:03"), moved.indexOf("00:00:03") + 2);
        assertEquals(moved, area.getText());

        // Text after the last protected line is free.
        area.append("3\n");
        assertEquals(moved + "3\n", area.getText());

        new ProtectedTextComponent(area); // Takes over: the earlier protection is gone
        area.replaceRange("7", 0, 1);
        assertEquals("7" + moved.substring(1) + "3\n", area.getText());
    }
}
