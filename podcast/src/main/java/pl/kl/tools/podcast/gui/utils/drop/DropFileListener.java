package pl.kl.tools.podcast.gui.utils.drop;

import java.awt.Point;
import java.io.File;
import java.util.Map;

public interface DropFileListener {

	/**
	 * wskazuje, ktore pliki zostaly przekazane do zaladowania
	 * 
	 * @param map
	 */
	void dropFiles(Map<DropType, File> map);
	
	/**
	 * Called from canImport with the current drop point on each check.
	 */
	public void coordinates(Point dropPoint);

}
