/*
 * Builds a modal About box: the owner frame's title in bold at one and a half times the label's
 * font size, above a centred Close button. Close, Enter through the default button and the
 * window's close box all dispose the dialog. The size is fixed at the packed size and the box is
 * centred over the owner, which must not be null because its title is read.
 */
package pl.kl.tools.podcast.gui.about;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Modal dialog with the program's title, taken from the owner frame, and a Close button.
 */
public class AboutDialog extends JDialog {

    public AboutDialog(Frame owner) {
        super(owner, "About", true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JLabel titleLabel = new JLabel(owner.getTitle(), SwingConstants.CENTER);
        // Scales the current size, so a 12 pt label font becomes 18 pt bold.
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize2D() * 1.5f));
        titleLabel.setBorder(BorderFactory.createEmptyBorder(30, 40, 20, 40));

        JButton closeButton = new JButton(new AbstractAction("Close") {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonsPanel.add(closeButton);

        add(titleLabel);
        add(buttonsPanel, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(closeButton);
        // Packing comes before centring so setLocationRelativeTo works with the final size.
        pack();
        setResizable(false);
        setLocationRelativeTo(owner);
    }
}
