/*
 * Builds and runs the editor's main window: a frame that holds one LuaEditor plus File, Edit and
 * Run menus. Each menu item carries an action-command string and has this frame as its listener,
 * so clicks and accelerators all arrive at actionPerformed. That method forwards them to the
 * editor, to the History and Selection helpers, to Find, or to a new Preferences window. The
 * constructor stores the frame in a static slot before building anything, so other windows can
 * centre themselves on it through getCurrent. Closing the window is passed to the editor's close
 * method instead of being handled by Swing.
 */
package telrevia.luaeditor;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URI;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

public class Lua extends JFrame implements ActionListener {
	private static final long serialVersionUID = 1L;
	
	public static final String VERSION = "0.2.2 (beta)";
	public static final String NAME = "Lua Editor";

	/**
	 * Static final, so it is read once when the class loads; the constructor uses it only to
	 * centre the window.
	 */
	public static final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	public static final Dimension windowSize = new Dimension(700,600);
	public static final Dimension windowMinSize = new Dimension(400,400);
	
	/**
	 * Set by the constructor and null until a frame has been built; building a second frame would
	 * replace it.
	 */
	private static Lua currentFrame;
	
	public static Lua getCurrent(){
		return currentFrame;
	}
	
	/**
	 * Used as the About dialog body; JOptionPane shows each newline-separated piece as its own
	 * line.
	 */
	private static final String aboutStr
		= "Lua Editor, version " + VERSION + "\n" +
		  "Running Lua 5.2 from the LuaJ API\n\n" +
		  "The Lua Editor is currently in early beta stages right now. Please expect to encounter some bugs.\n\n" +
		  "Copyright © 2013, Alex Morgan\n\n" +
		  "This is free software, licensed under the BSD License";
	
	private JMenuBar menuBar;
	private JMenu fileMenu;
	private JMenu editMenu;
	private JMenu runMenu;
	
	/**
	 * Created in createTextEditor before the menus are built, so every case in actionPerformed
	 * that uses it finds it set.
	 */
	private LuaEditor textEditor;
	
	@Override
	public void actionPerformed(ActionEvent e){
		// The cases match the strings given to setActionCommand in the three menu builders; a
		// string that matches no case is ignored, since there is no default branch.
		switch (e.getActionCommand()){
		case "new":			 textEditor.newDoc(true); 										break;
		case "open":		 textEditor.open();													break;
		case "save":		 textEditor.save();													break;
		case "saveas":		 textEditor.saveAs();												break;
		case "exit":		 textEditor.close();												break;
		case "about":		 JOptionPane.showMessageDialog(textEditor, new Object[]{aboutStr}, "About", JOptionPane.PLAIN_MESSAGE); break;
		// If the platform has no Desktop support at all, nothing is shown; the warning below
		// appears only when BROWSE is unsupported or the browse call throws.
		case "website": {
			if (Desktop.isDesktopSupported()){
				Desktop desktop = Desktop.getDesktop();
				boolean pass = desktop.isSupported(Desktop.Action.BROWSE);
				String msg = "Unsupported feature; cannot open project page";
				if (pass){
					try {
						URI uri = new URI("https://project.example/luaeditor/");
						desktop.browse(uri);
					} catch (Exception exp){
						// Any exception, including one from building the URI, ends up here and
						// swaps in a different message for the shared warning below.
						pass = false;
						msg = "IOException when attempting to browse with URI; cannot open project page";
					}
				}
				if (!pass)
					JOptionPane.showMessageDialog(textEditor, new Object[]{msg}, "Failure", JOptionPane.WARNING_MESSAGE);
			}
			break;
		}
		// History and Selection are reached through static calls; this frame passes them no
		// instance.
		case "undo":		 History.undo();													break;
		case "redo":		 History.redo();													break;
		case "cut":			 Selection.cut();													break;
		case "copy":		 Selection.copy();													break;
		case "paste":		 Selection.paste();													break;
		case "selectall":	 Selection.selectAll();												break;
		case "find":		 Find.show();														break;
		case "preferences": {
			// Each click builds a fresh window, so repeated clicks can leave several preferences
			// windows open at once.
			Preferences prefs = new Preferences();
			prefs.setVisible(true);
			break;
		}
		case "compile":		 textEditor.compile(true);											break;
		case "run":			 textEditor.run();													break;
		}
	}
	
	/**
	 * Ctrl+N, Ctrl+O, Ctrl+S and Ctrl+Shift+S are attached below; About, Project Website and Exit
	 * have no accelerator. The trailing spaces in the website label make it longer, which widens
	 * the whole menu.
	 */
	private void createFileMenu(){
		fileMenu = new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);
		
		JMenuItem newF = new JMenuItem("New Script", Resources.getImageIcon("imgs/script.png"));
		JMenuItem open = new JMenuItem("Open File...", Resources.getImageIcon("imgs/folder_page_white.png"));
		JMenuItem save = new JMenuItem("Save", Resources.getImageIcon("imgs/save.png"));
		JMenuItem saveAs = new JMenuItem("Save As...", Resources.getImageIcon("imgs/save_as.png"));
		JMenuItem about = new JMenuItem("About");
		JMenuItem web = new JMenuItem("Project Website                  ");
		JMenuItem fileExit = new JMenuItem("Exit");
		
		newF.setActionCommand("new");
		newF.addActionListener(this);
		open.setActionCommand("open");
		open.addActionListener(this);
		save.setActionCommand("save");
		save.addActionListener(this);
		saveAs.setActionCommand("saveas");
		saveAs.addActionListener(this);
		fileExit.setActionCommand("exit");
		fileExit.addActionListener(this);
		about.setActionCommand("about");
		about.addActionListener(this);
		web.setActionCommand("website");
		web.addActionListener(this);
		
		newF.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_MASK));
		open.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_MASK));
		save.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK));
		// Save and Save As share the S key; only the Shift modifier tells them apart.
		saveAs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK));
		
		fileMenu.add(newF);
		fileMenu.add(open);
		fileMenu.addSeparator();
		fileMenu.add(save);
		fileMenu.add(saveAs);
		fileMenu.addSeparator();
		fileMenu.add(about);
		fileMenu.add(web);
		fileMenu.addSeparator();
		fileMenu.add(fileExit);
	}
	
	private void createEditMenu(){
		editMenu = new JMenu("Edit");
		editMenu.setMnemonic(KeyEvent.VK_E);
		
		// These two are final so that the anonymous history listener at the end of this method can
		// capture them.
		final JMenuItem undo = new JMenuItem("Undo",  Resources.getImageIcon("imgs/undo.png"));
		final JMenuItem redo = new JMenuItem("Redo",  Resources.getImageIcon("imgs/redo.png"));
		JMenuItem cut = new JMenuItem("Cut",  Resources.getImageIcon("imgs/cut.png"));
		JMenuItem copy = new JMenuItem("Copy",  Resources.getImageIcon("imgs/copy.png"));
		JMenuItem paste = new JMenuItem("Paste",  Resources.getImageIcon("imgs/paste.png"));
		JMenuItem selAll = new JMenuItem("Select All                        ");
		JMenuItem find = new JMenuItem("Find/Replace...");
		JMenuItem pref = new JMenuItem("Preferences");
		
		undo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_MASK));
		redo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, KeyEvent.CTRL_MASK));
		cut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_MASK));
		copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK));
		paste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_MASK));
		selAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK));
		find.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK));
		
		undo.setActionCommand("undo");
		undo.addActionListener(this);
		redo.setActionCommand("redo");
		redo.addActionListener(this);
		cut.setActionCommand("cut");
		cut.addActionListener(this);
		copy.setActionCommand("copy");
		copy.addActionListener(this);
		paste.setActionCommand("paste");
		paste.addActionListener(this);
		selAll.setActionCommand("selectall");
		selAll.addActionListener(this);
		find.setActionCommand("find");
		find.addActionListener(this);
		pref.setActionCommand("preferences");
		pref.addActionListener(this);
		
		editMenu.add(undo);
		editMenu.add(redo);
		editMenu.addSeparator();
		editMenu.add(cut);
		editMenu.add(copy);
		editMenu.add(paste);
		editMenu.addSeparator();
		editMenu.add(selAll);
		editMenu.addSeparator();
		editMenu.add(find);
		editMenu.addSeparator();
		editMenu.add(pref);
		
		// On each history change the listener reads canUndo and canRedo again, so the enabled
		// state of the two items follows History.
		History.addHistoryChangedListener(new HistoryChangedListener(){
			@Override
			public void changed(){
				undo.setEnabled(History.canUndo());
				redo.setEnabled(History.canRedo());
			}
		});
	}
	
	private void createRunMenu(){
		runMenu = new JMenu("Run");
		runMenu.setMnemonic(KeyEvent.VK_R);

		JMenuItem compile = new JMenuItem("Compile                  ", Resources.getImageIcon("imgs/script_gear.png"));
		JMenuItem run = new JMenuItem("Run", Resources.getImageIcon("imgs/script_go.png"));
		
		// Shift+F5 compiles.
		compile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, KeyEvent.SHIFT_MASK));
		// The key name is parsed back into a KeyStroke with no modifiers, which gives plain F5 for
		// Run.
		run.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.getKeyText(KeyEvent.VK_F5)));
		
		compile.setActionCommand("compile");
		compile.addActionListener(this);
		run.setActionCommand("run");
		run.addActionListener(this);
		
		runMenu.add(compile);
		runMenu.add(run);
	}
	
	/**
	 * Each builder assigns its menu field, so all three must run before the add calls; adding
	 * first would pass null.
	 */
	private void createMenuBar(){
		menuBar = new JMenuBar();
		createFileMenu();
		createEditMenu();
		createRunMenu();
		menuBar.add(fileMenu);
		menuBar.add(editMenu);
		menuBar.add(runMenu);
		setJMenuBar(menuBar);
	}
	
	private void createTextEditor(){
		textEditor = new LuaEditor();
		textEditor.setBackground(Color.WHITE);
		textEditor.setSize(windowSize);
		textEditor.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
	
		add(textEditor);
	}
	
	public Lua(){
		super(NAME);
		// Assigned first, so anything built below that calls getCurrent already gets this frame.
		currentFrame = this;
		
		try {
			// Done before any component is created, so the editor and menus pick up the system
			// look; if it fails, the exception is swallowed and the default look stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e){
			
		}
		
		// Swing never closes the window on its own; the windowClosing listener below passes the
		// request to textEditor.close, the same path that File > Exit takes.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		
		setIconImage(Resources.getImage("imgs/logo.png"));
		
		setSize(windowSize);
		setMinimumSize(windowMinSize);
		// Centres the window; for example, a 1920x1080 screen gives x=(1920-700)/2=610 and
		// y=(1080-600)/2=240.
		setLocation((screenSize.width-windowSize.width)/2,(screenSize.height-windowSize.height)/2);
		
		createTextEditor();
		createMenuBar();
		
		addWindowListener(new WindowListener(){
			@Override
			public void windowActivated(WindowEvent e) {}
			@Override
			public void windowClosed(WindowEvent e) {}
			@Override
			public void windowClosing(WindowEvent e) {
				textEditor.close();
			}
			@Override
			public void windowDeactivated(WindowEvent e) {}
			@Override
			public void windowDeiconified(WindowEvent e) {}
			@Override
			public void windowIconified(WindowEvent e) {}
			@Override
			public void windowOpened(WindowEvent e) {}
		});
		
		// The frame is made visible before textEditor.start is called.
		setVisible(true);
		
		textEditor.start();
	}
	
	/**
	 * Entry point; it builds the frame directly on the main thread.
	 */
	public static void main(String[] args){
		new Lua();
	}
	
}
