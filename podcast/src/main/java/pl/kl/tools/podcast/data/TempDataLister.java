/*
 * Replays a saved log file as if it were live. The lines are read once at start, and a SwingWorker
 * then loops over them forever, stamping each line with the current time and publishing it after a
 * short delay. On the event dispatch thread, process appends the published lines to a monospaced
 * text area in a large window. The worker is started before the frame is shown, and closing the
 * window ends the program.
 */
package pl.kl.tools.podcast.data;

import com.formdev.flatlaf.FlatDarculaLaf;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import pl.kl.tools.quicktools.gui.GUIUtils;
import pl.kl.tools.quicktools.utils.FileUtilities;

public class TempDataLister {
    public static void main(String[] args) {
        try {
            // The whole file is read before any GUI work, so a read failure reaches the
            // IOException handler below before any window appears.
            List<String> logs = FileUtilities.readTextFile(new File("c:\\Users\\appuser\\AppData\\Local\\Temp\\DIMLog.txt"));
            UIManager.setLookAndFeel(new FlatDarculaLaf());
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {

                    JFrame frame = new JFrame("LogViewer");
                    frame.setBounds(0, 0, 1900, 1000);
                    // The size is set first, and setLocationRelativeTo(null) then centres that
                    // size on the screen.
                    frame.setLocationRelativeTo(null);
                    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

                    JTextArea area = new JTextArea();
                    area.setFont(GUIUtils.createMonoFont());
                    JScrollPane scrollPane = new JScrollPane(area);

                    frame.getContentPane().add(scrollPane);

                    SwingWorker<String, String> worker = new SwingWorker<String, String>() {
                        @Override
                        protected String doInBackground() throws Exception {
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            int pause = 0;
                            Random random = new Random(System.currentTimeMillis());
                            // The loop never ends by itself: after the last line the list is
                            // replayed from the start, until the program exits or the sleep is
                            // interrupted.
                            while (true) {
                                for (String log : logs) {
                                    // The first 18 characters are replaced by the current time,
                                    // which formats to 19 characters. A line shorter than 18
                                    // characters has no time stamp and is shown as it is.
                                    if (log.length() >= 18) {
                                        log = format.format(Calendar.getInstance().getTime()) + log.substring(18);
                                    }
                                    // The delay grows with line length plus a random 0 to 450 ms
                                    // in steps of 50, so a 60-character line waits between 60 and
                                    // 510 ms.
                                    pause = log.length();
                                    pause = pause + random.nextInt(10) * 50;
                                    // publish hands the line to process on the event dispatch
                                    // thread, where several lines may arrive together in one chunk
                                    // list.
                                    publish(log + "\n");
                                    try {
                                        Thread.sleep(pause);
                                    } catch (InterruptedException e) {
                                        // An interrupt during the pause ends the endless loop with
                                        // an unchecked exception, which stops the background task.
                                        throw new RuntimeException(e);
                                    }
                                }
                            }
                        }

                        @Override
                        protected void process(List<String> chunks) {
                            for (String string : chunks) {
                                // Past 5000 lines the area is cleared, and the current chunk
                                // starts the new text.
                                if (area.getLineCount() > 5000) {
                                    area.setText("");
                                }
                                area.append(string);

                            }
                        }
                    };
                    // execute runs doInBackground on a worker thread, so the endless loop does not
                    // block the event dispatch thread.
                    worker.execute();

                    frame.setVisible(true);
                }
            });
        } catch (IOException e) {
            // Failures while reading the log or setting the look and feel are rethrown unchecked,
            // which ends main.
            throw new RuntimeException(e);
        } catch (UnsupportedLookAndFeelException e) {
            throw new RuntimeException(e);
        }

    }
}
