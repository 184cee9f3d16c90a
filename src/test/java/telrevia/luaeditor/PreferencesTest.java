/*
 * Checks the Preferences window: the tab size slider and the current-line highlight, whose colour
 * is read from the screen with Robot.
 */
package telrevia.luaeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.Robot;

import javax.swing.JCheckBox;
import javax.swing.JSlider;

import org.junit.Test;

public class PreferencesTest extends EditorTest {

	/** The colour on screen at the right of the current line, the first one. */
	private static Color currentLineColor() throws Exception {
		// The pause lets the editor repaint before the pixel is read.
		Thread.sleep(100);
		Point p = editor.getLocationOnScreen();
		// The pixel is on the first row, near the right edge, where the one-character line leaves
		// only the line's background.
		return new Robot().getPixelColor(p.x + editor.getWidth() - 30, p.y + row(1));
	}

	private static void pick(Color c, String button) throws Exception {
		answer("Highlight Color");
		ColorChooser chooser = findShown(ColorChooser.class, x -> true);
		onEdt(() -> chooser.setColor(c));
		answer(button);
	}

	@Test
	public void theTabSizeSliderChangesTheWidthOfATab() throws Exception {
		setText("\tx");
		int width = editor.currentLine.getWidth();
		menu("preferences");
		JSlider slider = findShown(JSlider.class, s -> true);
		onEdt(() -> slider.setValue(8));
		// At 8 a tab is wider, and going back to 4 gives the first width again, so the size was 4
		// before.
		assertTrue(editor.currentLine.getWidth() > width);
		onEdt(() -> slider.setValue(4));
		assertEquals(width, editor.currentLine.getWidth());
		answer("Close");
	}

	@Test
	public void theCurrentLineHighlightSwitchesAndTakesTheChosenColour() throws Exception {
		setText("x");
		menu("preferences");
		JCheckBox box = findShown(JCheckBox.class, b -> true);
		// Unchecking the box paints the line white; checking it again brings back the default
		// highlight.
		onEdt(box::doClick);
		assertEquals(Color.WHITE, currentLineColor());
		onEdt(box::doClick);
		assertEquals(Preferences.Defaults.highlightLineColor, currentLineColor());

		// Select and Apply take the chosen colour, Cancel keeps the one before, and Reset to
		// default restores the default.
		pick(Color.RED, "Select");
		assertEquals(Color.RED, currentLineColor());
		pick(Color.BLUE, "Cancel");
		assertEquals(Color.RED, currentLineColor());
		pick(Color.GREEN, "Apply");
		assertEquals(Color.GREEN, currentLineColor());
		answer("Reset to default");
		assertEquals(Preferences.Defaults.highlightLineColor, currentLineColor());
		answer("Cancel");
		answer("Close");
	}
}
