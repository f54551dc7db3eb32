/*
 * Builds the translator window and wires its controls. The Translate button hands work to a new
 * Translator thread: the text area's contents, the trimmed language codes, the chosen spell-check
 * index as a string, and the window's own widgets. The Find / Replace item opens a Search on the
 * same text area. The Auto Spell-Check item switches JOrtho's underlining on that area. The JOrtho
 * dictionaries are registered once in the static block, before any window exists, and main builds
 * and shows the window on the Swing event thread.
 */
package translator;

import com.teamunify.i18n.I;

import io.github.geniot.jortho.SpellChecker;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.components.ProtectedTextComponent;

/** The main window: the program's start, which joins the text area, Translator and Search. */
public class MainView extends JFrame
{
    static final long serialVersionUID = 1710447645687634671L;
    /**
     * These fields are package-private, and the tests in the translator package drive and read the
     * window through them directly.
     */
    JTextArea textArea = new JTextArea(25, 60);
    JTextField fromLang = new JTextField("en", 4);
    JTextField toLang = new JTextField("es", 4);
    /**
     * The order of these four entries fixes the numbers Translator receives: 0 Custom Search, 1
     * Google Translate, 2 the enhanced service, 3 none, as TranslationTest uses them, so
     * reordering changes which check runs.
     */
    JComboBox<String> spellChoice = new JComboBox<String>(new String[] { I.tr("Google Custom Search spell-check"), I.tr("Google Translate spell-check"), I.tr("Enhanced spell-check service"), I.tr("No spell-check") }); // The selected index is the spellType
    JButton translateButton = new JButton(I.tr("Translate"));
    JProgressBar progressBar = new JProgressBar();
    /**
     * Holds the result line of a run, such as "Lines with errors: n/a"; TranslationTest treats its
     * being filled again as the sign that a run has ended.
     */
    JTextField jTextFieldError = new JTextField(30);
    JCheckBoxMenuItem autoSpellCheckMenu = new JCheckBoxMenuItem(I.tr("Auto Spell-Check"));
    JCheckBoxMenuItem keepTimestampsMenu = new JCheckBoxMenuItem(I.tr("Keep timestamps protected"));
    JMenuItem searchMenu = new JMenuItem(I.tr("Find / Replace"));
    /**
     * Stays null where the platform has no system tray, and that null is what Translator then
     * receives.
     */
    private TrayIcon trayIcon;
    private ProtectedTextComponent ptcArea;

    static
    {
        SpellChecker.registerDictionaries(MainView.class.getResource("/dictionaries.cnf"), "en"); // Once at start; the dictionaries lie at the root of the JOrtho jar
    }

    public MainView()
    {
        super("SRT Translator");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        if (SystemTray.isSupported())
        {
            // A blank, fully transparent 16x16 image, so the icon shows no picture, only its
            // tooltip text.
            trayIcon = new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "SRT Translator");
            try
            {
                SystemTray.getSystemTray().add(trayIcon);
            }
            catch (AWTException e)
            {
                e.printStackTrace();
            }
        }
        // Index 3 is "No spell-check", the default until the user picks another.
        spellChoice.setSelectedIndex(3);
        jTextFieldError.setEditable(false);
        // Inside the anonymous listener "this" is the listener, so the frame is captured here to
        // be passed to Translator.
        final JFrame mView = this;
        translateButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                SpellChecker.enableAutoSpell(textArea, false); // Translator turns it on again at the end
                // start() runs Translator on its own thread, so actionPerformed returns at once
                // and the event thread stays free; Translator also gets the button, which the
                // tests expect disabled during a run and enabled again after it.
                new Translator(textArea.getText(), fromLang.getText().trim(), toLang.getText().trim(), textArea, progressBar, autoSpellCheckMenu, keepTimestampsMenu, Integer.toString(spellChoice.getSelectedIndex()), trayIcon, mView, ptcArea, jTextFieldError, translateButton).start();
            }
        });
        searchMenu.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                new Search(textArea).setVisible(true);
            }
        });
        autoSpellCheckMenu.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                // The item has already toggled when the listener runs, so isSelected gives the new
                // state: ticked turns underlining on, unticked off.
                SpellChecker.enableAutoSpell(textArea, autoSpellCheckMenu.isSelected());
            }
        });
        JMenu menu = new JMenu(I.tr("Edit"));
        menu.add(searchMenu);
        menu.add(autoSpellCheckMenu);
        menu.add(keepTimestampsMenu);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(menu);
        setJMenuBar(menuBar);
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel(I.tr("From:")));
        top.add(fromLang);
        top.add(new JLabel(I.tr("To:")));
        top.add(toLang);
        top.add(spellChoice);
        top.add(translateButton);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(progressBar, BorderLayout.CENTER);
        bottom.add(jTextFieldError, BorderLayout.EAST);
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);
        getContentPane().add(bottom, BorderLayout.SOUTH);
        // pack sizes the frame to its parts' preferred sizes, here mainly the 25-row, 60-column
        // text area; a null reference component then centres it on the screen.
        pack();
        setLocationRelativeTo(null);
    }

    public static void main(String[] args)
    {
        // Swing components must be built and shown on the event thread, so main only queues the
        // work.
        EventQueue.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                new MainView().setVisible(true);
            }
        });
    }
}
