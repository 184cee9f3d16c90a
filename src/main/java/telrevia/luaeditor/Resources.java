/*
 * Finds files packaged with the classes by looking each name up under a resources folder next to
 * this class with Class.getResource, then returns the URL itself, an ImageIcon or an AWT Image
 * built from it.
 */
package telrevia.luaeditor;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.ImageIcon;

public class Resources {
	
	private static final Class<?> resourceClass = Resources.class;
	private static final Toolkit toolkit = Toolkit.getDefaultToolkit();
	
	/**
	 * Relative name, so it resolves against this class's package: telrevia/luaeditor/resources/.
	 */
	private static String fixPath(String path){
		return "resources/" + path;
	}
	
	public static URL get(String path){
		return resourceClass.getResource(fixPath(path));
	}
	
	public static ImageIcon getImageIcon(String path){
		return new ImageIcon(get(path));
	}
	
	public static Image getImage(String path){
		return toolkit.createImage(get(path));
	}
	
}
