/*
 * Runs whole translation jobs through a MainView. Before the class, the local service starts on a
 * free port and the "translator" user preferences are pointed at it. translate fills the window's
 * fields, presses Translate and polls until the run ends. The tests cover each spell-check choice,
 * a pair that is transliterated, a block without a time stamp, and the paid and unpaid enhanced
 * service. They also check whether the counters stay protected afterwards.
 */
package translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static translator.MainViewTest.onEdt;

import java.io.File;
import java.util.prefs.Preferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ServiceStandIn;

/** The translation jobs through MainView, with the online services' stand-in in stubs/ behind the proxy preferences. */
public class TranslationTest
{
    private static ServiceStandIn standIn;

    @BeforeClass
    public static void startStandIn() throws Exception
    {
        // Port 0 lets the system choose a free port, which port() then reports.
        standIn = new ServiceStandIn(0, new File("stubs/google.p12"));
        Preferences prefs = Preferences.userRoot().node("translator");
        // These keys in the shared user node point the window's proxy and spell server at the
        // local service; flush writes them before any MainView is opened.
        prefs.put("useProxy", "1");
        prefs.put("proxyHost", "127.0.0.1");
        prefs.put("proxyPort", Integer.toString(standIn.port()));
        prefs.put("socksProxy", "2");
        prefs.put("spellServer", "127.0.0.1:" + standIn.port());
        prefs.flush();
    }

    @AfterClass
    public static void stopStandIn() throws Exception
    {
        standIn.close();
    }

    static String block(int counter, String time, String text)
    {
        // For example, block(1, "1", "Hola") gives "1\n00:00:01,000 --> 00:00:01,900\nHola\n\n";
        // time must be one digit, since "12" would give "00:00:012".
        return counter + "\n00:00:0" + time + ",000 --> 00:00:0" + time + ",900\n" + text + "\n\n";
    }

    /** Pastes the text, chooses languages and spell-check, presses Translate and waits for the end. */
    static MainView translate(final MainView view, final String srt, final String from, final String to, final int spellType) throws Exception
    {
        onEdt(() -> {
            view.textArea.setText(srt);
            view.fromLang.setText(from);
            view.toLang.setText(to);
            view.spellChoice.setSelectedIndex(spellType);
            // Emptied here so the loop below can tell when this run has written its result.
            view.jTextFieldError.setText(""); // Filled again at the end of the run
            view.translateButton.doClick();
            return null;
        });
        // Waits until the result field is filled and the button is enabled again, polling up to
        // 600 times at 100 ms, about 60 seconds.
        for (int i = 0; i < 600 && (view.jTextFieldError.getText().isEmpty() || !view.translateButton.isEnabled()); i++)
            Thread.sleep(100);
        // If the wait timed out mid-run, the button is still disabled and the test fails here.
        assertTrue(view.translateButton.isEnabled());
        return view;
    }

    @Test
    public void translatesEachSubtitleWithItsOwnTimeStamp() throws Exception
    {
        final MainView view = MainViewTest.openMainView();
        onEdt(() -> { view.autoSpellCheckMenu.doClick(); return null; }); // Auto Spell-Check: off during the run, on again after it
        translate(view, block(1, "1", "<i>the cat is in the house</i>") + block(2, "2", "[music]") + block(3, "3", "where is my friend? the cat is in the house."), "en", "es", 3);
        // Expected: the "[music]" block is dropped, the third block is renumbered 2 but keeps its
        // own time "3", its two sentences go on separate lines, and the italic tags survive around
        // the translation.
        assertEquals(block(1, "1", "<i>El gato es en la casa.</i>") + block(2, "3", "Dónde es mi amigo?\nEl gato es en la casa."), view.textArea.getText());
        assertEquals("Lines with errors: n/a", view.jTextFieldError.getText());
        assertTrue(view.getTitle().startsWith("SRT Translator - elapsed time:"));
        // The progress bar is expected back at 0 once the run has finished.
        assertEquals(0, view.progressBar.getValue());
        // Auto Spell-Check was ticked before the run, so underlining should come back afterwards;
        // this waits up to 10 seconds for it.
        for (int i = 0; i < 100 && view.textArea.getHighlighter().getHighlights().length == 0; i++)
            Thread.sleep(100);
        assertTrue(view.textArea.getHighlighter().getHighlights().length > 0);
        onEdt(() -> { view.textArea.replaceRange("7", 0, 1); return null; }); // "Keep timestamps protected" not ticked: protection cleared
        assertTrue(view.textArea.getText().startsWith("7\n"));
        view.dispose();
    }

    @Test
    public void googleTranslateSpellCheckCorrectsBeforeTranslating() throws Exception
    {
        // Spell type 1 is Google Translate spell-check, so "freind" should be corrected before
        // translating.
        MainView view = translate(MainViewTest.openMainView(), block(1, "1", "where is my freind"), "en", "es", 1);
        assertEquals(block(1, "1", "Dónde es mi amigo."), view.textArea.getText());
        view.dispose();
    }

    @Test
    public void customSearchSpellCheckCorrectsBeforeTranslating() throws Exception
    {
        // Spell type 0 is Custom Search spell-check, expected to give the same corrected result.
        MainView view = translate(MainViewTest.openMainView(), block(1, "1", "where is my freind"), "en", "es", 0);
        assertEquals(block(1, "1", "Dónde es mi amigo."), view.textArea.getText());
        view.dispose();
    }

    @Test
    public void russianIsTransliteratedByRules() throws Exception
    {
        MainView view = translate(MainViewTest.openMainView(), block(1, "1", "дзе мой сябар Ivan?"), "be", "ru", 3);
        assertEquals(block(1, "1", "Где мой друг иван?"), view.textArea.getText()); // The name left in Latin letters comes out in Cyrillic
        view.dispose();
    }

    @Test
    public void blockWithoutTimeStampIsNamedAndOthersTranslated() throws Exception
    {
        final MainView view = MainViewTest.openMainView();
        onEdt(() -> { view.keepTimestampsMenu.setSelected(true); return null; });
        // The middle block has no time stamp: it should be reported as error 1 and left out, while
        // the third block keeps its counter 3 and is not renumbered.
        translate(view, block(1, "1", "the cat") + "2\nno time stamp\n\n" + block(3, "3", "the house"), "en", "es", 3);
        assertEquals("Lines with errors: 1", view.jTextFieldError.getText());
        assertEquals(block(1, "1", "El gato.") + block(3, "3", "La casa."), view.textArea.getText());
        onEdt(() -> { view.textArea.replaceRange("7", 0, 1); return null; }); // "Keep timestamps protected" ticked
        assertTrue(view.textArea.getText().startsWith("1\n"));
        view.dispose();
    }

    @Test
    public void unpaidEnhancedSpellCheckTranslatesNothing() throws Exception
    {
        String srt = block(1, "1", "where is my friend");
        // Spell type 2 with the service unpaid: the text is expected to come back untouched.
        MainView view = translate(MainViewTest.openMainView(), srt, "en", "es", 2);
        assertEquals(srt, view.textArea.getText());
        Preferences prefs = Preferences.userRoot().node("translator");
        try
        {
            // The added path sends the enhanced-service request to a path the local service
            // answers with 404.
            prefs.put("spellServer", "127.0.0.1:" + standIn.port() + "/elsewhere"); // A server without the service
            translate(view, srt, "en", "es", 2);
            // Such a failure is expected to be reported as "0-0", again with the text unchanged.
            assertEquals("Lines with errors: 0-0", view.jTextFieldError.getText());
            assertEquals(srt, view.textArea.getText());
        }
        finally
        {
            prefs.put("spellServer", "127.0.0.1:" + standIn.port());
        }
        view.dispose();
    }

    @Test
    public void paidEnhancedSpellCheckTranslatesAllSubtitlesInOneRequest() throws Exception
    {
        // A static flag on the local service, read by its connection threads; the finally block
        // resets it so later tests see the unpaid service again.
        ServiceStandIn.paid = true;
        try
        {
            MainView view = translate(MainViewTest.openMainView(), block(1, "1", "<i>the cat is in the house</i>") + block(2, "2", "[music]") + block(3, "3", "where is my freind"), "en", "es", 2);
            assertEquals(block(1, "1", "<i>El gato es en la casa.</i>") + block(2, "3", "Dónde es mi amigo."), view.textArea.getText());
            view.dispose();
        }
        finally
        {
            ServiceStandIn.paid = false;
        }
    }
}
