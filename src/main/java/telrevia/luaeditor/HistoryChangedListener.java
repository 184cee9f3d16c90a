/*
 * Notified by History whenever its snapshots or position change.
 */
package telrevia.luaeditor;

interface HistoryChangedListener {
	public void changed();
}
