/*
 * Swing panel that plays an MP3 and lets the user seek with the slider, 5-second skips and chapter
 * jumps. updateFile loads a file and enables the controls, and updateChapters supplies the chapter
 * starts. The actions call play, halt and setCurrentPosition; setCurrentPosition restarts playback
 * from the new place. Each playback run is a Playback thread: the playback field points to the
 * current run, and position holds the place while nothing plays. While playing, a 200 ms timer
 * calls refresh to move the slider and the time label.
 */
package pl.kl.tools.podcast.player.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import com.mpatric.mp3agic.Mp3File;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;
import pl.kl.tools.podcast.mp3chapters.Chapter;
import pl.kl.tools.quicktools.gui.GUIUtils;
import pl.kl.tools.quicktools.utils.FileUtilities;

/**
 * MP3 player: JLayer decodes the file in a background thread into a Java Sound line. The position
 * follows the wall clock from the start of playback, so it also advances in real time when no
 * line can be opened or the device swallows data at once (a null device).
 */
public class PlayerPanel extends JPanel {

    private static final Logger LOG = Logger.getLogger(PlayerPanel.class.getName());
    public static final ImageIcon MARKER_ICON = new ImageIcon(PlayerPanel.class.getResource("marker.png"));
    private static final int SKIP_STEP = 5000;
    // How far decoding may run ahead of the clock; the sound line buffers this much.
    private static final int LEAD = 300;

    private final JSlider slider = new JSlider(0, 0, 0);
    private final JLabel timeLabel = new JLabel();
    private final JPanel controls = new JPanel();
    /**
     * Fires on the Swing event thread, where refresh reads the clock-based position. refresh stops
     * the timer once playback has ended.
     */
    private final Timer timer = new Timer(200, e -> refresh());
    private final Action previousAction = createAction("|<", "Previous chapter", this::previous);
    private final Action skipBackwardAction = createAction("<<", "Skip backward 5 s", () -> setCurrentPosition(getCurrentPosition() - SKIP_STEP));
    private final Action playPauseAction = createAction("Play", "Play / pause", this::playPause);
    private final Action skipForwardAction = createAction(">>", "Skip forward 5 s", () -> setCurrentPosition(getCurrentPosition() + SKIP_STEP));
    private final Action nextAction = createAction(">|", "Next chapter", this::next);

    private File file;
    /**
     * -1 means no file is loaded; the slider and the label clamp it to 0.
     */
    private long length = -1;
    private List<Integer> chapterStarts = new ArrayList<>();
    /**
     * Milliseconds while nothing plays; halt stores the stopped run's position here.
     */
    private volatile int position;
    /**
     * Volatile because the playback thread compares itself with this field to learn whether it has
     * been halted.
     */
    private volatile Playback playback;
    /**
     * Set around programmatic slider changes so that the change listener does not treat them as a
     * seek by the user.
     */
    private boolean updatingSlider;

    public PlayerPanel() {
        super(new BorderLayout(GUIUtils.SPACE, GUIUtils.SPACE));
        // One row that never wraps, so no control is cut off in a narrow window.
        controls.setLayout(new BoxLayout(controls, BoxLayout.X_AXIS));
        for (Action action : new Action[] {previousAction, skipBackwardAction, playPauseAction, skipForwardAction, nextAction}) {
            controls.add(createButton(action));
        }
        slider.addChangeListener(e -> {
            // Seeks only when the user releases the knob, not on every step of a drag.
            if (!updatingSlider && !slider.getValueIsAdjusting()) {
                setCurrentPosition(slider.getValue());
            }
        });
        slider.setEnabled(false);
        JPanel positionRow = new JPanel(new BorderLayout(GUIUtils.SPACE, 0));
        positionRow.add(slider);
        positionRow.add(timeLabel, BorderLayout.EAST);
        add(positionRow, BorderLayout.NORTH);
        add(controls);
        refresh();
    }

    private Action createAction(String name, String tooltip, Runnable job) {
        Action action = new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
                job.run();
            }
        };
        action.putValue(Action.SHORT_DESCRIPTION, tooltip);
        // Actions stay disabled until updateFile loads a readable file.
        action.setEnabled(false);
        return action;
    }

    public Action getPreviousAction() {
        return previousAction;
    }

    public Action getSkipBackwardAction() {
        return skipBackwardAction;
    }

    public Action getPlayPauseAction() {
        return playPauseAction;
    }

    public Action getSkipForwardAction() {
        return skipForwardAction;
    }

    public Action getNextAction() {
        return nextAction;
    }

    @Override
    public Dimension getMaximumSize() {
        // Lets layouts stretch the panel across, but never taller than its preferred height.
        return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
    }

    public JButton createButton(Action action) {
        JButton button = new JButton(action);
        // Not focusable, so the keys keep going to the editors.
        button.setFocusable(false);
        return button;
    }

    public void addControl(JComponent component) {
        controls.add(component);
    }

    /**
     * Stops playback and loads the file; null unloads.
     */
    public void updateFile(File mp3) {
        // The old run is stopped before the fields change, so it cannot go on playing the previous
        // file.
        halt();
        file = null;
        length = -1;
        position = 0;
        if (mp3 != null) {
            try {
                length = new Mp3File(mp3).getLengthInMilliseconds();
                file = mp3;
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Cannot read " + mp3, e);
            }
        }
        for (Action action : new Action[] {previousAction, skipBackwardAction, playPauseAction, skipForwardAction, nextAction}) {
            action.setEnabled(file != null);
        }
        slider.setEnabled(file != null);
        // setMaximum may clamp the slider value and fire a change, which must not seek.
        updatingSlider = true;
        slider.setMaximum((int) Math.max(length, 0));
        updatingSlider = false;
        refresh();
    }

    public void updateChapters(List<Chapter> chapters) {
        List<Integer> starts = new ArrayList<>();
        if (chapters != null) {
            for (Chapter chapter : chapters) {
                starts.add(chapter.getStartTime());
            }
        }
        // Only the start times are kept. A new list replaces the old one, and null clears it.
        chapterStarts = starts;
    }

    public long getMp3LengthInMillis() {
        return length;
    }

    public int getCurrentPosition() {
        Playback current = playback;
        // While playing, the running thread knows the position; otherwise the stored one applies.
        return current != null ? current.position() : position;
    }

    /**
     * Seeks, kept within the file; playback goes on from there.
     */
    public void setCurrentPosition(int millis) {
        // Playback resumes at the new position only if it was running, since halt ends the thread.
        boolean playing = isPlaying();
        halt();
        // Clamps to 0..length: skipping back 5000 from 3000 gives 0. With no file, length is -1,
        // which also yields 0.
        position = (int) Math.max(0, Math.min(millis, length));
        if (playing) {
            play();
        }
        refresh();
    }

    public boolean isPlaying() {
        return playback != null;
    }

    public void stop() {
        halt();
        refresh();
    }

    private void playPause() {
        if (isPlaying()) {
            stop();
        } else {
            play();
        }
    }

    private void play() {
        if (file == null || isPlaying()) {
            return;
        }
        // Playing from the end starts again from the beginning.
        if (position >= length) {
            position = 0;
        }
        playback = new Playback(file, position);
        playback.start();
        timer.start();
        refresh();
    }

    /** Ends the playback thread, keeping its position. */
    private void halt() {
        Playback current = playback;
        if (current != null) {
            // The position is read before the field is cleared, because getCurrentPosition falls
            // back to position once playback is null.
            position = current.position();
            // Clearing the field makes the thread's playback == this checks fail. The thread then
            // stops even where the interrupt does not wake it.
            playback = null;
            current.interrupt();
            try {
                // Waits at most 2 seconds for the thread to finish and release the sound line.
                current.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void previous() {
        int current = getCurrentPosition();
        int target = 0;
        // Picks the latest start strictly before the current position, else 0. With starts 0,
        // 60000 and 120000, a position of 61000 goes to 60000, while 60000 goes to 0.
        for (int start : chapterStarts) {
            if (start < current && start > target) {
                target = start;
            }
        }
        setCurrentPosition(target);
    }

    private void next() {
        int current = getCurrentPosition();
        int target = Integer.MAX_VALUE;
        // Picks the earliest start strictly after the current position; with none left, the
        // position stays.
        for (int start : chapterStarts) {
            if (start > current && start < target) {
                target = start;
            }
        }
        if (target < Integer.MAX_VALUE) {
            setCurrentPosition(target);
        }
    }

    private void refresh() {
        int current = getCurrentPosition();
        // Leaves the slider alone while the user drags it, so the knob does not jump back.
        if (!slider.getValueIsAdjusting()) {
            updatingSlider = true;
            slider.setValue(current);
            updatingSlider = false;
        }
        timeLabel.setText(FileUtilities.timeFromTag(current) + " / " + FileUtilities.timeFromTag((int) Math.max(length, 0)));
        playPauseAction.putValue(Action.NAME, isPlaying() ? "Pause" : "Play");
        if (!isPlaying()) {
            timer.stop();
        }
    }

    /** One run of playback from a start position to the end of the file or to halt(). */
    private class Playback extends Thread {

        private final File source;
        private final int start;
        /**
         * Reset after skipping to the start position, so the time spent skipping is not counted as
         * played.
         */
        private volatile long startNanos = System.nanoTime();
        /**
         * Milliseconds of audio decoded so far, counted from the file's beginning. The player
         * thread writes it, and position() reads it on the event thread.
         */
        private volatile float decoded;

        Playback(File source, int start) {
            super("Player");
            setDaemon(true);
            this.source = source;
            this.start = start;
            this.decoded = start;
        }

        int position() {
            // The smallest of three values: elapsed wall time added to start, what has been
            // decoded, and the file length. With start 10000 and 2 s elapsed this gives 12000,
            // unless decoding has only reached 11800.
            return (int) Math.min(Math.min(start + (System.nanoTime() - startNanos) / 1_000_000, (long) decoded), length);
        }

        @Override
        public void run() {
            SourceDataLine line = null;
            try (InputStream in = new BufferedInputStream(new FileInputStream(source))) {
                Bitstream bitstream = new Bitstream(in);
                Decoder decoder = new Decoder();
                float skipped = 0;
                Header header = bitstream.readFrame();
                // Frames lying wholly before start are read and dropped without decoding. With
                // 26.122 ms frames and start 10000, 382 frames are skipped, ending at about 9978
                // ms.
                while (header != null && skipped + header.ms_per_frame() <= start && playback == this) {
                    skipped += header.ms_per_frame();
                    bitstream.closeFrame();
                    header = bitstream.readFrame();
                }
                startNanos = System.nanoTime();
                boolean lineTried = false;
                while (header != null && playback == this) {
                    SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                    bitstream.closeFrame();
                    if (!lineTried) {
                        lineTried = true;
                        // The line is opened once, from the first decoded frame's rate and channel
                        // count. If that fails, playback goes on silently by the clock.
                        line = openLine(output.getSampleFrequency(), output.getChannelCount());
                    }
                    // Keeps decoding at most LEAD ms ahead of the clock. With start 10000, 2000 ms
                    // elapsed and decoded 12500, it sleeps 200 ms.
                    long ahead = (long) decoded - start - (System.nanoTime() - startNanos) / 1_000_000 - LEAD;
                    if (ahead > 0) {
                        Thread.sleep(ahead);
                    }
                    if (line != null) {
                        short[] samples = output.getBuffer();
                        // 16-bit samples are packed low byte first, matching the little-endian
                        // format of the line: 0x1234 becomes 0x34, 0x12.
                        byte[] bytes = new byte[output.getBufferLength() * 2];
                        for (int i = 0; i < bytes.length / 2; i++) {
                            bytes[2 * i] = (byte) samples[i];
                            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
                        }
                        line.write(bytes, 0, bytes.length);
                    }
                    decoded += header.ms_per_frame();
                    header = bitstream.readFrame();
                }
                if (line != null && playback == this) {
                    // drain blocks until the buffered audio has played, and only when the run
                    // ended without halt.
                    line.drain();
                }
                // Decoding ran ahead; the run ends when the clock reaches the end.
                long rest = (long) decoded - start - (System.nanoTime() - startNanos) / 1_000_000;
                if (rest > 0 && playback == this) {
                    Thread.sleep(rest);
                }
            } catch (InterruptedException e) {
                // halt() ends the run
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Playback failed: " + source, e);
            } finally {
                // flush drops whatever is still buffered, so a halted run goes quiet at once;
                // close frees the device.
                if (line != null) {
                    line.flush();
                    line.close();
                }
            }
            // Back on the event thread, a run that ended by itself is still the current one, so it
            // is cleared and the button shows Play again. A halted run has already been replaced
            // or cleared, so this changes nothing.
            SwingUtilities.invokeLater(() -> {
                if (playback == this) {
                    halt();
                    refresh();
                }
            });
        }

        private SourceDataLine openLine(int frequency, int channels) {
            try {
                // Signed 16-bit little-endian PCM, which is what the byte packing in run produces.
                AudioFormat format = new AudioFormat(frequency, 16, channels, true, false);
                SourceDataLine line = AudioSystem.getSourceDataLine(format);
                line.open(format);
                line.start();
                return line;
            } catch (Exception e) {
                LOG.warning("No sound line, playing silently: " + e);
                return null;
            }
        }
    }
}
