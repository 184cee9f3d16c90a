/*
 * Callbacks that a ColorChooser calls when its buttons are pressed.
 */
package telrevia.luaeditor;

import java.awt.Color;

interface ChooserButtonListener {
	public void select(Color c);
	public void cancel(Color c);
	public void toDefault(Color c);
}
