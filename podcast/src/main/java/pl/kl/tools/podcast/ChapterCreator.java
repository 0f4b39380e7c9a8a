/*
 * Starts the chapter editor application. It makes a log folder and loads the logging settings,
 * then switches Swing to the FlatLaf Darcula look. Last, it builds and shows the main frame on the
 * event dispatch thread.
 */
package pl.kl.tools.podcast;

import com.formdev.flatlaf.FlatDarculaLaf;

import java.io.File;
import java.io.IOException;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import pl.kl.tools.podcast.gui.ChapterCreatorFrame;

public class ChapterCreator {

    public static final String BUILD = "1891";
    /**
     * Built from BUILD, so the two constants always agree; VersionClass parses this title with a
     * pattern, so its shape matters there.
     */
    public static final String TITLE = "ChaptersCreator 4.1 (build " + BUILD + ")";

    public static void main(String[] args) throws UnsupportedLookAndFeelException, IOException {
        System.setProperty("file.encoding", "UTF-8");
        initializeLogging();
        UIManager.setLookAndFeel(new FlatDarculaLaf());
        SwingUtilities.invokeLater(() -> {
            File fileToOpen = null;
            // A file is opened at start only when exactly one argument is given; with none or
            // several, null is passed to the frame.
            if (args != null &&  args.length == 1) {
                fileToOpen = new File(args[0]);
            }
            Logger log = Logger.getGlobal();
            log.info("ChaptersCreator is starting...");
            ChapterCreatorFrame frame = new ChapterCreatorFrame(fileToOpen);
            frame.setVisible(true);
        });
    }

    private static void initializeLogging() throws SecurityException, IOException {
        // The path is relative to the working directory, and the folder is made before the logging
        // configuration is read.
        File logDir = new File("./logs");
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        // getResourceAsStream resolves this name against the class's own package on the classpath.
        LogManager.getLogManager().readConfiguration(ChapterCreator.class.getResourceAsStream("logging.properties"));
    }
}
