/*
 * Modal preview that puts the image in a label inside a scroll pane, with a Close button that is
 * also the Enter default. pack sizes the dialog to the whole image, then each dimension is capped
 * at nine tenths of the screen and the dialog is centred over its parent.
 */
package pl.kl.tools.podcast.gui.image;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Modal preview of an image at its own size, scrollable when it is larger than the screen.
 */
public class ImageDialog extends JDialog {

    public ImageDialog(Frame parent, String title, BufferedImage image) {
        super(parent, title, true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        add(new JScrollPane(new JLabel(new ImageIcon(image))));
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(e -> dispose());
        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonsPanel.add(closeButton);
        add(buttonsPanel, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(closeButton);
        pack();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Integer arithmetic: a 4000×3000 image on a 1920×1080 screen gives a 1728×972 dialog with
        // scroll bars, while a small image keeps its packed size.
        setSize(Math.min(getWidth(), screen.width * 9 / 10), Math.min(getHeight(), screen.height * 9 / 10));
        setLocationRelativeTo(parent);
    }
}
