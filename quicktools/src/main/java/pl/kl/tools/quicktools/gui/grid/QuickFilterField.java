/*
 * Builds a search box: a text field with a magnifier icon on the left and a clear icon on the
 * right, inside a lowered bevel border. Every edit runs applyFilterNow, which shows or hides the
 * clear icon and then calls the subclass's applyFilter. The subclass can read the text, or build a
 * regex with compilePattern shaped by the ignore-case, begin and end flags. convertElementToString
 * gives the string form of a value to compare against. prepareGUI must run before any of the text
 * methods, because it creates the field they read.
 */
package pl.kl.tools.quicktools.gui.grid;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import pl.kl.tools.quicktools.gui.grid.context.ConverterContext;
import pl.kl.tools.quicktools.gui.grid.context.ConverterManager;
import pl.kl.tools.quicktools.gui.grid.context.IObjectConverter;

@SuppressWarnings("serial")
public abstract class QuickFilterField extends JPanel {

	private JTextField field;
	/**
	 * By default the pattern ignores case and lets the text appear anywhere in a value. The
	 * setters only affect later compilePattern calls and do not rerun the filter.
	 */
	private boolean ignoreCase = true;
	private boolean searchBegin = true;
	private boolean searchEnd = true;
	private JLabel clearLabel;
	private JLabel loupeLabel;

	private static final ImageIcon ICON = new ImageIcon(
			QuickFilterField.class.getResource("icons/loupe.png"));
	private static final ImageIcon CLEAR_ICON = new ImageIcon(
			QuickFilterField.class.getResource("icons/cross.png"));

	public QuickFilterField() {
		super(new BorderLayout());
	}

	protected void prepareGUI() {
		setBorder(BorderFactory.createLoweredBevelBorder());

		field = new JTextField() {

			@Override
			public void paint(Graphics g) {
				super.paint(g);
				// The hint is drawn over the normal painting only while the field is empty, so it
				// never overlaps typed text.
				if ("".equals(field.getText())) {
					g.setFont(new Font("SansSerif", Font.ITALIC, 12));
					g.setColor(SystemColor.controlShadow);
					g.drawString("Filter...", 4, 14);
				}
			}
		};
		field.setBorder(BorderFactory.createEmptyBorder());
		// All three document events lead to applyFilterNow, so the filter reruns on every insert,
		// removal or attribute change, including text set from code.
		field.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				applyFilterNow();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				applyFilterNow();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				applyFilterNow();
			}
		});
		clearLabel = new JLabel(CLEAR_ICON);
		loupeLabel = new JLabel(ICON);

		add(loupeLabel, BorderLayout.WEST);

		add(clearLabel, BorderLayout.EAST);
		clearLabel.setVisible(false);

		clearLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);

				// Clearing goes through setText, so the document listener fires, hides this label
				// and reapplies the filter.
				field.setText("");
			}
		});

		loupeLabel.setOpaque(true);

		add(field);
	}

	protected void applyFilterNow() {
		clearLabel.setVisible(!"".equals(field.getText()));
		applyFilter();
	}

	protected String getText() {
		return field.getText();
	}

	public Pattern compilePattern() {
		int flags = 0;

		if (isIgnoreCase()) {
			flags = Pattern.CASE_INSENSITIVE;
		}

		// Without a begin or end wildcard, a whole-string match must start or end with the text.
		// With searchBegin off and searchEnd on, "ab" matches "abc" but not "cab". Empty text with
		// both flags on gives ".*\Q\E.*", which matches every string.
		StringBuilder sb = new StringBuilder();

		if (isSearchBegin()) {
			sb.append(".*");
		}

		// Pattern.quote makes regex characters match literally. With both flags on, "a.b" gives
		// ".*\Qa.b\E.*", which matches "xa.by" but not "xaXby".
		sb.append(Pattern.quote(field.getText()));

		if (isSearchEnd()) {
			sb.append(".*");
		}

		return Pattern.compile(sb.toString(), flags);
	}

	protected abstract void applyFilter();

	public boolean isSearchBegin() {
		return searchBegin;
	}

	public void setSearchBegin(boolean searchBegin) {
		this.searchBegin = searchBegin;
	}

	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	public void setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	public boolean isSearchEnd() {
		return searchEnd;
	}

	public void setSearchEnd(boolean searchEnd) {
		this.searchEnd = searchEnd;
	}

	public String convertElementToString(Object value, ConverterContext context) {
		if (value == null) {
			return "";
		}

		// The converter is looked up by the value's runtime class and the given context; if none
		// is found, toString is used.
		IObjectConverter converter = ConverterManager
				.getInstance().getElement(value.getClass(), context);

		if (converter != null) {
			return converter.convertToString(value);
		} else {
			return value.toString();
		}
	}

}
