/*
 * Modal dialog, blocking the whole application, that shows the MP3's name, a loudness profile
 * combo and a line with the target values. The constructor reads the file's channel layout through
 * VideoUtils.isStereoFile, so an IOException there prevents the dialog from being built. Changing
 * the profile refreshes the target line. OK stores 1 and Cancel stores 0. After the dialog closes,
 * the caller reads getResult and then getLoudnessProfile, which still reflects the combo's last
 * selection.
 */
package pl.kl.tools.podcast.gui.lufs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import pl.kl.tools.podcast.mp3chapters.utils.LoudnessProfile;
import pl.kl.tools.podcast.mp3chapters.utils.NormalizationOptions;
import pl.kl.tools.podcast.video.VideoUtils;
import pl.kl.tools.quicktools.gui.GUIUtils;

/**
 * Modal choice of the loudness profile an MP3 is normalized to; the profile for its channel count is
 * preselected. getResult() is 1 when confirmed with OK.
 */
public class LoudnessDialog extends JDialog {

    private JComboBox<LoudnessProfile> profilesComboBox;
    private JLabel targetLabel;
    /**
     * Stays 0 unless OK is pressed, so closing the window or cancelling both read as 0.
     */
    private int result = 0;

    public LoudnessDialog(Component parent, File mp3) throws IOException {
        super(SwingUtilities.getWindowAncestor(parent), "Save and normalize MP3 file", ModalityType.APPLICATION_MODAL);
        profilesComboBox = new JComboBox<>(LoudnessProfile.values());
        // The listener is added only after this preselection, so the first target text has to be
        // set by the explicit call below.
        profilesComboBox.setSelectedItem(VideoUtils.isStereoFile(mp3) ? LoudnessProfile.STEREO : LoudnessProfile.MONO);
        profilesComboBox.addActionListener(e -> updateTarget());
        targetLabel = new JLabel();
        // Needed because setSelectedItem ran before the listener existed; without it the label
        // would stay empty until the user changes the profile.
        updateTarget();

        JPanel centerPanel = new JPanel(new GridLayout(0, 1, 0, GUIUtils.SPACE));
        centerPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));
        centerPanel.add(new JLabel(mp3.getName()));
        centerPanel.add(GUIUtils.createLabeledComponent("Loudness profile", profilesComboBox, true));
        centerPanel.add(targetLabel);

        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> close(1));
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> close(0));
        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonsPanel.add(okButton);
        buttonsPanel.add(cancelButton);

        add(centerPanel);
        add(buttonsPanel, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(parent);
    }

    private void updateTarget() {
        NormalizationOptions options = getLoudnessProfile();
        // Locale.ROOT keeps a dot as the decimal separator whatever the user's locale, so a value
        // of -19 prints as "-19.0".
        targetLabel.setText(String.format(Locale.ROOT, "Target: %.1f LUFS, true peak %.1f dBTP, loudness range %.0f LU",
                options.getLufs(), options.getTruePeak(), options.getRange()));
    }

    private void close(int result) {
        this.result = result;
        dispose();
    }

    public int getResult() {
        return result;
    }

    public NormalizationOptions getLoudnessProfile() {
        LoudnessProfile profile = (LoudnessProfile) profilesComboBox.getSelectedItem();
        // A new object is built on every call. Only the LUFS target comes from the profile; the
        // true peak and range are whatever this NormalizationOptions constructor sets.
        NormalizationOptions options = new NormalizationOptions(profile.toString(), true);
        options.setLufs(profile.getLufs());
        return options;
    }
}
