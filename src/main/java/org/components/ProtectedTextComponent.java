package org.components;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.JTextComponent;

/** Keeps whole lines of a text component (the counters and time stamps of subtitles) from being changed. */
public class ProtectedTextComponent
{
    private Document document;
    private List<Position[]> ranges = new ArrayList<Position[]>(); // First character and last character (a line end) of each protected range

    /** Takes over the component's document: protections of any earlier ProtectedTextComponent are gone. */
    public ProtectedTextComponent(JTextComponent component)
    {
        document = component.getDocument();
        ((AbstractDocument) document).setDocumentFilter(new DocumentFilter()
        {
            @Override
            public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException
            {
                // An insert is refused anywhere from a range's first character through its line
                // end. Right after the line end it goes through.
                if (!isProtected(offset, 0))
                    super.insertString(fb, offset, text, attr);
            }

            @Override
            public void remove(FilterBypass fb, int offset, int length) throws BadLocationException
            {
                if (!isProtected(offset, length))
                    super.remove(fb, offset, length);
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException
            {
                // Typing without a selection arrives here with length 0, so it is judged as an
                // insert.
                if (!isProtected(offset, length))
                    super.replace(fb, offset, length, text, attrs);
            }
        });
    }

    /** Protects the lines from firstLine to lastLine (0-based, both included). */
    public void protectLines(int firstLine, int lastLine)
    {
        Element root = document.getDefaultRootElement();
        // A line number past the last line has no element, so this throws before anything is
        // stored.
        int start = root.getElement(firstLine).getStartOffset();
        // The last line's end offset is one past the document length. The minimum keeps end - 1 on
        // a real character.
        int end = Math.min(root.getElement(lastLine).getEndOffset(), document.getLength());
        try
        {
            // Positions move with edits made before them, so a range stays on its lines. The end
            // is held on the last character: a Position just after the range would be pushed on by
            // text inserted there, and the range would grow over that text.
            ranges.add(new Position[] { document.createPosition(start), document.createPosition(end - 1) });
        }
        catch (BadLocationException e)
        {
            e.printStackTrace();
        }
    }

    // An insert (length 0) inside a protected range, or a removal that touches one
    private boolean isProtected(int offset, int length)
    {
        for (Position[] range : ranges)
        {
            int start = range[0].getOffset();
            int end = range[1].getOffset() + 1;
            // Example: the range "1\n" at 0 gives start 0 and end 2. Inserts at 0 and 1 are
            // refused and an insert at 2 goes through; removing 1 character at 1 is refused and
            // removing 3 at 2 goes through.
            if (length == 0 ? offset >= start && offset < end : offset < end && offset + length > start)
                return true;
        }
        return false;
    }
}
