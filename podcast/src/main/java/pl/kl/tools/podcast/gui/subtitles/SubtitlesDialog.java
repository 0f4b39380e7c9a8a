/*
 * Runs a transcription program as an external process on a worker that setVisible(true) starts.
 * The process writes its standard output and error to one stream. The worker publishes each line
 * it prints, and the listener's message method appends the messages to the log area. The dialog is
 * its own GuiFrame, so the GuiListener reports back through showMessage and enableGui. A non-zero
 * exit code or a missing result file becomes an IOException instead of reaching the
 * TranscriptionListener.
 */
package pl.kl.tools.podcast.gui.subtitles;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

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

import pl.kl.tools.quicktools.gui.GUIUtils;
import pl.kl.tools.quicktools.gui.worker.AbstractWorker;
import pl.kl.tools.quicktools.gui.worker.GuiFrame;
import pl.kl.tools.quicktools.gui.worker.GuiListener;

/**
 * Modal dialog that runs Whisper on an MP3 and shows its output. Whisper writes
 * {@code <mp3 base name>.srt} beside the MP3, which goes to the listener when the run ends well.
 * The dialog can be closed once the run ends, well or not.
 */
public class SubtitlesDialog extends JDialog implements GuiFrame {

    private static final Logger LOG = Logger.getLogger(SubtitlesDialog.class.getName());

    private Action closeAction;
    private JLabel messageLabel;
    private JTextArea logArea;
    private JProgressBar progressBar;

    private TranscriptionListener listener;
    private File whisper;
    private String model;
    /**
     * Set once in the constructor and read by the worker: the program to run, its --model value
     * and the input file.
     */
    private File mp3File;

    public SubtitlesDialog(Frame parent, TranscriptionListener listener, File whisper, String model, File mp3File) {
        super(parent);
        this.listener = listener;
        this.whisper = whisper;
        this.model = model;
        this.mp3File = mp3File;
        setModal(true);
        // Until enableGui(true), the window's close button does nothing.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setTitle("Creating subtitles...");
        setBounds(0, 0, 700, 540);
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

        add(centerPanel);
        add(buttonsPanel, BorderLayout.SOUTH);
        // Stays disabled until the run ends.
        getCloseAction().setEnabled(false);
    }

    @Override
    public void setVisible(boolean b) {
        // Started before the modal dialog blocks in super.setVisible.
        if (b) {
            runProcessing();
        }
        super.setVisible(b);
    }

    private void runProcessing() {
        AbstractWorker<File> worker = new AbstractWorker<File>(new GuiListener<File>(this) {

            @Override
            public void done(File result) {
                super.done(result);
                // On success the bar is left full, not empty.
                progressBar.setValue(progressBar.getMaximum());
                LOG.info("Subtitles file " + result.getAbsolutePath() + " created.");
                // The listener is called only after the exit code and the file's existence have
                // been checked.
                listener.transcriptionCompleted(result);
            }

            @Override
            public void message(String message) {
                appendLog(message);
            }

            @Override
            public void error(Exception e, String message) {
                LOG.log(Level.SEVERE, message, e);
                super.error(e, message);
            }
        }) {

            @Override
            protected File doInBackground() throws Exception {
                File folder = mp3File.getAbsoluteFile().getParentFile();
                // Output goes to the MP3's own folder, which is where the .srt file is looked for
                // afterwards.
                ProcessBuilder builder = new ProcessBuilder(whisper.getAbsolutePath(), mp3File.getAbsolutePath(),
                        "--model", model, "--output_format", "srt", "--output_dir", folder.getAbsolutePath());
                // Error output is merged into standard output, so reading a single stream drains
                // both.
                builder.redirectErrorStream(true);
                LOG.info("Running " + builder.command());
                Process process = builder.start();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        publish(line);
                    }
                }
                // Waited for only after the output reaches its end, that is, after the process
                // closes it.
                int exitCode = process.waitFor();
                if (exitCode != 0) {
                    throw new IOException("Whisper ended with exit code " + exitCode + ".");
                }
                String name = mp3File.getName();
                // Only the last extension is replaced. Example: talk.v2.mp3 gives talk.v2.srt, and
                // a name with no dot keeps the whole name.
                File srt = new File(folder, (name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name) + ".srt");
                if (!srt.exists()) {
                    throw new IOException("Whisper did not create " + srt.getAbsolutePath());
                }
                return srt;
            }
        };
        worker.execute();
    }

    private void appendLog(String message) {
        logArea.append(message);
        logArea.append("\n");
        // Moves the caret to the end, so the newest line stays in view.
        logArea.setCaretPosition(logArea.getText().length());
        LOG.info(message);
    }

    private Action getCloseAction() {
        if (closeAction == null) {
            closeAction = new AbstractAction("Close") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    SubtitlesDialog.this.dispose();
                }
            };
        }
        return closeAction;
    }

    /**
     * Shown in the dialog itself, above and at the end of the log.
     */
    @Override
    public void showMessage(String title, String message, int type) {
        messageLabel.setText(title + ": " + message);
        appendLog(message);
    }

    /**
     * Called with true when the run ends: the dialog becomes closable.
     */
    @Override
    public void enableGui(boolean b) {
        getCloseAction().setEnabled(b);
        // Once enabled, the window's close button disposes the dialog, as the Close button does.
        setDefaultCloseOperation(b ? DISPOSE_ON_CLOSE : DO_NOTHING_ON_CLOSE);
        // The bar moves indeterminately only while the controls are disabled, that is, while the
        // run lasts.
        progressBar.setIndeterminate(!b);
    }
}
