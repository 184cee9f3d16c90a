package telrevia.luaeditor;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;

/**
 * The one Lua frame that all tests share (the classes keep static state), and input given as a
 * user gives it: keys through the editor's own AWT listener, mouse events on the canvas, and menu
 * commands on the frame.
 */
public abstract class EditorTest {
	protected static Lua frame;
	protected static LuaEditor editor;
	protected static int lineHeight;
	/** The frame as it first showed, for the start test; later tests change it. */
	protected static String startTitle;
	protected static String startText;
	protected static boolean startLineCurrent;
	private static List<?> keys;

	@BeforeClass
	public static void startEditor() throws Exception {
		if (frame != null) return;
		frame = new Lua();
		editor = SourceLine.editor;
		waitFor(() -> editor.currentLine != null);
		startTitle = frame.getTitle();
		startText = editor.getAllSourceCode();
		startLineCurrent = editor.source.size() == 1 && editor.source.get(0) == editor.currentLine;
		lineHeight = LuaEditor.VERDANA_METRICS.getAscent() + LuaEditor.VERDANA_METRICS.getDescent();
		Field f = LuaEditor.class.getDeclaredField("keys");
		f.setAccessible(true);
		keys = (List<?>) f.get(editor);
	}

	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Waits out the compile and history shot that the editor takes after an idle second. */
	protected static void settle() throws InterruptedException {
		Thread.sleep(LuaEditor.delayBeforeCompilation + 300);
	}

	protected static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	protected static void menu(String command) throws Exception {
		onEdt(() -> frame.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, command)));
	}

	/** For a command that opens a modal dialog: the dialog is then answered with answer or choose. */
	protected static void menuLater(String command) {
		SwingUtilities.invokeLater(() -> frame.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, command)));
	}

	/** Waits until the render thread has taken every key sent. */
	private static void drain() throws InterruptedException {
		waitFor(() -> {
			synchronized (keys) {
				return keys.isEmpty();
			}
		});
	}

	private static void send(int id, int code, char c, int modifiers) throws Exception {
		onEdt(() -> {
			for (FocusListener l : editor.getFocusListeners()) {
				l.focusGained(new FocusEvent(editor, FocusEvent.FOCUS_GAINED));
			}
			editor.dispatchEvent(new KeyEvent(editor, id, System.currentTimeMillis(), modifiers, code, c));
		});
	}

	protected static void type(String s) throws Exception {
		for (char c : s.toCharArray()) {
			send(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, c, 0);
		}
		drain();
	}

	protected static void press(int code, boolean ctrl) throws Exception {
		send(KeyEvent.KEY_PRESSED, code, KeyEvent.CHAR_UNDEFINED, ctrl ? InputEvent.CTRL_DOWN_MASK : 0);
		drain();
	}

	protected static void mouse(int id, int x, int y) throws Exception {
		onEdt(() -> editor.dispatchEvent(new MouseEvent(editor, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
	}

	protected static void wheel(int units) throws Exception {
		onEdt(() -> editor.dispatchEvent(new MouseWheelEvent(editor, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 100, 100, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, units)));
	}

	/** Clicks at a column of a line, counted from 0. */
	protected static void click(int line, int col) throws Exception {
		mouse(MouseEvent.MOUSE_CLICKED, 40 + editor.source.get(line).getWidth(col), row(line + 1));
	}

	/** Drags the mouse from a column of a line to a column of another, lines counted from 0. */
	protected static void drag(int line1, int col1, int line2, int col2) throws Exception {
		int x1 = 40 + editor.source.get(line1).getWidth(col1), x2 = 40 + editor.source.get(line2).getWidth(col2);
		mouse(MouseEvent.MOUSE_PRESSED, x1, row(line1 + 1));
		mouse(MouseEvent.MOUSE_DRAGGED, x1, row(line1 + 1));
		mouse(MouseEvent.MOUSE_DRAGGED, x2, row(line2 + 1));
		mouse(MouseEvent.MOUSE_RELEASED, x2, row(line2 + 1));
	}

	protected static String clipboardText() throws Exception {
		return (String) LuaEditor.clipboard.getData(DataFlavor.stringFlavor);
	}

	/** The y of the middle of the n-th visible row, counted from 1. */
	protected static int row(int n) {
		return n * lineHeight - lineHeight / 2;
	}

	protected static void copyToClipboard(String s) {
		StringSelection sel = new StringSelection(s);
		LuaEditor.clipboard.setContents(sel, sel);
	}

	/** Replaces the whole document with text, as Select All, Backspace and Paste do. */
	protected static void setText(String text) throws Exception {
		menu("selectall");
		type("\b");
		if (!text.isEmpty()) {
			copyToClipboard(text);
			menu("paste");
		}
	}

	protected static String line(int i) {
		return editor.source.get(i).getPhrases();
	}

	@SuppressWarnings("unchecked")
	protected static <T> T find(Container c, Class<T> type, Predicate<T> p) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && p.test((T) child)) return (T) child;
			if (child instanceof Container) {
				T t = find((Container) child, type, p);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** Waits for a shown window that holds a matching component, and returns that component. */
	protected static <T> T findShown(Class<T> type, Predicate<T> p) throws InterruptedException {
		Object[] found = new Object[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && (found[0] = find(w, type, p)) != null) return true;
			}
			return false;
		});
		return type.cast(found[0]);
	}

	/** Presses the button with this text in whichever window shows one. */
	protected static void answer(String button) throws Exception {
		AbstractButton b = findShown(AbstractButton.class, x -> button.equals(x.getText()));
		onEdt(b::doClick);
		// The code that showed the dialog goes on before the EDT takes the next event.
		onEdt(() -> {});
	}

	/** File > Open of f, answering "Don't Save" where the editor asks. */
	protected static void open(File f) throws Exception {
		boolean asks = frame.getTitle().contains("*");
		menuLater("open");
		if (asks) answer("Don't Save");
		choose(f);
		waitFor(() -> frame.getTitle().equals("Lua Editor - " + f.getName()));
	}

	/** Picks f in the file chooser that is showing. */
	protected static void choose(File f) throws Exception {
		JFileChooser chooser = findShown(JFileChooser.class, x -> true);
		onEdt(() -> {
			chooser.setSelectedFile(f);
			chooser.approveSelection();
		});
		onEdt(() -> {});
	}
}
