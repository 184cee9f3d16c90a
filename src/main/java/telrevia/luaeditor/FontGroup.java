/*
 * Bundles a font, its metrics and a color, defaulting to the editor's VERDANA font in black.
 */
package telrevia.luaeditor;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;

class FontGroup {
	public Font font = LuaEditor.VERDANA;
	public FontMetrics metrics = LuaEditor.VERDANA_METRICS;
	public Color color = Color.BLACK;

	public FontGroup clone() {
		FontGroup g = new FontGroup();
		g.font = this.font;
		g.metrics = this.metrics;
		g.color = this.color;
		return g;
	}
}
