/*
 * Gives files a script icon in a file chooser when LuaFileFilter reports their extension as "lua";
 * for directories and all other files it returns null, so the chooser keeps its own icon.
 */
package telrevia.luaeditor;

import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileView;

public class LuaFileView extends FileView {
	
	private static final ImageIcon scriptIcon = new ImageIcon("imgs/script.png");
	
	@Override
	public Icon getIcon(File f){
		if (f.isDirectory()) return null;
		
		String ext = LuaFileFilter.getExtension(f);
		
		if (ext != null){
			if (ext.equals("lua")) return scriptIcon;
		}
		
		return null;
	}
	
}
