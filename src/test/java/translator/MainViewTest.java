/*
 * Drives MainView from the test thread. onEdt runs each step on the Swing event thread and waits
 * for its result. components walks the component tree to find fields and buttons, and click
 * presses buttons by their label. One test opens Find / Replace through the menu and checks
 * finding, case sensitivity, replacing and the empty search text. The other toggles Auto
 * Spell-Check and waits for the highlight count to change.
 */
package translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class MainViewTest
{
    /**
     * The call runs on the event thread while the test thread blocks; an exception thrown there
     * comes back from task.get wrapped in an ExecutionException, so the test fails with it.
     */
    static <T> T onEdt(Callable<T> call) throws Exception
    {
        FutureTask<T> task = new FutureTask<T>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /**
     * Depth-first in getComponents order, parents before their children, so index 0 is the first
     * match in layout order; every Swing component is a Container, so all nested panels are
     * searched.
     */
    static <T extends Component> List<T> components(Container parent, Class<T> type)
    {
        List<T> found = new ArrayList<T>();
        for (Component c : parent.getComponents())
        {
            if (type.isInstance(c))
                found.add(type.cast(c));
            if (c instanceof Container)
                found.addAll(components((Container) c, type));
        }
        return found;
    }

    /**
     * Presses every button whose label equals the text, each on the event thread and waited for; a
     * label that matches nothing does nothing, silently.
     */
    static void click(Container parent, String text) throws Exception
    {
        for (final AbstractButton button : components(parent, AbstractButton.class))
            if (button.getText().equals(text))
                onEdt(() -> { button.doClick(); return null; });
    }

    static MainView openMainView() throws Exception
    {
        return onEdt(() -> { MainView view = new MainView(); view.setVisible(true); return view; });
    }

    @Test
    public void findReplaceThroughTheMenu() throws Exception
    {
        final MainView view = openMainView();
        onEdt(() -> { view.textArea.setText("Cat cat CAT"); return null; });
        // invokeLater rather than onEdt: showing the dialog blocks the event-thread call until it
        // closes, so waiting on it here would hang the test.
        SwingUtilities.invokeLater(() -> view.searchMenu.doClick()); // The dialog is modal
        Search search = null;
        // Polls up to 100 times at 100 ms, about 10 seconds; if no Search appears, search stays
        // null and the next line throws.
        for (int i = 0; i < 100 && search == null; i++, Thread.sleep(100))
            for (Window w : Window.getWindows())
                if (w instanceof Search && w.isShowing())
                    search = (Search) w;
        final Container dialog = search.getContentPane();
        // Relies on layout order: the first text field in the dialog is the search text and the
        // second the replacement.
        final JTextField find = components(dialog, JTextField.class).get(0);
        final JTextField replace = components(dialog, JTextField.class).get(1);
        final JCheckBox caseSensitive = components(dialog, JCheckBox.class).get(0);

        onEdt(() -> { find.setText("cat"); view.textArea.setCaretPosition(0); return null; });
        click(dialog, "Find");
        // From caret 0 the case-insensitive search first matches "Cat" at 0, and the next Find
        // moves on to "cat" at 4.
        assertEquals("Cat", view.textArea.getSelectedText());
        click(dialog, "Find");
        assertEquals(4, view.textArea.getSelectionStart());

        onEdt(() -> { caseSensitive.setSelected(true); view.textArea.setCaretPosition(0); return null; });
        click(dialog, "Find");
        // Case-sensitive, "cat" occurs only at 4, so the first Find lands there and the next finds
        // nothing more.
        assertEquals(4, view.textArea.getSelectionStart());
        click(dialog, "Find"); // No further exact match: the selection stays
        assertEquals(4, view.textArea.getSelectionStart());

        onEdt(() -> { caseSensitive.setSelected(false); replace.setText("dog"); view.textArea.setCaretPosition(0); return null; });
        click(dialog, "Find");
        click(dialog, "Replace");
        // Replace changes only the selected "Cat" at 0; offsets stay put since "dog" has the same
        // length.
        assertEquals("dog cat CAT", view.textArea.getText());
        assertEquals(4, view.textArea.getSelectionStart()); // Moved on to the next match
        click(dialog, "Replace All");
        assertEquals("dog dog dog", view.textArea.getText());

        onEdt(() -> { find.setText("dog"); replace.setText("big dog"); view.textArea.setCaretPosition(0); return null; });
        click(dialog, "Find");
        click(dialog, "Find");
        click(dialog, "Find"); // The last match
        // "big dog" contains "dog", so Replace All must not match again inside text it has just
        // inserted; three matches give three replacements.
        click(dialog, "Replace All"); // From the top, and the replacement holds the match
        assertEquals("big dog big dog big dog", view.textArea.getText());

        onEdt(() -> { view.textArea.setText("a cat (or two)."); find.setText("two)."); view.textArea.select(0, 1); return null; });
        click(dialog, "Replace"); // The selection is no match: the next match of the text as typed is selected instead
        assertEquals("a cat (or two).", view.textArea.getText());
        assertEquals("two).", view.textArea.getSelectedText());

        // With empty search text, nothing is selected, and Replace and Replace All leave the text
        // unchanged.
        onEdt(() -> { find.setText(""); view.textArea.setCaretPosition(0); return null; });
        click(dialog, "Find");
        assertNull(view.textArea.getSelectedText());
        click(dialog, "Replace");
        click(dialog, "Replace All");
        assertEquals("a cat (or two).", view.textArea.getText());

        click(dialog, "Close");
        assertFalse(search.isShowing());
        view.dispose();
    }

    @Test
    public void autoSpellCheckUnderlinesMisspelledWords() throws Exception
    {
        final MainView view = openMainView();
        onEdt(() -> { view.textArea.setText("This sentense has a mistake"); view.autoSpellCheckMenu.doClick(); return null; });
        // Underlining comes asynchronously, so this waits up to 30 seconds for it; exactly one
        // highlight is expected, for "sentense".
        for (int i = 0; i < 300 && view.textArea.getHighlighter().getHighlights().length == 0; i++)
            Thread.sleep(100);
        assertEquals(1, view.textArea.getHighlighter().getHighlights().length);
        onEdt(() -> { view.autoSpellCheckMenu.doClick(); return null; });
        // The second click unticks the item; this waits up to 5 seconds for the highlights to go.
        for (int i = 0; i < 50 && view.textArea.getHighlighter().getHighlights().length > 0; i++)
            Thread.sleep(100);
        assertEquals(0, view.textArea.getHighlighter().getHighlights().length);
        view.dispose();
    }
}
