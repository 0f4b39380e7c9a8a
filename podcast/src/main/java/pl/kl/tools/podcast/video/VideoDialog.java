/*
 * Modal dialog that runs VideoCreatorWorker for one chapter and shows the worker's output in a
 * read-only log while an indeterminate progress bar runs. Closing is blocked until the worker's
 * done callback fills the bar, enables Close and switches to dispose-on-close. Showing the dialog
 * starts the work, and the GuiListener callbacks update the log, the bar and the button state.
 */
package pl.kl.tools.podcast.video;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import pl.kl.tools.podcast.data.ChapterEntity;
import pl.kl.tools.podcast.gui.worker.VideoCreatorWorker;
import pl.kl.tools.quicktools.gui.GUIUtils;
import pl.kl.tools.quicktools.gui.worker.GuiFrame;
import pl.kl.tools.quicktools.gui.worker.GuiListener;
import pl.kl.tools.quicktools.utils.RecentFileManager;

public class VideoDialog extends JDialog implements GuiFrame {
    
    private static final Logger LOG = Logger.getLogger(VideoDialog.class.getName());
    
    private Action closeAction;
    private JLabel messageLabel;
    private JTextArea logArea;
    private JProgressBar progressBar;
    
    private ChapterEntity entity;
    private File outputFile;
    private VideoParameters videoParameters;
    
    /**
     * Matches a progress line made of frame, fps, q, size, time, bitrate and speed fields. Group 1
     * is the part from "frame=" to the end of the line, and message uses it to overwrite the
     * previous progress text.
     */
    private static final Pattern PROGRESS_LINE = Pattern.compile(".*(frame=(.*)fps=(.*)q=(.*)size=(.*)time=(.*)bitrate=(.*)speed=(.*))");
    
    
    public VideoDialog(Frame parent, ChapterEntity entity, File outputFile, VideoParameters parameters) {
        super(parent);
        this.videoParameters = parameters;
        this.entity = entity;
        this.outputFile = outputFile;
        setModal(true);
        // The window close button does nothing until done switches this to DISPOSE_ON_CLOSE, so
        // the dialog cannot be dismissed while the worker is running.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setTitle("Creating video...");
        setBounds(0, 0, 700, 540);
        // Placed after setBounds so the 700x540 size is known when the dialog is centred on the
        // parent.
        setLocationRelativeTo(parent);
        messageLabel = new JLabel("Process log:");
        logArea = new JTextArea();
        logArea.setFont(GUIUtils.createMonoFont());
        logArea.setEditable(false);
        progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        
        JPanel centerPanel = new JPanel(new BorderLayout(20, 20));
        centerPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        centerPanel.add(messageLabel, BorderLayout.NORTH);
        centerPanel.add(new JScrollPane(logArea));
        centerPanel.add(progressBar, BorderLayout.SOUTH);
        
        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonsPanel.add(new JButton(getCloseAction()));
        
        // The content pane's default BorderLayout puts the log panel in the centre and the buttons
        // along the bottom.
        add(centerPanel);
        add(buttonsPanel, BorderLayout.SOUTH);

        // Close stays disabled until done, or until the worker calls enableGui(true).
        getCloseAction().setEnabled(false);
    }
    
    @Override
    public void setVisible(boolean b) {
        if (b) {
            // The worker must start before super.setVisible, because for a modal dialog that call
            // blocks until the dialog is hidden.
            runProcessing();
        }
        super.setVisible(b);
    }
    
    private void runProcessing() {
         
        // Left empty, so isValid is false and the worker gets no subtitle file.
        SubtitleOptions subtitleOptions = new SubtitleOptions();
        
        VideoCreatorWorker worker = new VideoCreatorWorker(
                new GuiListener<File>(this) {

            @Override
            public void done(File result) {
                super.done(result);
                RecentFileManager.getInstance().setLastFile(result.getAbsolutePath());
                VideoDialog.this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
                VideoDialog.this.progressBar.setIndeterminate(false);
                VideoDialog.this.progressBar.setValue(VideoDialog.this.progressBar.getMaximum());
                VideoDialog.this.getCloseAction().setEnabled(true);
                LOG.info("Video processing for file " + result.getAbsolutePath() + " is done.");
            }

            @Override
            public void message(String message) {
                Matcher m = PROGRESS_LINE.matcher(message);
                Matcher old = PROGRESS_LINE.matcher(VideoDialog.this.logArea.getText());
                if (m.matches() && old.find()) {
                    // When both the new message and the existing log contain a progress line, the
                    // old progress text is swapped for the new one. The log then shows one
                    // updating progress line instead of growing with every frame report.
                    VideoDialog.this.logArea.setText(VideoDialog.this.logArea.getText().replace(old.group(1), message));
                } else {
                    VideoDialog.this.logArea.append(message);
                    VideoDialog.this.logArea.append("\n");
                }
                // Moving the caret to the end keeps the newest output scrolled into view.
                VideoDialog.this.logArea.setCaretPosition(VideoDialog.this.logArea.getText().length());
                LOG.info(message);
            }

            @Override
            public void error(Exception e, String message) {
                LOG.log(Level.SEVERE, message, e);
                super.error(e, message);
            }
            
        }, entity.getSourceMp3File(), entity, outputFile, videoParameters, subtitleOptions);
        worker.execute();
    }

    private Action getCloseAction() {
        if (closeAction == null) {
            closeAction = new AbstractAction("Close") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Hiding the modal dialog returns control to whoever called setVisible(true).
                    // Disposal comes from DISPOSE_ON_CLOSE only when the window's close button is
                    // used.
                    VideoDialog.this.setVisible(false);
                }
            };
        }
        return closeAction;
    }
    
    @Override
    public void showMessage(String title, String message, int type) {
    }

    @Override
    public void enableGui(boolean b) {
        getCloseAction().setEnabled(b);
    }
}
