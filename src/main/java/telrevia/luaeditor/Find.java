package telrevia.luaeditor;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * One shared window, built on the first show and reused afterwards.
 */
public class Find implements ActionListener {

	private static final Dimension windowSize = new Dimension(400, 300);
	private static final JFrame frame = new JFrame("Find/Replace");
	private static final JPanel mainPanel = new JPanel();

	// Find/replace fields
	private static final JTextField find = new JTextField(10);
	private static final JTextField replace = new JTextField(10);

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

		inputPanel
				.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Find"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		mainPanel.add(inputPanel, BorderLayout.NORTH);

		frame.add(mainPanel);
	}

	/**
	 * RELATIVE puts each label in the next-to-last cell and REMAINDER ends the row, giving one
	 * label/field pair per row. fields must be at least as long as labels.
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
		// The packed size is the smallest the window may shrink to.
		frame.setMinimumSize(frame.getSize());
	}

	public static void show() {
		if (!initiated)
			initiate();
		frame.setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		switch (e.getActionCommand()) {
		case "find":
			break;
		case "replace":
			break;
		}
	}

}
