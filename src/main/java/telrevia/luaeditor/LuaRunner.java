/*
 * Runs or syntax-checks a Lua script in a LuaJ environment and shows what it prints in a small
 * always-on-top window. The constructor can wrap the source in a compile-only checker, then writes
 * it to a temp file and builds the output pane. run then creates fresh globals, executes that file
 * with dofile and starts a polling thread that copies the shared printStr list into the pane.
 * print, error, compilerMessenger and sendCompileError are static and share one set of state
 * across all runners, which the most recent call to run resets.
 */
package telrevia.luaeditor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaRunner extends JFrame {
	private static final long serialVersionUID = 1L;
	
	public static final Dimension windowSize = new Dimension(600,400);
	/**
	 * Polled by the output thread; setting it to true ends that thread and disposes the window
	 * within about 100 ms. run sets it back to false.
	 */
	public static boolean requestClose = false;
	
	private String source;
	private File sourceFile;
	private File realSourceFile;
	private static JEditorPane output;
	
	private boolean closing = false;
	/**
	 * Set by print and cleared by the polling thread when it redraws.
	 */
	private static boolean newPrint = true;
	private boolean onlyCompile = false;
	private static String lastCompilerMessage = "";
	private static boolean makeVisible = true;
	
	private static final ArrayList<String> printStr = new ArrayList<String>();
	
	private void wrapCompileOnly(){
		// pick a long-bracket level whose closing bracket does not occur in the source
		String level = "";
		while (source.contains("]" + level + "]")) level += "=";
		String loadWrapper =
				  "local msg = select(2,load([" + level + "["+source+"]" + level + "]))\n" +
				  "if (msg) then\n" +
				  "local start = select(2,msg:find(\"%b[]:%d\"))\n" +
				  "msg = (\"[ERROR] Line %s\"):format(msg:sub(start))\n" +
				  "print(msg)\n" +
				  "local line = tonumber(msg:sub(msg:find(\"%d+\")))\n" +
				  "sendCompileError(msg,line)\n" +
				  "compilerMessenger(\"failure\")\n" +
				  "else print(\"Compilation successful\") compilerMessenger(\"success\")\n" +
				  "end";
		// Replaces the source, so the temp file the constructor writes holds this wrapper and not
		// the script itself.
		source = loadWrapper;
	}
	
	public LuaRunner(String name, String luaSource, boolean compileOnly, File realSourceFile){
		super(name);
		onlyCompile = compileOnly;
		source = luaSource;
		this.realSourceFile = realSourceFile;
		
		// Has to run before the temp file is written below, because that write uses the current
		// source.
		if (compileOnly) wrapCompileOnly();
		
		setSize(windowSize);
		setIconImage(Resources.getImage("imgs/logo.png"));
		setLocationRelativeTo(Lua.getCurrent());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setBackground(Color.WHITE);
		setAlwaysOnTop(true);
			
		try {
			// deleteOnExit removes the file only when the JVM exits, so each runner leaves one
			// file behind until then.
			sourceFile = File.createTempFile("lua_debug", ".lua");
			sourceFile.deleteOnExit();
			
			FileWriter stream = new FileWriter(sourceFile.getAbsolutePath());
			BufferedWriter out = new BufferedWriter(stream);
			out.write(source);
			out.close();
			stream.close();	
		} catch (IOException e){
			e.printStackTrace();
		}
		
		createOutput();
		
		addWindowListener(new WindowListener(){
			@Override
			public void windowActivated(WindowEvent e) {}
			@Override
			public void windowClosed(WindowEvent e) {}
			@Override
			public void windowClosing(WindowEvent e) {
				closing = true;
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
	}
	
	private void createOutput(){
		output = new JEditorPane();
		output.setEditable(false);
		output.setSize(windowSize.height, 0);
		JScrollPane scroll = new JScrollPane(output);
		scroll.setAutoscrolls(true);
		
		add(scroll);
	}
	
	public static Globals _G = null;
	
	public void run(boolean makeVisible){
		printStr.clear();
		lastCompilerMessage = "";
		LuaRunner.makeVisible = makeVisible;
		requestClose = false;
		// A fresh globals table is made for each run; _G must be set before dofile, because error
		// uses it to print the traceback.
		_G = JsePlatform.debugGlobals();
		
		// ExtraGlobals gets the compile-only flag and the script's folder, or an empty string when
		// there is no real file.
		_G.load(new ExtraGlobals(onlyCompile,realSourceFile==null ? "" : realSourceFile.getParentFile().getAbsolutePath()));
		
		try {
			LuaValue dofile = _G.get("dofile");
			_G.set("editor",LuaValue.NIL);
			dofile.call(LuaValue.valueOf(sourceFile.getPath()));
			// A successful check closes the window after one second; on failure the window stays
			// open and shows the error.
			if (onlyCompile){
				new Thread(){
					@Override
					public void run(){
						try { Thread.sleep(1000); } catch (Exception e){}
						if (lastCompilerMessage.equals("success")) dispose();
					}
				}.start();
			}
		} catch (LuaError e){
			error(e.getMessage(), e);
		}
		
		// Every 100 ms it rebuilds the whole text from printStr, but only when newPrint was set,
		// and holds the printStr lock while copying; once closing or requestClose is true it
		// disposes the window.
		new Thread(){
			private StringBuilder builder = new StringBuilder();
			@Override
			public void run(){
				newPrint = true;
				while (true){
					if (closing || requestClose) break;
					if (newPrint){
						newPrint = false;
						builder.delete(0, builder.length());
						synchronized(printStr){
							for (String s : printStr)
								builder.append(s + "\n");
						}
						output.setText(builder.toString());
					}
					try { Thread.sleep(100); } catch (Exception e){}
				}
				dispose();
			}
		}.start();
		
		if (makeVisible) setVisible(true);
	}
	
	/**
	 * Can be called from any thread; the list's lock guards the add, and the flag makes the
	 * polling thread redraw on its next tick.
	 */
	public static void print(String s){
		synchronized(printStr){
			printStr.add(s);
		}
		newPrint = true;
	}
	
	public static void error(String msg, LuaError err){
		msg = "Line " + msg.substring(msg.indexOf(".lua:")+5);
		print("[ERROR] " + msg);
		print(" ");
		// Compiles and runs a one-line chunk in the same globals, so the traceback is printed by
		// whatever print those globals hold.
		_G.get("load").call("print(debug.traceback())").call();
	}
	
	public static void compilerMessenger(String msg){
		lastCompilerMessage = msg;
	}
	
	public static void sendCompileError(String msg, int line){
		// Visible runs only print their errors; errors are queued for the editor only when the
		// runner was started without showing its window.
		if (makeVisible) return;
		CompilationError e = new CompilationError(msg,line);
		synchronized(LuaEditor.compilationErrors){
			LuaEditor.compilationErrors.add(e);
		}
	}
	
}
