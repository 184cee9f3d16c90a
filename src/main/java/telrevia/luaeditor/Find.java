/*
 * Provides one shared Find/Replace window: Find selects the next match after the caret in the
 * editor, and Replace rewrites every match in the source. All widgets are static and the interface
 * is built lazily on the first show, so later shows reuse the same frame. Searching works on each
 * line's joined phrase text, so a match never spans lines.
 */
package telrevia.luaeditor;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class Find implements ActionListener {

	private static final Dimension windowSize = new Dimension(400, 300);
	private static final JFrame frame = new JFrame("Find/Replace");
	private static final JPanel mainPanel = new JPanel();

	// Find/replace fields
	private static final JTextField find = new JTextField(10);
	private static final JTextField replace = new JTextField(10);

	/**
	 * Makes sure the interface is built only once, even when show is called repeatedly.
	 */
	private static boolean initiated = false;

	private static void buildInterface() {

		// Set layout
		mainPanel.setLayout(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// Labels of fields
		JLabel findLabel = new JLabel("Find: ");
		findLabel.setLabelFor(find);
		JLabel replaceLabel = new JLabel("Replace: ");
		replaceLabel.setLabelFor(replace);

		JPanel inputPanel = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		inputPanel.setLayout(gridbag);

		JLabel[] labels = { findLabel, replaceLabel };
		JTextField[] fields = { find, replace };
		addLabelTextRows(labels, fields, gridbag, inputPanel);

		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1.0;

		// One listener serves both buttons; the lowercased button names "find" and "replace" are
		// the commands that actionPerformed switches on.
		Find listener = new Find();
		JPanel buttonPanel = new JPanel();
		for (String name : new String[] { "Find", "Replace" }) {
			JButton button = new JButton(name);
			button.setActionCommand(name.toLowerCase());
			button.addActionListener(listener);
			buttonPanel.add(button);
		}
		inputPanel.add(buttonPanel, c);

		inputPanel
				.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Find"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		mainPanel.add(inputPanel, BorderLayout.NORTH);

		frame.add(mainPanel);
	}

	/**
	 * Each pair becomes one grid row: the label takes RELATIVE width and the field takes
	 * REMAINDER, which ends the row and lets the field stretch horizontally.
	 */
	private static void addLabelTextRows(JLabel[] labels, JTextField[] fields, GridBagLayout gridbag, Container container) {
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.EAST;
		int numLabels = labels.length;

		for (int i = 0; i < numLabels; i++) {
			c.gridwidth = GridBagConstraints.RELATIVE;
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0.0;
			container.add(labels[i], c);

			c.gridwidth = GridBagConstraints.REMAINDER;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0;
			container.add(fields[i], c);
		}
	}

	private static void initiate() {
		initiated = true;
		frame.setSize(windowSize);
		frame.setIconImage(Resources.getImage("imgs/logo.png"));
		frame.setLocationRelativeTo(Lua.getCurrent());
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setAlwaysOnTop(true);
		buildInterface();
		frame.pack();
		// The packed size becomes the minimum size, so the window cannot shrink below its
		// contents.
		frame.setMinimumSize(frame.getSize());
	}

	public static void show() {
		if (!initiated)
			initiate();
		frame.setVisible(true);
	}

	/**
	 * Selects the next occurrence from the caret on, wrapping once to the top. Matches lie within
	 * one line.
	 */
	private static void findNext(String text) {
		LuaEditor editor = SourceLine.editor;
		int first = editor.source.indexOf(editor.currentLine);
		int lines = editor.source.size();
		for (int i = 0; i <= lines; i++) {
			SourceLine l = editor.source.get((first + i) % lines);
			int at = l.getPhrases().indexOf(text, i == 0 ? l.caretPosition : 0);
			if (at >= 0) {
				// The previous selection is cleared before the match becomes a selection that
				// starts and ends on this line.
				Selection.reset();
				Selection.changeMade();
				Selection.start = l;
				Selection.end = l;
				Selection.startCaret = at;
				l.selection.start = at;
				l.selection.end = at + text.length();
				l.caretPosition = l.selection.end;
				editor.currentLine = l;
				editor.bumpScrollerY();
				editor.bumpScrollerX();
				return;
			}
		}
	}

	/**
	 * Replaces every occurrence in the document, as one step that undo takes back.
	 */
	private static void replaceAll(String text, String with) {
		LuaEditor editor = SourceLine.editor;
		// A snapshot is taken before any line changes, so undo returns to the text as it was
		// before the replacement.
		History.takeScreenshot();
		Selection.reset();
		boolean replaced = false;
		for (SourceLine l : editor.source) {
			String s = l.getPhrases();
			if (s.contains(text)) {
				// The line's phrases are rebuilt from the replaced text through the highlighter.
				SyntaxHighlighter.highlight(s.replace(text, with), l.source, l);
				// The caret is clamped because the replacement may have made the line shorter.
				l.caretPosition = Math.min(l.caretPosition, l.length());
				replaced = true;
			}
		}
		if (replaced) editor.changeMade();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// An empty Find field does nothing.
		if (find.getText().isEmpty()) return;
		switch (e.getActionCommand()) {
		case "find":
			findNext(find.getText());
			break;
		case "replace":
			replaceAll(find.getText(), replace.getText());
			break;
		}
	}

}
