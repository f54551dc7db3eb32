/*
 * Provides a modal find-and-replace dialog over a JTextArea passed in by the caller, searching for
 * the typed text literally rather than as a regular expression. Editing the find field or toggling
 * the case box rebuilds the shared pattern and matcher against the text area's current content,
 * and Find, Replace and Replace All then drive that matcher. Find searches onward from the end of
 * the current selection and selects the next hit. Replace swaps a selected hit and selects the
 * following one, while Replace All works from the top of the text to its end. After each
 * replacement a fresh matcher is made, because a matcher scans the text as it stood when it was
 * created.
 */
package translator;

import com.teamunify.i18n.I;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class Search extends JDialog
{
	/**
	 * Fixed serialization id, since JDialog is Serializable.
	 */
	static final long serialVersionUID = 1710447645687634671L;
	/**
	 * Holds the find text; each edit to it recompiles pattern.
	 */
	private JTextField jText1;
    /**
     * Replacement text, read anew on each replace.
     */
    private JTextField jText2;
    /**
     * When checked the search is case sensitive; when cleared it ignores case with Unicode-aware
     * case folding.
     */
    private JCheckBox jCheckBox1;
    private JTextArea textArea;
    /**
     * Compiled from the quoted find text, so characters such as "." or "*" match only themselves;
     * it stays null until the find field or case box first changes, and the three action handlers
     * compile it themselves in that case.
     */
    private Pattern pattern = null;
    /**
     * Matcher over a snapshot of the text area's text taken when it was made; edits to the text
     * area from outside this dialog are not seen until it is rebuilt.
     */
    private Matcher m = null;
    
    /**
     * The text area is kept, not copied, so replacements change the caller's component directly.
     */
    public Search(JTextArea textArea)
    {
        this.textArea = textArea;
        
        setResizable(false);
        setTitle("Find / Replace");
        setBounds(100, 100, 486, 150);
        
        jText1 = new JTextField();
        jText1.setHorizontalAlignment(SwingConstants.LEFT);
        jText1.setColumns(10);
        // Any insert, removal or attribute change in the find field recompiles, so the pattern
        // follows the field's current text.
        jText1.getDocument().addDocumentListener(new DocumentListener()
        	{
        		@Override
				public void changedUpdate(DocumentEvent evt) {
        			jText1Changed(evt);
				}
        		@Override
				public void removeUpdate(DocumentEvent evt) {
        			jText1Changed(evt);
				}
        		@Override
				public void insertUpdate(DocumentEvent evt) {
        			jText1Changed(evt);
				}
			});
        
        jText2 = new JTextField();
        jText2.setHorizontalAlignment(SwingConstants.LEFT);
        jText2.setColumns(10);
        
        JLabel jLabel1 = new JLabel(I.tr("Find what:" ));
        JLabel jLabel2 = new JLabel(I.tr("Replace with:"));
        
        JButton jButton1 = new JButton(I.tr("Find" ));
        jButton1.addActionListener(new ActionListener()
			{
        		@Override
				public void actionPerformed(ActionEvent evt)
        		{
					textFinder(evt);
				}
			});
        
        JButton jButton2 = new JButton(I.tr("Replace" ));
        jButton2.addActionListener(new ActionListener()
			{
        		@Override
				public void actionPerformed(ActionEvent evt)
        		{
					textReplacer(evt);
				}
			});
        
        JButton jButton3 = new JButton(I.tr("Replace All" ));
        jButton3.addActionListener(new ActionListener()
			{
        		@Override
				public void actionPerformed(ActionEvent evt)
        		{
					textReplacerForAll(evt);
				}
			});
        
        JButton jButton4 = new JButton(I.tr("Close"));
        jButton4.addActionListener(new ActionListener()
			{
        		@Override
				public void actionPerformed(ActionEvent evt)
        		{
					closeFinder(evt);
				}
			});
        
        // Item events fire on both checking and clearing, so each toggle recompiles with the new
        // case mode.
        jCheckBox1 = new JCheckBox(I.tr("Case sensitive"));
        jCheckBox1.addItemListener(new ItemListener()
        	{
        		@Override
				public void itemStateChanged(ItemEvent evt)
        		{
        			jCheckBox1ActionPerformed(evt);
        		}
        	});
        
        // Three columns (labels, text fields with the case box and Close under them, action
        // buttons) over three rows: find, replace, then Replace All beside the case box and Close.
        GroupLayout layout = new GroupLayout(getContentPane());
        layout.setHorizontalGroup(layout.createParallelGroup(Alignment.TRAILING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabel2)
                    .addComponent(jLabel1))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jText1, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
                    .addComponent(jText2, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jCheckBox1)
                        .addGap(18)
                        .addComponent(jButton4, GroupLayout.DEFAULT_SIZE, 137, Short.MAX_VALUE)))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                    .addComponent(jButton3, GroupLayout.DEFAULT_SIZE, 135, Short.MAX_VALUE)
                    .addComponent(jButton1, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 135, Short.MAX_VALUE)
                    .addComponent(jButton2, GroupLayout.DEFAULT_SIZE, 135, Short.MAX_VALUE))
                .addContainerGap())
        );
        
        layout.setVerticalGroup
        (
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jText1, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButton1)
                    .addComponent(jLabel1))
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(18)
                        .addComponent(jLabel2))
                    .addGroup(layout.createSequentialGroup()
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jText2, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jButton2))))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jButton3)
                    .addComponent(jButton4)
                    .addComponent(jCheckBox1))
                .addContainerGap(14, Short.MAX_VALUE))
        );
        
        getContentPane().setLayout(layout);
        // Being modal, the dialog blocks input to the application's other windows while shown.
        setModal(true);
        setAlwaysOnTop(true);
    }
    
	/**
	 * Hides the dialog and releases its native window resources.
	 */
	private void closeFinder(ActionEvent evt)
	{
		setVisible(false);
		dispose();
    }
	
	/**
	 * Searches from the selection end so a repeated click moves past the current hit: with "ab"
	 * selected at 3..5 the next search starts at 5. When nothing further matches, the selection is
	 * left as it was, so Find does not wrap to the top. With an empty find text the pattern
	 * matches the empty string, and the selection collapses to its own end.
	 */
	private void textFinder(ActionEvent evt)
	{
		if( null == pattern )
		{
			// The ternary binds looser than "|", so when the box is cleared all three flags apply,
			// and when it is checked none do.
			pattern = Pattern.compile(Pattern.quote(jText1.getText()), jCheckBox1.isSelected() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);
			m = pattern.matcher(textArea.getText());
        }
		
		// find(int) resets the matcher first, so the result does not depend on earlier searches.
		int endPos = textArea.getSelectionEnd();

		if (!m.find(endPos))
			return;
		
		int startPos = m.start();
        endPos = m.end();
        
		if (0 > startPos)
			return;

		textArea.setSelectionStart(startPos);
		textArea.setSelectionEnd(endPos);
    }
	
	/**
	 * Replaces only when the current selection is a whole match of the pattern, so a hand-made
	 * selection such as "abc" while searching "ab" is never overwritten; otherwise it acts as
	 * Find.
	 */
	private void textReplacer(ActionEvent evt)
	{
		if (null == pattern)
        {
            pattern = Pattern.compile(Pattern.quote(jText1.getText()), jCheckBox1.isSelected() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);
            m = pattern.matcher(textArea.getText());
            // When the pattern is first compiled here, the first hit after the selection is
            // selected and, since execution goes on, replaced in the same click.
            textFinder(evt);
        }

        String selected = textArea.getSelectedText();
        // Non-zero only when text is selected and matches the pattern in full; with no selection
        // getSelectedText gives null, so an empty find text leads to no replacement here.
        int selFlag = selected == null || !pattern.matcher(selected).matches() ? 0 : selected.length();

        if (selFlag > 0) /*Replace if a match is selected*/
        {
            int startPos = textArea.getSelectionStart();
            textArea.replaceSelection(jText2.getText());

            /*After first find/replace, move to next match*/
            /*Offset is used to start search with new string*/
            startPos += jText2.getText().length();

            /*In case the length get changed, need to create a new matcher.*/
            /*Advance is set with the start position set with offset*/
            m = pattern.matcher(textArea.getText());
            // Searching from just past the inserted text keeps a replacement that contains the
            // find text from being matched again: in "xaxa", replacing "a" with "aa" at 1 gives
            // "xaaxa", and the search resumes at 3, finding the "a" at 4.
            if (!m.find(startPos))
                return;
            startPos = m.start();
            int endPos = m.end();

            /*Select and display then*/
            if (0 <= startPos)
            {
                textArea.setSelectionStart(startPos);
                textArea.setSelectionEnd(endPos);
            }
        }
        else
        {
            textFinder(evt);
        }
    }
	
	/**
	 * Each hit is replaced through a selection, just as a single Replace does, so the change
	 * passes through the text area's document and its edit handling.
	 */
	private void textReplacerForAll(ActionEvent evt)
	{
		textArea.setCaretPosition(0);
        int startPos;
        int endPos;

        if (null == pattern)
        {
            pattern = Pattern.compile(Pattern.quote(jText1.getText()), jCheckBox1.isSelected() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);
            m = pattern.matcher(textArea.getText());
        }
        startPos = -1;
        endPos = -1;
        int from = 0;
        while (m.find(from) && m.end() > m.start()) /*From the top; an empty match is not replaced, as with Replace*/
        {
            /*Select and replace*/
            startPos = m.start();
            endPos = m.end();

            if (0 <= startPos)
            {
                // The length is taken before the replacement so that its growth or shrinkage can
                // be added to the match end when the next search start is worked out.
                int length = textArea.getDocument().getLength();
                textArea.setSelectionStart(startPos);
                textArea.setSelectionEnd(endPos);
                // Example: in "a-a", replacing "a" with "bb" takes the match 0..1, the length goes
                // from 3 to 4 and the next search starts at 2; the match at 3..4 then grows the
                // text to 5, and the search from 5 finds nothing, ending the loop. An empty
                // replacement shrinks the text by the match length, so the next search starts
                // where the match began.
                textArea.replaceSelection(jText2.getText());
                /*Go on after the replacement, or after the match where protected text keeps it*/
                from = endPos + textArea.getDocument().getLength() - length;
                /*Always get a new matcher because of the string is changed.*/
                m = pattern.matcher(textArea.getText());
            }
        }
    }
	
	/**
	 * Recompiles with the new case mode and rescans the current text, even when no search has been
	 * made yet.
	 */
	private void jCheckBox1ActionPerformed(ItemEvent evt)
	{
		pattern = Pattern.compile(Pattern.quote(jText1.getText()), jCheckBox1.isSelected() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);
		m = pattern.matcher(textArea.getText());
    }
	
	/**
	 * Runs for every keystroke in the find field, rebuilding pattern and matcher each time; an
	 * empty field yields a pattern that matches the empty string at every position.
	 */
	private void jText1Changed(DocumentEvent evt)
	{
		pattern = Pattern.compile(Pattern.quote(jText1.getText()), jCheckBox1.isSelected() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);
		m = pattern.matcher(textArea.getText());
	}
}
