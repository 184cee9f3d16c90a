/*
 * A preferences window with a General tab holding a tab-size slider and a Highlight Line tab
 * holding a checkbox and a colour button. Each control writes straight into LuaEditor's static
 * settings as it changes, so edits take effect at once and there is no apply step. The Close
 * button only disposes the window.
 */
package telrevia.luaeditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Preferences extends JFrame {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Starting colours; highlightLineColor is passed to the highlight colour chooser as its
	 * initial colour.
	 */
	public static class Defaults {
		public static final Color highlightLineColor = new Color(232,242,254);
		public static final Color selectionLineColor = new Color(164,202,235);
	}
	
	private static final Dimension windowSize = new Dimension(500,400);
	private static final Dimension windowSizeMinimum = new Dimension(300,300);
	
	private JTabbedPane tabbedPane;
	private JPanel buttonPanel;
	
	private JPanel createGeneralPanel(){
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel,BoxLayout.PAGE_AXIS));
		
		// The range is 1 to 15 and the knob snaps to whole steps; it starts at the current
		// LuaEditor.tab, which must lie in 1..15 or the JSlider constructor throws.
		JSlider tabSize = new JSlider(JSlider.HORIZONTAL,1,15,LuaEditor.tab);
		tabSize.setMajorTickSpacing(1);
		tabSize.setMinorTickSpacing(1);
		tabSize.setSnapToTicks(true);
		tabSize.setPaintLabels(true);
		tabSize.setPaintTicks(true);
		tabSize.setMaximumSize(new Dimension(250,100));
		JLabel tabTitle = new JLabel("Tab Size");
		tabTitle.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		
		panel.add(tabTitle,BorderLayout.CENTER);
		panel.add(tabSize,BorderLayout.CENTER);
		
		tabSize.addChangeListener(new ChangeListener(){
			@Override
			public void stateChanged(ChangeEvent e){
				JSlider source = (JSlider)e.getSource();
				// The new width is stored first and createFakeTab is called after it, so that call
				// sees the new value; this runs each time the slider's value changes.
				LuaEditor.tab = source.getValue();
				LuaEditor.createFakeTab();
			}
		});
		
		return panel;
	}
	
	private JPanel createHighlightLinePanel(){
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel,BoxLayout.PAGE_AXIS));
		
		JCheckBox curLine = new JCheckBox("Highlight current line");
		curLine.setSelected(LuaEditor.highlightCurrentLine);
		curLine.setMnemonic(KeyEvent.VK_H);
		panel.add(curLine,BorderLayout.WEST);
		
		curLine.addItemListener(new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent e){
				JCheckBox b = (JCheckBox)e.getSource();
				LuaEditor.highlightCurrentLine = b.isSelected();
			}
		});
		
		// Final so the button listener can open it; this one chooser is reused for as long as the
		// window exists.
		final ColorChooser colorChooser = new ColorChooser("Highlight Line",Defaults.highlightLineColor);
		JButton color = new JButton("Highlight Color");
		panel.add(color);
		
		color.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				colorChooser.showChooser(true);
			}
		});
		
		// Both select and reset store the colour they are given; cancel leaves the current colour
		// unchanged.
		colorChooser.addChooserButtonListener(new ChooserButtonListener(){
			@Override
			public void select(Color c){
				LuaEditor.highlightCurrentLineColor = c;
			}
			@Override
			public void cancel(Color c){
				
			}
			@Override
			public void toDefault(Color c){
				LuaEditor.highlightCurrentLineColor = c;
			}
		});
		
		return panel;
	}
	
	private void createTabbedPane(){
		tabbedPane = new JTabbedPane();
		tabbedPane.addTab("General", createGeneralPanel());
		// add with a title string creates a titled tab, the same way addTab does.
		tabbedPane.add("Highlight Line", createHighlightLinePanel());
	}
	
	private void createButtonPanel(){
		buttonPanel = new JPanel();
		JButton close = new JButton("Close");
		close.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				dispose();
			}
		});
		buttonPanel.add(close);
	}
	
	public Preferences(){
		super("Preferences");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setIconImage(Resources.getImage("imgs/logo.png"));
		setSize(windowSize);
		setMinimumSize(windowSizeMinimum);
		setLocationRelativeTo(Lua.getCurrent());

		createTabbedPane();
		createButtonPanel();
		// In the frame's BorderLayout the tabs go at the top, a separator in the middle and the
		// Close button at the bottom.
		add(tabbedPane,BorderLayout.NORTH);
		add(new JSeparator(SwingConstants.HORIZONTAL),BorderLayout.CENTER);
		add(buttonPanel,BorderLayout.SOUTH);
		
		// pack replaces the size set above with the layout's preferred size.
		pack();
	}
	
}
