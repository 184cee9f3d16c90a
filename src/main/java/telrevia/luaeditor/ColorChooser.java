/*
 * Wraps a JColorChooser in its own frame with Reset to default, Cancel, Select and Apply buttons
 * that pass a color to every registered ChooserButtonListener. Select and Cancel hide the frame
 * before notifying, Apply notifies and leaves it open, and Reset moves the chooser back to the
 * default color and passes that color on. The frame is built and packed once in the constructor
 * and only shown or hidden afterwards.
 */
package telrevia.luaeditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class ColorChooser extends JColorChooser {
	private static final long serialVersionUID = 1L;
	private JFrame frame;
	private JButton select;
	private JButton cancel;
	private JButton toDefault;
	private JButton apply;
	private Color defaultColor;

	/**
	 * Listeners are notified in the order they were added.
	 */
	private ArrayList<ChooserButtonListener> listeners = new ArrayList<>();

	private void createButtons() {
		JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
		buttons.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		toDefault = new JButton("Reset to default");
		cancel = new JButton("Cancel");
		select = new JButton("Select");
		apply = new JButton("Apply");
		buttons.add(toDefault);
		buttons.add(Box.createHorizontalGlue());
		buttons.add(cancel);
		buttons.add(Box.createHorizontalStrut(10));
		buttons.add(select);
		buttons.add(Box.createHorizontalStrut(10));
		buttons.add(apply);
		frame.add(buttons, BorderLayout.SOUTH);
		select.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				frame.setVisible(false);
				for (ChooserButtonListener l : listeners) {
					// Each listener receives the chooser's color as it is at the moment of the
					// click.
					l.select(getColor());
				}
			}
		});
		apply.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				for (ChooserButtonListener l : listeners) {
					l.select(getColor());
				}
			}
		});
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				frame.setVisible(false);
				for (ChooserButtonListener l : listeners) {
					l.cancel(getColor());
				}
			}
		});
		toDefault.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The chooser's selection is reset as well as the listeners being told, so the
				// dialog shows the color they receive.
				setColor(defaultColor);
				for (ChooserButtonListener l : listeners) {
					l.toDefault(defaultColor);
				}
			}
		});
	}

	/**
	 * The chooser starts on the default color; the buttons are added before pack so the frame is
	 * sized to include them.
	 */
	public ColorChooser(String name, Color defaultC) {
		defaultColor = defaultC;
		setColor(defaultC);
		frame = new JFrame(name);
		frame.setIconImage(Toolkit.getDefaultToolkit().createImage("imgs/logo.png"));
		frame.add(this, BorderLayout.NORTH);
		createButtons();
		frame.pack();
	}

	public void showChooser(boolean v) {
		// The frame is re-centred on the current Lua window each time it is shown or hidden.
		frame.setLocationRelativeTo(Lua.getCurrent());
		frame.setVisible(v);
	}

	public void addChooserButtonListener(ChooserButtonListener l) {
		listeners.add(l);
	}

	public void removeChooserButtonListener(ChooserButtonListener l) {
		listeners.remove(l);
	}

	/**
	 * Changes only the color that Reset uses; the color currently shown in the chooser stays as it
	 * is.
	 */
	public void setDefaultColor(Color c) {
		defaultColor = c;
	}

	public Color getDefaultColor() {
		return defaultColor;
	}

	public JFrame getJFrame() {
		return frame;
	}

}
