/*
 * Implements a Lua text editor drawn on an AWT Canvas, holding the document as a list of
 * SourceLine objects built from SourcePhrase pieces. A global AWT key listener queues key events
 * in keys. The thread started by start() drains that queue through keyDown, then redraws the
 * gutter, current-line highlight, selection, text, caret, compile errors and scroll bars about
 * every 20 ms. Mouse listeners on the event thread move the caret, build drag selections and
 * change the scroll offsets. After an idle pause the loop compiles the code through LuaRunner and
 * calls History.takeScreenshot. start() sets the font metrics, lineHeight and the first line, so
 * it must run before any editing or mouse work.
 */
package telrevia.luaeditor;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.AWTEventListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferStrategy;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class LuaEditor extends Canvas {

	private static final long serialVersionUID = 1L;

	/**
	 * Used for line numbers from 1000 up; smaller numbers use VERDANA.
	 */
	public static final Font VERDANA_LINE = new Font("Verdana", Font.PLAIN, 9);
	public static final Font VERDANA = new Font("Verdana", Font.PLAIN, 12);
	public static final Font VERDANA_BOLD = new Font("Verdana", Font.BOLD, 12);
	/**
	 * Null until the render thread in start() reads them from its Graphics2D; createFakeTab and
	 * text-width work depend on them.
	 */
	public static FontMetrics VERDANA_METRICS, VERDANA_BOLD_METRICS;

	public static final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

	private static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	private static final Cursor TEXT_CURSOR = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);

	/**
	 * The file being edited, null for a new unsaved document; used as the save target, in the
	 * window title and in the LuaRunner labels.
	 */
	public static File currentFile = null;
	/**
	 * True after any edit since the last new, open or save; it drives the save prompts and the
	 * asterisk in the title.
	 */
	private boolean changeMade = false;

	private static final Color LINE_NUMBER_COLOR = new Color(130, 130, 130);

	/**
	 * Filled by the AWT event thread and drained by the render thread; both sides lock on the list
	 * while adding or draining.
	 */
	private ArrayList<KeyEvent> keys = new ArrayList<KeyEvent>();

	/**
	 * Errors drawn by the render loop in the gutter and the bottom bar; the loop reads it while
	 * holding a lock on the list.
	 */
	public static ArrayList<CompilationError> compilationErrors = new ArrayList<CompilationError>();
	/**
	 * Set by close(); the render loop stops when it becomes true and then exits the process.
	 */
	private boolean doClose = false;

	/**
	 * Lines in display order, where index plus one is the line number shown; currentLine is the
	 * line that holds the caret.
	 */
	protected ArrayList<SourceLine> source = new ArrayList<SourceLine>();
	protected SourceLine currentLine;

	public static boolean highlightCurrentLine = true;
	public static Color highlightCurrentLineColor = Preferences.Defaults.highlightLineColor;
	public static Color selectionLineColor = Preferences.Defaults.selectionLineColor;

	public static int tab = 4;
	/**
	 * Idle times in milliseconds without key input before a background compile and before a
	 * history snapshot.
	 */
	public static long delayBeforeCompilation = 1000l;
	public static long delayBeforeHistoryShot = 400l;

	/**
	 * Milliseconds of idle time counted so far, compared against the two delays above.
	 */
	private long delayTime = 0l, historyDelayTime = 0l;

	/**
	 * Milliseconds since the caret last toggled; the render loop flips showCaret every 500 ms.
	 */
	private long cursorTime = 0;
	private final int caretWidth = 2;
	private boolean showCaret = true;

	private boolean focused = false;

	/**
	 * Pixel x of the caret inside its line, kept so Up and Down pick the nearest column on the
	 * next line.
	 */
	private int cursorPixelOrigin = 0;
	private int lineHeight = 0;

	/**
	 * X where text starts, right of the 35-pixel line-number gutter.
	 */
	private int sourceStartX = 40;

	/**
	 * Both offsets are zero or negative: the content is shifted up or left by that many pixels.
	 */
	private int scrollOffsetY = 0;
	private int scrollOffsetX = 0;

	/**
	 * Press point and the scroll offsets at press time; drags are measured from these. Release
	 * sets both points to -1,-1.
	 */
	private Point mouseDownAt = new Point(), mouseDragAt = new Point();
	private int mouseDownScrollY = 0, mouseDownScrollX = 0;
	private boolean isDragging = false;

	/**
	 * Shows the caret and restarts its blink timer, so the caret is visible right after a key or
	 * click.
	 */
	private void resetCaret() {
		cursorTime = 0;
		showCaret = true;
	}

	/**
	 * Builds tab+1 non-breaking spaces (five when tab is 4) and measures them for SourcePhrase. It
	 * reads VERDANA_METRICS, so it runs after the render thread sets the metrics.
	 */
	public static void createFakeTab() {
		String t = "";
		for (int i = 0; i < tab + 1; i++) {
			t += "\u00a0";
		}
		SourcePhrase.fakeTab = t;
		SourcePhrase.fakeTabLength = VERDANA_METRICS.stringWidth(t);
	}

	public LuaEditor() {
		new Selection(this);
		new History(this);

		SourceLine.editor = this;

		// The listener gets key events from the whole application, not only this canvas. Escape
		// sets LuaRunner.requestClose even when unfocused; all other keys are ignored unless the
		// editor has focus.
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			// Byte values of '\b', '\t' and '\n', which keyDown handles as backspace, tab and
			// Enter.
			private byte[] allowedChars = new byte[] { 8, 9, 10 };

			private boolean arrowKey(int code) {
				if (code == KeyEvent.VK_DOWN || code == KeyEvent.VK_UP || code == KeyEvent.VK_LEFT || code == KeyEvent.VK_RIGHT) return true;
				return false;
			}

			private boolean homeOrEndKey(int code) {
				if (code == KeyEvent.VK_HOME || code == KeyEvent.VK_END) return true;
				return false;
			}

			private boolean allowedChar(byte b) {
				for (byte bt : allowedChars) {
					if (bt == b) return true;
				}
				return false;
			}

			public void eventDispatched(AWTEvent e) {
				if (e instanceof KeyEvent) {
					KeyEvent k = (KeyEvent) e;

					if (k.getKeyCode() == KeyEvent.VK_ESCAPE) {
						LuaRunner.requestClose = true;
					}

					if (!focused) return;

					if (!k.isAltDown()) {
						// Only presses of arrows, Home and End, plus key-typed events, are queued,
						// and never while Alt is held. Typed characters must fall in 32..127 or be
						// one of the allowed bytes; 127 reaches keyDown as delete.
						if (((k.getID() == KeyEvent.KEY_PRESSED) && (arrowKey(k.getKeyCode()) || homeOrEndKey(k.getKeyCode()))) || (k.getID() == KeyEvent.KEY_TYPED)) {
							byte b = (byte) k.getKeyChar();
							if ((b >= 32 && b <= 127) || allowedChar(b) || arrowKey(k.getKeyCode()) || homeOrEndKey(k.getKeyCode())) {
								synchronized (keys) {
									keys.add(k);
								}
							}
						}
					}
				}
			}
		}, AWTEvent.KEY_EVENT_MASK);

		addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				// A left click moves the caret to the clicked point and drops any selection.
				if (e.getButton() == MouseEvent.BUTTON1) {
					setCursor(e.getX(), e.getY());
					Selection.reset();
				}
			}

			public void mouseEntered(MouseEvent e) {}

			public void mouseExited(MouseEvent e) {}

			// Stores the press point and scroll offsets that mouseDragged measures against.
			public void mousePressed(MouseEvent e) {
				mouseDownAt = e.getPoint();
				mouseDragAt = mouseDownAt;
				mouseDownScrollY = scrollOffsetY;
				mouseDownScrollX = scrollOffsetX;
			}

			public void mouseReleased(MouseEvent e) {
				mouseDownAt.setLocation(-1, -1);
				mouseDragAt.setLocation(-1, -1);
				isDragging = false;
			}
		});

		addMouseMotionListener(new MouseMotionListener() {
			// The press point picks the action: the right 20-pixel strip drags the vertical bar,
			// anywhere above the bottom 20-pixel strip selects text, and the bottom strip drags
			// the horizontal bar.
			public void mouseDragged(MouseEvent e) {
				int mx = e.getX();
				int my = e.getY();

				int xSize = getWidth(), ySize = getHeight();

				// startDrag is true only for the first drag event after a press, which anchors the
				// selection.
				boolean startDrag = !isDragging;
				isDragging = true;

				if (mouseDownAt.x >= getWidth() - 20) {
					int lines = source.size();

					// Same thumb size rule as drawScrollBars: it shrinks by 1/300 per line with a
					// floor of 0.2. For example, 120 lines give 0.6 and 300 or more lines give
					// 0.2.
					float ySizeRatio = 1.0F - (lines / 300.0F);

					if (ySizeRatio < 0.2F) {
						ySizeRatio = 0.2F;
					}

					int ySizeMax = ySize - 20;
					// Free track length is the bar height minus the thumb. With ySize 600 and 120
					// lines, ySizeFinal is 340, ySizeMax 580 and ySizeLeft 240.
					int ySizeFinal = (int) (ySizeRatio * ySize) - 20;
					int ySizeLeft = ySizeMax - ySizeFinal;

					int max = (lines - 1) * lineHeight;
					int yDiff = e.getY() - mouseDownAt.y;
					float ratio = (float) yDiff / ySizeLeft;

					// The drag distance as a fraction of the free track scales the full document
					// height. A 120-pixel drag on that 240-pixel track is 0.5, so 120 lines at
					// lineHeight 15 scroll 900 pixels from the press offset.
					int y = mouseDownScrollY - (int) (ratio * source.size() * lineHeight);
					// Clamped to between -max and 0, where -max puts the last line at the top.
					y = (y > 0 ? 0 : (y < -max ? -max : y));

					scrollOffsetY = y;
				} else if (mouseDownAt.y < ySize - 20) {
					mouseDragAt = e.getPoint();

					// The anchor is the caret under the first drag event; later events only move
					// Selection.end.
					if (startDrag) {
						Selection.reset();
						SourceLine start = setCursor(mx, my);
						Selection.start = start;
						Selection.end = start;
						Selection.startCaret = start.caretPosition;
					} else {
						SourceLine at = setCursor(mx, my);
						Selection.end = at;
					}

					// Line numbers are compared so top and bottom hold the upper and lower ends,
					// whichever way the drag went.
					int start = Selection.start.getLineNumber();
					int end = Selection.end.getLineNumber();

					SourceLine top, bottom;

					if (start > end) {
						top = Selection.end;
						bottom = Selection.start;
					} else {
						top = Selection.start;
						bottom = Selection.end;
					}

					// Every line's selection is cleared and rebuilt on each event, so dragging
					// back unmarks lines that are no longer in range.
					for (SourceLine l : source) {
						l.selection.reset();
					}

					// When dragging down, the anchor line is selected from the anchor caret to its
					// end and the current line from 0 to the caret. When dragging up, the anchor
					// line is selected from 0 to the anchor caret and the current line from the
					// caret to its end.
					if (top != bottom) {
						if (top == Selection.start) {
							top.selection.end = top.length();
							top.selection.start = Selection.startCaret;
							bottom.selection.start = 0;
							bottom.selection.end = Selection.end.caretPosition;
						} else {
							bottom.selection.end = Selection.startCaret;
							bottom.selection.start = 0;
							top.selection.start = Selection.end.caretPosition;
							top.selection.end = top.length();
						}

						// Lines strictly between the two ends are selected whole.
						for (int line = Math.min(start, end) + 1; line < Math.max(start, end); line++) {
							SourceLine l = source.get(line);
							l.selectAll();
						}
					} else {
						// On a single line the two carets are ordered so start never exceeds end.
						int c1 = Selection.startCaret, c2 = top.caretPosition;
						top.selection.start = Math.min(c1, c2);
						top.selection.end = Math.max(c1, c2);
					}

					Selection.changeMade();
				} else {
					// Horizontal Scrolling

					int xSizeMax = xSize - 75;
					// The thumb is 10% of the width over a fixed 5000-pixel range. With xSize 800
					// the free track is 725-60=665, so a 133-pixel drag is 0.2 of the range, or
					// 1000 pixels.
					int xSizeFinal = (int) (0.10f * xSize) - 20;
					int xSizeLeft = xSizeMax - xSizeFinal;

					int max = 5000;
					int xDiff = e.getX() - mouseDownAt.x;
					float ratio = (float) xDiff / xSizeLeft;

					int x = mouseDownScrollX - (int) (ratio * 5000.0F);
					x = (x > 0 ? 0 : (x < -max ? -max : x));

					scrollOffsetX = x;
				}
			}

			public void mouseMoved(MouseEvent e) {
				// Shows the text cursor only between the gutter and the vertical bar and above the
				// horizontal bar.
				boolean text = e.getX() > 35 && e.getX() < getWidth() - 20 && e.getY() < getHeight() - 20;
				setCursor(text ? TEXT_CURSOR : DEFAULT_CURSOR);
			}
		});

		addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Positive wheel units scroll down and make the offset more negative; the result
				// is clamped like a vertical drag.
				int i = e.getUnitsToScroll() * lineHeight;
				scrollOffsetY -= i;

				if (scrollOffsetY > 0) scrollOffsetY = 0;

				int max = (source.size() - 1) * lineHeight;

				if (scrollOffsetY < -max) scrollOffsetY = -max;
			}
		});

		addFocusListener(new FocusListener() {
			// focused gates both the key queue and drawing the caret.
			public void focusGained(FocusEvent e) {
				focused = true;
			}

			public void focusLost(FocusEvent e) {
				focused = false;
			}
		});
	}

	private SourceLine setCursor(final int X, int Y) {
		SourceLine rline = null;

		int line = 0;

		boolean found = false;

		int lowestY = Integer.MAX_VALUE;

		for (SourceLine s : source) {
			line++;
			int y = line * lineHeight - lineHeight / 2 + scrollOffsetY;

			if (y < lowestY) lowestY = y;

			// Points above the canvas are treated as the top row.
			if (Y < 0) Y = 0;

			int yMouse = ((int) Math.floor((((float) Y) / ((float) lineHeight)) + 1)) * lineHeight - lineHeight / 2 + (scrollOffsetY % lineHeight);

			if (yMouse == y) {
				// The x is made line-relative by removing the text origin and horizontal scroll.
				int c = s.nearestCaretPosition(X - sourceStartX - scrollOffsetX);
				s.caretPosition = c;
				currentLine = s;

				// Stores the clicked column's pixel x, which Up and Down use.
				cursorPixelOrigin = currentLine.getWidth(c);

				found = true;

				rline = s;
				break;
			}
		}

		if (!found) {
			SourceLine s = source.get(lowestY > Y ? 0 : (source.size() - 1));
			s.caretPosition = s.length();
			currentLine = s;
			rline = s;
		}

		resetCaret();

		return rline;
	}

	/**
	 * Runs the whole source, titled with the file name or "Lua"; compile differs by passing true
	 * as the third argument.
	 */
	public void run() {
		LuaRunner r = new LuaRunner(currentFile == null ? "Lua" : currentFile.getName(), getAllSourceCode(), false, currentFile);
		r.run(true);
	}

	/**
	 * visibly is passed to LuaRunner.run; save and the idle timer pass false.
	 */
	public void compile(boolean visibly) {
		LuaRunner r = new LuaRunner("Compile" + (currentFile == null ? "" : " - " + currentFile.getName()), getAllSourceCode(), true, currentFile);
		r.run(visibly);
	}

	/**
	 * Returns false and leaves the document untouched on Cancel, on closing the dialog, or when
	 * the save fails. Otherwise it clears the file, lines, history, errors and scroll, and resets
	 * the title.
	 */
	public boolean newDoc(boolean addFirstLine) {
		if (changeMade) {
			int n = JOptionPane.showOptionDialog(this, "Do you want to save changes?", "Save", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new Object[] { "Save", "Don't Save", "Cancel" }, "Save");

			// The answer is the index of the option, so YES is Save. Either Cancel, closing the
			// dialog or a failed save leaves the document as it is.
			if (n == JOptionPane.YES_OPTION) {
				boolean pass = save();
				if (!pass) {
					return false;
				}
			} else if (n == JOptionPane.CANCEL_OPTION || n == JOptionPane.CLOSED_OPTION) {
				return false;
			}
		}

		currentFile = null;
		source.clear();
		History.clearHistory();

		synchronized (compilationErrors) {
			compilationErrors.clear();
		}

		scrollOffsetY = 0;
		scrollOffsetX = 0;

		// With addFirstLine, one empty line becomes current before the history snapshot, so the
		// snapshot holds the fresh empty document.
		if (addFirstLine) {
			SourceLine l = new SourceLine();
			l.source.add(new SourcePhrase());
			source.add(l);
			currentLine = l;
			History.takeScreenshot();
		}

		changeMade = false;
		Lua.getCurrent().setTitle("Lua Editor");

		return true;
	}

	/**
	 * Unsaved changes go through newDoc(true), whose prompt can abort the open. Each file line
	 * becomes one SourceLine with a single phrase.
	 */
	public void open() {
		if (changeMade) {
			boolean pass = newDoc(true);

			if (!pass) return;
		}

		JFileChooser opener = new JFileChooser();
		opener.setAcceptAllFileFilterUsed(false);
		opener.setFileFilter(new LuaFileFilter());
		opener.setFileView(new LuaFileView());

		int val = opener.showOpenDialog(this);

		if (val == JFileChooser.APPROVE_OPTION) {
			File f = opener.getSelectedFile();

			try {
				// Lines are read aside, so a file that fails to read leaves the document as it was.
				ArrayList<SourceLine> lines = new ArrayList<SourceLine>();

				FileInputStream stream = new FileInputStream(f.getAbsolutePath());
				DataInputStream in = new DataInputStream(stream);

				BufferedReader read = new BufferedReader(new InputStreamReader(in));

				String line;
				while ((line = read.readLine()) != null) {
					SourceLine l = new SourceLine();
					l.source.add(new SourcePhrase(line));
					lines.add(l);
				}
				// An empty file is one empty line, as New makes it.
				if (lines.isEmpty()) {
					SourceLine l = new SourceLine();
					l.source.add(new SourcePhrase());
					lines.add(l);
				}
				// The document is replaced only after the whole file has been read.
				source.clear();
				source.addAll(lines);

				read.close();
				in.close();
				stream.close();

				currentFile = f;

				Lua.getCurrent().setTitle("Lua Editor - " + f.getName());

				// Loaded lines start as a single plain phrase each, so highlighting is computed
				// for all of them here.
				SourceLine.updateAllSyntaxHighlighting(source);

				changeMade = false;
				currentLine = source.get(0);
				scrollOffsetY = 0;
				scrollOffsetX = 0;
				// History restarts from the loaded text, so undo cannot return to the previous
				// document.
				History.clearHistory();
				History.takeScreenshot();

			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, "Could not open " + f.getName() + ": " + e.getMessage(), "Open", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Without a file it delegates to saveAs. Without changes it returns true and writes nothing.
	 * Otherwise it writes getAllSourceCode, runs a background compile and clears the asterisk. A
	 * write failure shows a dialog and returns false.
	 */
	public boolean save() {

		if (currentFile == null) {
			return saveAs();
		}

		if (!changeMade) return true;

		try {
			FileWriter stream = new FileWriter(currentFile.getAbsolutePath());
			BufferedWriter out = new BufferedWriter(stream);

			out.write(getAllSourceCode());

			out.close();
			stream.close();

			compile(false);

			changeMade = false;
			Lua.getCurrent().setTitle("Lua Editor - " + currentFile.getName());
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Could not save " + currentFile.getName() + ": " + e.getMessage(), "Save", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		return true;
	}

	/**
	 * Appends ".lua" unless the chosen file already has the lua extension, so "script" becomes
	 * "script.lua" and "a.txt" becomes "a.txt.lua". Declining to overwrite an existing file
	 * restores the previous file and returns false.
	 */
	public boolean saveAs() {
		JFileChooser saver = new JFileChooser();

		saver.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		saver.setFileFilter(new LuaFileFilter());
		saver.setFileView(new LuaFileView());

		int val = saver.showDialog(this, "Save As");

		if (val == JFileChooser.APPROVE_OPTION) {
			// Kept so a refusal or a failed save can restore the earlier target.
			File lastFile = currentFile;
			boolean pass = false;

			currentFile = saver.getSelectedFile();

			String ext = LuaFileFilter.getExtension(currentFile);
			if (ext == null || !ext.equals("lua")) {
				currentFile = new File(saver.getSelectedFile().getAbsolutePath() + ".lua");
			}

			if (currentFile.exists()) {
				int n = JOptionPane.showOptionDialog(this, "A file with this name already exists. Do you want to override it?", "File already exists", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new Object[] { "Yes", "No", "Cancel" }, "No");

				if (n == JOptionPane.YES_OPTION) {
					// Forced true because save() writes nothing when changeMade is false.
					changeMade = true;
					pass = save();
				} else {
					currentFile = lastFile;
					return false;
				}
			} else {
				// A file that cannot be created fails in save(), which says so.
				try {
					currentFile.createNewFile();
				} catch (IOException e) {}
				changeMade = true;
				pass = save();
			}
			// A failed save restores the previous file, as a refusal does.
			if (!pass) currentFile = lastFile;
			return pass;
		} else {
			return false;
		}
	}

	/**
	 * Joins each line's phrases and adds "\n" after every line, including the last; lines "a" and
	 * "b" give "a\nb\n".
	 */
	public String getAllSourceCode() {
		StringBuilder b = new StringBuilder();

		for (final SourceLine l : source) {
			for (SourcePhrase p : l.source) {
				b.append(p.phrase);
			}

			b.append("\n");
		}

		return b.toString();
	}

	/**
	 * The vertical thumb moves with startLine/lines over the free track. With ySize 600, 120 lines
	 * and startLine 61, the thumb is 340 long and yOffset is about 0.508*240, or 122.
	 */
	private void drawScrollBars(Graphics2D g, int xSize, int ySize, int startLine) {
		int lines = source.size();
		float lineRatio = startLine / ((float) lines);
		float ySizeRatio = 1.0f - (lines / 300.0f);
		if (ySizeRatio < 0.2f) {
			ySizeRatio = 0.2f;
		}

		int ySizeFinal = (int) (ySizeRatio * ySize) - 20;
		float yOffset = lineRatio * ySize - 20.0f * lineRatio - ySizeFinal * lineRatio;
		if (yOffset < 0.0f) {
			yOffset = 0.0f;
		}

		// The horizontal thumb is 10% of the width, placed by scrollOffsetX over the fixed
		// 5000-pixel range and capped at the end. It starts at sourceStartX. With xSize 800 and
		// scroll -2500, xOffset is 400+20-50, or 370.
		int xSizeFinal = (int) (0.10f * xSize);
		float xRatio = -scrollOffsetX / 5000.0f;
		if (xRatio > 1.0f) {
			xRatio = 1.0f;
		}
		float xOffset = xRatio * xSize + sourceStartX * (1.0F - xRatio) - (xSizeFinal + 20.0f) * xRatio;
		if (xOffset < 0.0f) {
			xOffset = 0.0f;
		}

		// Bar backgrounds use the colour set by the caller; thumbs are gray.
		g.fillRect(xSize - 20, 0, 20, ySize);
		g.fillRect(0, ySize - 20, xSize, ySize);

		g.setColor(Color.GRAY);
		g.fillRoundRect(xSize - 15, (int) yOffset, 10, ySizeFinal, 10, 10);
		g.fillRoundRect((int) xOffset, ySize - 15, xSizeFinal, 10, 10, 10);
	}

	/**
	 * Starts the thread that applies queued keys and draws every frame, so key edits run there
	 * while mouse edits run on the AWT event thread.
	 */
	public void start() {
		new Thread() {
			private BufferStrategy buffer;

			public void run() {

				// Two buffers; createBufferStrategy needs the canvas to be displayable by this
				// point.
				LuaEditor.this.createBufferStrategy(2);
				buffer = LuaEditor.this.getBufferStrategy();
				Graphics2D g = (Graphics2D) buffer.getDrawGraphics();

				VERDANA_METRICS = g.getFontMetrics(VERDANA);
				VERDANA_BOLD_METRICS = g.getFontMetrics(VERDANA_BOLD);

				createFakeTab();

				// Row height for all layout and hit-testing; the caret and highlights start at the
				// baseline minus the ascent.
				lineHeight = VERDANA_METRICS.getAscent() + VERDANA_METRICS.getDescent();
				final int caretHeight = lineHeight, caretYOffset = VERDANA_METRICS.getAscent();
				Rectangle2D caret = new Rectangle2D.Float(0, 0, caretWidth, caretHeight);

				final Image errorImg = Resources.getImage("imgs/error.png");

				new SyntaxHighlighter(LuaEditor.this);
				new AutoComplete(LuaEditor.this);

				// The document starts as one empty line holding the caret.
				currentLine = new SourceLine();
				currentLine.source.add(new SourcePhrase());
				source.add(currentLine);

				// The flags are re-armed by new keys and dropped once their action fires, so each
				// idle pause triggers one compile and one snapshot.
				boolean doDelay = true;
				boolean doHistoryDelay = true;

				final Color lineArea = new Color(230, 230, 230);

				long lastTime = 0l;

				while (!doClose) {
					boolean noKeys = true;

					if (keys.size() > 0) {
						noKeys = false;

						// Keys arriving after a compile or snapshot fired restart both idle
						// timers.
						if (!doDelay) {
							delayTime = 0l;
							historyDelayTime = 0l;

							doDelay = true;
							doHistoryDelay = true;
						}

						// Queued events are applied in arrival order while the list is locked
						// against the listener.
						resetCaret();
						synchronized (keys) {
							for (KeyEvent k : keys) {
								keyDown(k, k.getKeyChar());
							}
							keys.clear();
						}
					}

					g = (Graphics2D) buffer.getDrawGraphics();

					g.setColor(Color.WHITE);
					g.setClip(null);

					int xSize = getWidth();
					int ySize = getHeight();

					g.fillRect(0, 0, xSize, ySize);
					g.setColor(lineArea);
					g.fillRect(0, 0, 35, ySize);

					g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);

					int thisLine = 0;

					// The first visible index comes from the scroll offset, and ySize/lineHeight
					// rows fit. With scroll -160, lineHeight 16 and ySize 600, start is 10 and end
					// is at most 47.
					int start = -scrollOffsetY / lineHeight;
					int sourceSize = source.size();
					int end = Math.min(sourceSize, start + ySize / lineHeight);

					try {
						for (int i = start; i < end; i++) {
							int line = i + 1;

							// Baseline y of this row on screen.
							int Y = line * lineHeight + scrollOffsetY;

							g.setColor(LINE_NUMBER_COLOR);
							g.setClip(null);

							g.setFont(line < 1000 ? VERDANA : VERDANA_LINE);
							g.drawString(String.valueOf(line), 3, Y);

							SourceLine l = source.get(i);

							// thisLine holds the caret's 1-based line while it is visible; 0 means
							// it is off-screen and no caret is drawn.
							if (l == currentLine) {
								thisLine = line;

								// The highlight appears only when there is no selection or this
								// line's own selection is empty.
								if (highlightCurrentLine && (!Selection.selectionMade() || l.selection.start == l.selection.end)) {
									g.setColor(highlightCurrentLineColor);
									g.fillRect(sourceStartX, Y - caretYOffset, getWidth(), lineHeight);
								}
							}

							// Text and selection are clipped between the gutter and the scroll
							// bars.
							g.clipRect(sourceStartX, 0, xSize - 20, ySize - 20);

							// A line whose selection end is 0 has nothing to paint; otherwise the
							// band spans the pixel widths of the two offsets.
							if (l.selection.end != 0) {
								g.setColor(selectionLineColor);

								int startS = l.getWidth(Math.min(l.selection.start, l.selection.end));

								g.fillRect(sourceStartX + scrollOffsetX + startS, Y - caretYOffset, l.getWidth(l.selection.end) - startS, lineHeight);
							}

							l.draw(g, sourceStartX + scrollOffsetX, Y);
						}
					} catch (Exception e) {}

					g.setClip(null);
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

					// passing is the real frame time in milliseconds, used for the blink and both
					// idle timers.
					long thisTime = System.currentTimeMillis();
					long passing = thisTime - lastTime;

					cursorTime += passing;
					lastTime = thisTime;

					if (cursorTime >= 500) {
						cursorTime = 0;
						showCaret = !showCaret;
					}

					if (showCaret && thisLine != 0 && focused) {
						g.setColor(Color.BLACK);

						// The caret x comes from the text origin, the horizontal scroll and the
						// caret's pixel position; its y is the top of its row.
						caret.setRect(sourceStartX + scrollOffsetX + currentLine.pixelCaretPosition(), thisLine * lineHeight - caretYOffset + scrollOffsetY, caretWidth, caretHeight);

						g.fill(caret);
					}

					synchronized (compilationErrors) {
						for (CompilationError e : compilationErrors) {
							// An error past the last line is moved onto the last line. Each error
							// draws an icon in the gutter, and each message is drawn over the same
							// bottom bar, so the last one shows.
							if (e.line > sourceSize) {
								e.line = sourceSize;
							}

							int Y = e.line * lineHeight + scrollOffsetY;

							g.drawImage(errorImg, 17, Y - lineHeight + 3, null);

							g.setColor(Color.GRAY);
							g.fillRect(35, ySize - 30 - lineHeight, xSize, 40);

							g.setColor(Color.WHITE);
							g.setFont(VERDANA_BOLD);
							g.drawString(e.message, sourceStartX, ySize - 30);
						}
					}

					g.setColor(lineArea);
					// start+1 is the 1-based first visible line.
					drawScrollBars(g, xSize, ySize, start + 1);

					// Compiles once after delayBeforeCompilation ms with no keys, clearing old
					// errors first.
					if (noKeys && doDelay) {
						delayTime += passing;

						if (delayTime >= delayBeforeCompilation) {
							delayTime = 0;
							doDelay = false;
							compilationErrors.clear();
							compile(false);
						}
					} else {
						delayTime = 0;
					}

					// Takes one history snapshot after delayBeforeHistoryShot ms with no keys.
					if (noKeys && doHistoryDelay) {
						historyDelayTime += passing;

						if (historyDelayTime >= delayBeforeHistoryShot) {
							historyDelayTime = 0;
							doHistoryDelay = false;
							History.takeScreenshot();
						}
					} else {
						historyDelayTime = 0;
					}

					buffer.show();

					try {
						// The sleep paces the loop at no more than about 50 frames a second.
						Thread.sleep(20l);
					} catch (Exception e) {}
				}

				// Reached only after close() sets doClose, and it ends the process.
				System.exit(0);
			}
		}.start();
	}

	/**
	 * Inserts the new line after the caret line and moves the caret there. Both lines are
	 * re-highlighted and errors are cleared. keyDown compiles only when the caret split the line
	 * in the middle.
	 */
	protected void newLine(boolean doCompilation) {
		final int i = source.indexOf(currentLine);

		SourceLine newLine = new SourceLine();

		// change string and caret position
		SourceLine.stealForNewLine(currentLine, newLine);

		// insert the new line
		source.add(i + 1, newLine);

		SourceLine oldLine = currentLine;
		currentLine = newLine;

		// update syntax highlighting for each line
		SourceLine.updateSyntaxHighlighting(oldLine);
		SourceLine.updateSyntaxHighlighting(newLine);

		compilationErrors.clear();

		if (doCompilation) compile(false);
	}

	/**
	 * When removeCharacter returns true, the line is joined to the previous one. Its phrases are
	 * appended there and the caret lands at the old end of the previous line. On the first line
	 * nothing is joined. A join also rescrolls, clears errors and compiles.
	 */
	protected void backspace() {
		boolean removeLine = SourceLine.removeCharacter(currentLine);

		if (removeLine) {
			final int i = source.indexOf(currentLine);

			if (i > 0) {
				SourceLine l = source.get(i - 1);
				l.caretPosition = l.length();

				for (SourcePhrase p : currentLine.source) {
					l.source.add(p);
				}

				source.remove(currentLine);

				currentLine = l;

				SourceLine.updateSyntaxHighlighting(currentLine);
			}

			bumpScrollerY();

			// Cut and paste reach here from the event thread while the render loop draws the errors.
			synchronized (compilationErrors) {
				compilationErrors.clear();
			}
			compile(false);
		}

		// Refreshes the column that Up and Down aim for.
		cursorPixelOrigin = currentLine.getWidth(currentLine.caretPosition);

		changeMade();
	}

	protected void bumpScrollerY() {
		final int line = source.indexOf(currentLine) + 1;

		int yPos = line * lineHeight + scrollOffsetY;

		if (yPos <= 0) {
			scrollOffsetY = -(line - 1) * lineHeight;
			if (scrollOffsetY > 0) scrollOffsetY = 0;
		} else if (yPos >= getHeight() - 20) {
			scrollOffsetY = -(line + 1 - (getHeight() / lineHeight)) * lineHeight;
			if (scrollOffsetY > 0) scrollOffsetY = 0;
		}
	}

	/**
	 * Shifts by fifths of the width until the caret x lies between 0 and width minus 60. With
	 * width 800, caret x 900 and scroll 0, one step to -160 gives 740, which stops the loop.
	 */
	protected void bumpScrollerX() {
		int windowWidth = getWidth();
		int w = currentLine.getWidth(currentLine.caretPosition);

		if ((w + scrollOffsetX) > windowWidth - 60) {
			do {
				scrollOffsetX -= windowWidth / 5;
			} while ((w + scrollOffsetX) > windowWidth - 60);
		} else if ((w + scrollOffsetX) < 0) {
			do {
				scrollOffsetX += windowWidth / 5;
			} while ((w + scrollOffsetX) < 0);

			// Scrolling left never goes past the first column.
			if (scrollOffsetX > 0) scrollOffsetX = 0;
		}
	}

	/**
	 * Only the first edit changes the title, adding an asterisk.
	 */
	void changeMade() {
		if (!changeMade) {
			changeMade = true;
			if (currentFile == null) {
				Lua.getCurrent().setTitle("*Lua Editor");
			} else {
				Lua.getCurrent().setTitle("Lua Editor - *" + currentFile.getName());
			}
		}
	}

	/**
	 * Runs on the render thread for each queued event. Enter snapshots history first. Tab indents
	 * a selection or inserts a tab. Backspace and delete remove the selection when there is one.
	 * Any other character replaces the selection before it is inserted.
	 */
	private void keyDown(KeyEvent e, char k) {
		int code = e.getKeyCode();

		if (k == '\n') {
			History.takeScreenshot();

			// At the end of a line, Enter skips the compile and calls AutoComplete.onNewLine
			// instead.
			boolean onNewLine = currentLine.caretPosition == currentLine.length();

			newLine(!onNewLine);

			bumpScrollerY();
			bumpScrollerX();

			if (onNewLine) {
				AutoComplete.onNewLine();
			}

			changeMade();

		} else if (k == '\t') {
			if (Selection.selectionMade()) {
				Selection.tabSelected();
			} else {
				SourceLine.addCharacter(currentLine, '\t', true);
			}

			bumpScrollerX();
			changeMade();
		} else if (k == '\b') {
			if (Selection.selectionMade()) {
				Selection.deleteSelected();
				bumpScrollerY();
			} else {
				backspace();
			}

			bumpScrollerX();
		} else if (k == '\u007F') { // delete
			if (Selection.selectionMade()) {
				Selection.deleteSelected();
				bumpScrollerY();
			} else {
				// Delete moves the caret right and reuses backspace, removing the character after
				// the caret. At the end of a line it moves to the next line's start, so backspace
				// joins the two. At the end of the last line it does nothing.
				currentLine.caretPosition++;

				boolean doBackspace = true;

				if (currentLine.caretPosition > currentLine.length()) {
					currentLine.caretPosition = currentLine.length();

					// go to the next line
					int i = source.indexOf(currentLine);
					if (i < source.size() - 1) {
						SourceLine l = source.get(i + 1);
						l.caretPosition = 0;

						currentLine = l;

						bumpScrollerY();
					} else {
						doBackspace = false;
					}
				}

				if (doBackspace) backspace();
			}

			bumpScrollerX();
		} else if (code == KeyEvent.VK_HOME) {
			SourceLine.whenHomeKey(currentLine);

			bumpScrollerX();

			cursorPixelOrigin = currentLine.getWidth(currentLine.caretPosition);
		} else if (code == KeyEvent.VK_END) {
			currentLine.caretPosition = currentLine.length();

			bumpScrollerX();

			cursorPixelOrigin = currentLine.getWidth(currentLine.caretPosition);
		} else if (code == KeyEvent.VK_UP) {
			// Ctrl+Up scrolls one row without moving the caret.
			if (e.isControlDown()) {
				scrollOffsetY += lineHeight;

				if (scrollOffsetY > 0) scrollOffsetY = 0;
			} else {
				Selection.reset();

				// The caret goes to the position nearest cursorPixelOrigin on the previous line,
				// and the line being left has its caret set to its end.
				int i = source.indexOf(currentLine);

				if (i > 0) {
					SourceLine l = source.get(i - 1);

					int c = l.nearestCaretPosition(cursorPixelOrigin);
					if (c > l.length()) c = l.length();

					l.caretPosition = c;
					currentLine.caretPosition = currentLine.length();

					currentLine = l;

					bumpScrollerY();
					bumpScrollerX();
				}
			}
		} else if (code == KeyEvent.VK_DOWN) {
			// Ctrl+Down scrolls one row, clamped so the last line can reach the top.
			if (e.isControlDown()) {
				final int lines = source.size();
				final int max = (lines - 1) * lineHeight;

				scrollOffsetY -= lineHeight;

				if (scrollOffsetY < -max) scrollOffsetY = -max;
			} else {
				Selection.reset();

				int i = source.indexOf(currentLine);

				if (i < source.size() - 1) {
					SourceLine l = source.get(i + 1);

					int c = l.nearestCaretPosition(cursorPixelOrigin);
					if (c > l.length()) c = l.length();

					l.caretPosition = c;
					currentLine.caretPosition = currentLine.length();

					currentLine = l;

					bumpScrollerY();
					bumpScrollerX();
				}
			}
		} else if (code == KeyEvent.VK_LEFT) {

			// Ctrl+Left skips one run of word or non-word characters. For "foo bar" with the caret
			// at 7, the reversed text "rab oof" first has \W at index 3, so add is 3 and the caret
			// lands at 4. With no match it goes to 0.
			int add = 1;

			if (e.isControlDown() && currentLine.caretPosition > 0) {

				String backwards = new StringBuffer(currentLine.getPhrases(0, currentLine.caretPosition)).reverse().toString();

				Matcher m;

				if (backwards.substring(0, 1).matches("\\w")) {
					m = Pattern.compile("\\W").matcher(backwards);
				} else {
					m = Pattern.compile("\\w").matcher(backwards);
				}

				add = m.find() ? m.end() - 1 : currentLine.caretPosition;

			}

			Selection.reset();

			currentLine.caretPosition -= add;

			// Moving past column 0 wraps to the end of the previous line.
			if (currentLine.caretPosition < 0) {
				currentLine.caretPosition = 0;

				int i = source.indexOf(currentLine);

				if (i > 0) {
					SourceLine l = source.get(i - 1);

					l.caretPosition = l.length();
					currentLine = l;

					bumpScrollerY();
				}
			}
			bumpScrollerX();

			cursorPixelOrigin = currentLine.getWidth(currentLine.caretPosition);
		} else if (code == KeyEvent.VK_RIGHT) {

			// For "foo bar" with the caret at 0, the first \W ends at 4, so add is 3 and the caret
			// stops after "foo". With no match it goes to the line end.
			int add = 1;

			if (e.isControlDown() && currentLine.caretPosition < currentLine.length()) {

				String ahead = currentLine.getPhrases(currentLine.caretPosition, currentLine.length());

				Matcher m;

				if (ahead.substring(0, 1).matches("\\w")) {
					m = Pattern.compile("\\W").matcher(ahead);
				} else {
					m = Pattern.compile("\\w").matcher(ahead);
				}

				add = m.find() ? m.end() - 1 : currentLine.length() - currentLine.caretPosition;
			}

			Selection.reset();

			currentLine.caretPosition += add;

			// Moving past the line end wraps to the start of the next line.
			if (currentLine.caretPosition > currentLine.length()) {
				currentLine.caretPosition = currentLine.length();

				int i = source.indexOf(currentLine);

				if (i < source.size() - 1) {
					SourceLine l = source.get(i + 1);

					l.caretPosition = 0;
					currentLine = l;

					bumpScrollerY();
				}
			}
			bumpScrollerX();

			cursorPixelOrigin = currentLine.getWidth(currentLine.caretPosition);
		} else {
			if (Selection.selectionMade()) {
				Selection.deleteSelected();
			}

			SourceLine.addCharacter(currentLine, k, true);

			cursorPixelOrigin = currentLine.getWidth(currentLine.caretPosition);

			bumpScrollerY();
			bumpScrollerX();

			changeMade();
		}
	}

	/**
	 * doClose becomes true with no unsaved changes, on Don't Save, or when Save succeeds; Cancel
	 * or closing the dialog keeps the editor open.
	 */
	public void close() {
		if (changeMade) {
			int n = JOptionPane.showOptionDialog(this, "Do you want to save changes?", "Save", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new Object[] { "Save", "Don't Save", "Cancel" }, "Save");

			if (n == JOptionPane.YES_OPTION) {
				doClose = save();
			} else if (n == JOptionPane.NO_OPTION) {
				doClose = true;
			}
		} else {
			doClose = true;
		}
	}
}
