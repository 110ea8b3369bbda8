/*
 * Holds one form field, described by a name, a rectangle in page units, a type string and an
 * attribute map, and builds the Swing control that edits it the first time getComp is called. The
 * constructor turns the attributes into a value, an option table, colors and font settings.
 * getComp builds the control for the type, then pushes the initial value, enabled state and font
 * through setValue, setEnable and applyFont. readValue and setValue convert between a string and
 * the control's state, and checkValue marks invalid input with a red border and a stored message.
 * When a format is set, focus events switch the shown text between the raw value and its formatted
 * display, and formatByPattern and the Chinese numeral helpers produce that display.
 */
package com.hg.docviewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;

/**
 * Form Item
 */
public class Item implements ActionListener, FocusListener {

	/**
	 * Built on the first getComp call and null until then. Its shape depends on type: a panel of
	 * boxes, a scroll pane, a file panel or a single control. Every other method casts it and its
	 * children by type, so those layouts must stay in step.
	 */
	private JComponent component;
	/**
	 * In unscaled page units; setLocation multiplies it by the zoom ratio.
	 */
	private Rectangle bounds;
	/**
	 * The type "image" is stored as "fileimg", so startsWith("file") covers both file kinds
	 * everywhere below.
	 */
	private String type;
	private String name;
	/**
	 * The initial value with placeholders already resolved. For file types setValue also
	 * overwrites it with the current data URL, and clearValue re-applies whatever it holds.
	 */
	private String value;
	/**
	 * Each row is {key, label}. The key is what readValue returns and setValue matches; the label
	 * is what the control shows.
	 */
	private String[][] options;
	private Map attributes;
	/**
	 * Null means no color was given. Check and radio types replace null with white in getComp.
	 */
	private Color background;
	/**
	 * Empty means unformatted. Otherwise the control shows the formatted text while rawValue keeps
	 * the unformatted one.
	 */
	private String format;
	private String fontName;
	private int fontSize;
	private Color foreground;
	private int fontStyle;
	private int alignment = SwingConstants.LEFT;
	/**
	 * getComp sets this to 1 for file types, so actionPerformed opens file choosers instead of
	 * navigating.
	 */
	private int actionMode = 0;		// 0: button command, 1: file chooser

	/**
	 * Unformatted text used while format is non-empty. readValue returns this instead of reading
	 * the control.
	 */
	private String rawValue = "";
	/**
	 * Last validation message, or null after a successful check. focusGained shows it again.
	 */
	private String errorMessage = null;

	public static final String DATE_FORMAT = "yyyy-MM-dd";
	public static final String TIME_FORMAT = "HH:mm:ss";
	public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Only parses attributes; no Swing component is created here.
	 */
	public Item(String name, Rectangle bounds, String type, Map attributes) {
		this.name = name;
		this.bounds = bounds;
		this.type = type;
		// Maps "image" to "fileimg" so image fields share the file code paths and also get an
		// image preview.
		if (type.equals("image"))
			this.type = "fileimg";
		this.attributes = attributes;

		String option = getAttributeOrEmpty("option");
		value =  getAttributeOrEmpty("value");
		// Placeholders are resolved once, with the clock and user name at construction time; any
		// other text is kept literally.
		if (value.equals("%date%"))
			value = date(DATE_FORMAT);
		else if (value.equals("%time%"))
			value = date(TIME_FORMAT);
		else if (value.equals("%datetime%"))
			value = date(DATETIME_FORMAT);
		else if (value.equals("%user%"))
			value = System.getProperty("user.name", "");
		// With no option attribute the value itself becomes the only option, so for example a
		// single check box is labeled with its value.
		if (option.length() == 0)
			option = value;
		// Empty text splits into one row with an empty key and label.
		String[] options = option.split("\n");
		this.options = new String[options.length][2];
		for (int i = 0; i < options.length; i++) {
			// Only the first comma separates key and label, so "k,a,b" gives key "k" and label
			// "a,b". A line without a comma uses itself for both.
			if (options[i].indexOf(",") >= 0) {
				this.options[i][0] = options[i].substring(0, options[i].indexOf(","));
				this.options[i][1] = options[i].substring(options[i].indexOf(",") + 1);
			} else {
				this.options[i][0] = options[i];
				this.options[i][1] = options[i];
			}
		}

		// The color attribute falls back to null when it is missing or cannot be parsed.
		this.background = ColorParser.parseColor(getAttributeOrEmpty("color"), null);
		this.format = getAttributeOrEmpty("format");

		// font
		String[] fontParts = getAttributeOrEmpty("font").split(";");
		this.fontName = "";
		this.fontSize = 12;
		this.foreground = Color.BLACK;
		this.fontStyle = Font.PLAIN;
		for (int i = 0; i < fontParts.length; i++) {
			String[] nameValue = fontParts[i].split("=");
			if (nameValue.length > 1) {
				if (nameValue[0].equals("name"))
					fontName = nameValue[1];
				else if (nameValue[0].equals("size")) {
					// A size that is not an integer keeps the default of 12.
					try {
						fontSize = Integer.parseInt(nameValue[1]);
					} catch (Exception e) { }
				} else if (nameValue[0].equals("color")) {
					foreground = ColorParser.parseColor(nameValue[1], Color.BLACK);
				} else if (nameValue[0].equals("style")) {
					// Letters are tested by containment, so "bi" sets both italic and bold, and
					// any text containing "i" turns on italic.
					if (nameValue[1].indexOf("i") >= 0)
						fontStyle |= Font.ITALIC;
					if (nameValue[1].indexOf("b") >= 0)
						fontStyle |= Font.BOLD;
				} else if (nameValue[0].equals("align")) {
					// The alignment is used only by label and plain text field controls.
					if (nameValue[1].equals("right"))
						alignment = SwingConstants.RIGHT;
					else if (nameValue[1].equals("center"))
						alignment = SwingConstants.CENTER;
				}
			}
		}
	}

	public Rectangle getRect() {
		return bounds;
	}

	private String getAttributeOrEmpty(String key) {
		return getAttributeOr(key, "");
	}

	/**
	 * A key that is present but mapped to null returns null, not the default.
	 */
	private String getAttributeOr(String key, String defaultValue) {
		return (String) ((attributes != null && attributes.containsKey(key)) ? attributes.get(key) : defaultValue);
	}

	/**
	 * Create component at first time.
	 */
	public JComponent getComp() {
		// The control is cached. A type that is not listed falls through to a plain JTextField.
		if (component == null) {
			String tooltip = getAttributeOr("tooltip", "");
			// Null rather than empty, so no empty tooltip is shown.
			if (tooltip.length() == 0)
				tooltip = null;
			if (type.equals("check")) {
				if (background == null)
					background = Color.WHITE;
				// With several options the boxes are stacked in option order, so child i matches
				// options[i]; readValue, setValue and setEnable rely on that. A single option
				// gives a bare JCheckBox, which the other methods detect with instanceof.
				if (options.length > 1) {
					JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
					panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
					for (int i = 0; i < options.length; i++) {
						JCheckBox box = new JCheckBox(options[i][1]);
						if (background != null)
							box.setBackground(background);
						box.setToolTipText(tooltip);
						box.setBorder(BorderFactory.createEmptyBorder());
						box.setForeground(foreground);
						panel.add(box);
					}
					component = panel;
				} else {
					component = new JCheckBox(options[0][1]);
				}
			} else if (type.equals("radio")) {
				if (background == null)
					background = Color.WHITE;
				// The same layout as check boxes: child i matches options[i], and a single option
				// gives a bare JRadioButton.
				if (options.length > 1) {
					JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
					panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
					for (int i = 0; i < options.length; i++) {
						JRadioButton button = new JRadioButton(options[i][1]);
						if (background != null)
							button.setBackground(background);
						button.setToolTipText(tooltip);
						button.setBorder(BorderFactory.createEmptyBorder());
						button.setForeground(foreground);
						panel.add(button);
					}
					component = panel;
				} else {
					component = new JRadioButton(options[0][1]);
				}
			} else if (type.equals("select") || type.equals("combo")) {
				// Shows labels only. The selected index maps back to options to get the key.
				JComboBox box = new JComboBox();
				for (int i = 0; i < options.length; i++) {
					box.addItem(options[i][1]);
				}
				if (type.equals("combo")) {
					box.setEditable(true);
					// The listener is attached to the editor's component, not the box, so focus
					// events arrive with the editor as their source.
					box.getEditor().getEditorComponent().addFocusListener(this);
				}
				component = box;
			} else if (type.equals("textarea")) {
				JTextArea area = new JTextArea();
				area.setLineWrap(true);
				area.setToolTipText(tooltip);
				if (background != null)
					area.setBackground(background);
				area.setForeground(foreground);
				area.addFocusListener(this);
				// Wrapped in a scroll pane; the other methods reach the area as viewport child 0.
				// The list below is wrapped the same way.
				component = new JScrollPane(area);
			} else if (type.equals("list")) {
				String[] labels = new String[options.length];
				for (int i = 0; i < labels.length; i++)
					labels[i] = options[i][1];
				JList list = new JList(labels);
				list.setToolTipText(tooltip);
				if (background != null)
					list.setBackground(background);
				list.setForeground(foreground);
				component = new JScrollPane(list);
			} else if (type.equals("password")) {
				component = new JPasswordField();
			} else if (type.equals("button")) {
				JButton button = new JButton();
				button.addActionListener(this);
				component = button;
			} else if (type.startsWith("file")) {
				// Layout the other methods index into: the outer panel has child 0, this file row,
				// and child 1, the ImagePanel preview. The row holds child 0, the text field,
				// child 1, the open button, and child 2, the download button.
				JPanel panel = new JPanel(new BorderLayout());
				JTextField field = new JTextField();
				field.setBorder(BorderFactory.createEmptyBorder());
				if (background != null)
					field.setBackground(background);
				field.setForeground(foreground);
				panel.add(field, BorderLayout.CENTER);
				JButton button = new JButton(Resource.getIcon("open"));	// upload
				button.setBorder(null);
				if (background != null)
					button.setBackground(background);
				button.addActionListener(this);
				panel.add(button, BorderLayout.EAST);
				JButton downloadButton = new JButton(Resource.getIcon("save"));	// download
				downloadButton.setBorder(null);
				if (background != null)
					downloadButton.setBackground(background);
				panel.add(downloadButton, BorderLayout.WEST);
				// Hidden until setValue stores a non-empty value.
				downloadButton.setVisible(false);
				downloadButton.addActionListener(this);

				JPanel outerPanel = new JPanel(new BorderLayout());
				// Alpha 0 makes the outer panel's own background fully transparent.
				outerPanel.setBackground(new Color(0, 0, 0, 0));
				outerPanel.add(panel, BorderLayout.SOUTH);
				ImagePanel imagePanel = new ImagePanel();
				if (background != null)
					imagePanel.setBackground(background);
				outerPanel.add(imagePanel, BorderLayout.CENTER);
				component = outerPanel;
				actionMode = 1;
			} else if (type.equals("hidden")) {
				// An invisible text area that only carries a value; setLocation never adds it to
				// the view.
				JTextArea area = new JTextArea();
				area.setVisible(false);
				component = area;
			} else if (type.equals("date")) {
				component = new DatePickerField(this);
			} else if (type.equals("label")) {
				component = new JLabel();
				((JLabel) component).setHorizontalAlignment(alignment);
				// White by default; the common step below replaces it when a color was given.
				component.setBackground(Color.WHITE);
				component.setOpaque(true);
			} else {
				JTextField field = new JTextField();
				field.setHorizontalAlignment(alignment);
				field.addFocusListener(this);
				component = field;
			}

			// Common settings go on the outer component. Wrapped controls already got their colors
			// above.
			component.setToolTipText(tooltip);
			if (background != null)
				component.setBackground(background);
			component.setForeground(foreground);
			component.setBorder(null);
			// component is already assigned, so the getComp call inside setValue returns it
			// without recursing. A non-empty initial value is validated first; if it fails, the
			// control stays empty and is marked.
			if (this.value.length() > 0)
				setValue(value);
			// Only the exact text "true" disables the control.
			setEnable(!getAttributeOrEmpty("disabled").equals("true"));
			applyFont(1.0);
		}
		return component;
	}

	/**
	 * Disabling a container does not disable its children in Swing, so composite controls pass the
	 * flag to their inner controls as well. For file types only the file row's children are
	 * touched.
	 */
	public void setEnable(boolean enable) {
		if (type.equals("check")) {
			if (!(component instanceof JCheckBox)) {
				for (int i = 0; i < component.getComponentCount(); i++)
					((JCheckBox) component.getComponent(i)).setEnabled(enable);
			}
		} else if (type.equals("radio")) {
			if (!(component instanceof JRadioButton)) {
				for (int i = 0; i < component.getComponentCount(); i++)
					((JRadioButton) component.getComponent(i)).setEnabled(enable);
			}
		} else if (type.equals("textarea")) {
			((JTextArea) ((JScrollPane) component).getViewport().getComponent(0)).setEnabled(enable);
		} else if (type.equals("list")) {
			((JList) ((JScrollPane) component).getViewport().getComponent(0)).setEnabled(enable);
		} else if (type.equals("password")) {
			((JPasswordField) component).setEnabled(enable);
		} else if (type.equals("date")) {
			((DatePickerField) component).setEnabled(enable);
		} else if (type.startsWith("file")) {
			JComponent panel = (JComponent) component.getComponent(0);
			for (int i = 0; i < panel.getComponentCount(); i++)
				panel.getComponent(i).setEnabled(enable);
		}
		component.setEnabled(enable);
	}

	protected String readValue() {
		// Builds the control if needed, so an item that was never shown still reports its initial
		// value.
		component = getComp();  // force get Component: it sets the initial value
		// With a format, the control holds display text, so the stored raw value is returned
		// instead.
		if (format.length() > 0)
			return rawValue;    // original value before formatting

		String str = "";
		if (type.equals("check")) {
			// Returns the keys of the ticked boxes joined by commas, in option order. With options
			// a, b and c and the first and third boxes ticked, the result is "a,c".
			if (!(component instanceof JCheckBox)) {
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < component.getComponentCount(); i++) {
					if (((JCheckBox) component.getComponent(i)).isSelected()) {
						if (buffer.length() > 0)
							buffer.append(",");
						buffer.append(options[i][0]);
					}
				}
				str = buffer.toString();
			} else {
				// A single box returns its key, or "true" when the key is empty. An unticked box
				// returns "".
				if (((JCheckBox) component).isSelected())
					str = options[0][0].length() > 0 ? options[0][0] : "true";
			}
		} else if (type.equals("radio")) {
			if (!(component instanceof JRadioButton)) {
				for (int i = 0; i < component.getComponentCount(); i++) {
					if (((JRadioButton) component.getComponent(i)).isSelected())
						str = options[i][0];
				}
			} else {
				// A single radio button returns "true" or "false", unlike a single check box,
				// which returns "" when unticked.
				str = String.valueOf(((JRadioButton) component).isSelected());
			}
		} else if (type.equals("select") || type.equals("combo")) {
			if (type.equals("select")) {
				if (options != null)
					str = options[((JComboBox) component).getSelectedIndex()][0];
			} else {
				// Typed text that is not in the list has index -1, so the edited item itself is
				// returned.
				if (options == null || ((JComboBox) component).getSelectedIndex() < 0) {
					str = (String) ((JComboBox) component).getSelectedItem();
				} else {
					str = options[((JComboBox) component).getSelectedIndex()][0];
				}
			}
		} else if (type.equals("textarea")) {
			str = ((JTextArea) ((JScrollPane) component).getViewport().getComponent(0)).getText();
		} else if (type.equals("list")) {
			if (options != null) {
				// The selected rows come back in ascending index order, so keys are joined in
				// option order, not in click order.
				int[] selected = ((JList) ((JScrollPane) component).getViewport().getComponent(0)).getSelectedIndices();
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < selected.length; i++) {
					if (buffer.length() > 0)
						buffer.append(",");
					buffer.append(options[selected[i]][0]);
				}
				str = buffer.toString();
			}
		} else if (type.equals("password")) {
			str = String.valueOf(((JPasswordField) component).getPassword());
		} else if (type.equals("button")) {
			str = ((JButton) component).getText();
		} else if (type.equals("hidden")) {
			str = ((JTextArea) component).getText();
		} else if (type.equals("date")) {
			str = ((DatePickerField) component).getText();
		} else if (type.startsWith("file")) {
			// A stored data URL takes precedence. After a file is chosen, actionPerformed clears
			// value, so the chosen file is read instead.
			if (value.length() > 0)
				str = value;
			else {
				str = ((JTextField) ((JComponent) component.getComponent(0)).getComponent(0)).getText();
				if (str.length() > 0) {
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					InputStream in = null;
					try {
						in = new FileInputStream(str);
						StreamUtil.copy(in, buffer);
						str = "data:" + URLEncoder.encode(new File(str).getName(), "UTF-8") + ";base64," + StreamUtil.encodeBase64(buffer.toByteArray());
					} catch (Exception e) {
						// Any read or encoding failure is reported as an IllegalArgumentException
						// with an empty message.
						throw new IllegalArgumentException("");
					} finally {
						try { if (in != null) in.close(); } catch (IOException e) { }
					}
				}
			}

		} else if (type.equals("label")) {
			str = ((JLabel) component).getText();
		} else {
			str = ((JTextField) component).getText();
		}
		// getSelectedItem on an empty combo box can return null; callers always get a string.
		if (str == null)
			str = "";
		return str;
	}

	/**
	 * Reads the current value and checks it. On failure the control is marked and the message
	 * stored, rather than an exception being thrown.
	 */
	public boolean validate() {
		return checkValue(readValue());
	}

	/**
	 * The rules run in order: notNull, then length, then dataType, and the first failure's message
	 * is kept. For example, length "5" with text "abcdef" fails with the maxLength text followed
	 * by ":5". A length that is missing or not an integer gives 0, which means no limit.
	 */
	private boolean checkValue(String str) {
		try {
			if (getAttributeOrEmpty("notNull").equals("true") && str.length() == 0)
				throw new IllegalArgumentException(Resource.getString("notNull"));

			int maxLength = 0;
			try {
				maxLength = Integer.parseInt(getAttributeOrEmpty("length"));
			} catch (Exception e) { }
			if (maxLength > 0 && str.length() > maxLength)
				throw new IllegalArgumentException(Resource.getString("maxLength") + ":" + maxLength);

			String dataType = str.length() > 0 ? getAttributeOrEmpty("dataType") : "";
			String typePattern = "";
			try {
				// Empty text passes the dataType check; notNull alone refuses it.
				if (dataType.equals("int"))
					Integer.parseInt(str);
				else if (dataType.equals("number"))
					Double.parseDouble(str);
				else if (dataType.equals("date")) {
					// typePattern is remembered so the error message can show the expected
					// pattern, for example "... yyyy-MM-dd".
					typePattern = DATE_FORMAT;
					parseWithPattern(typePattern, str);
				} else if (dataType.equals("time")) {
					typePattern = TIME_FORMAT;
					parseWithPattern(typePattern, str);
				} else if (dataType.equals("datetime")) {
					typePattern = DATETIME_FORMAT;
					parseWithPattern(typePattern, str);
				}
			} catch (Exception e) {
				// For int and number, typePattern stays empty, so the message ends with the type
				// name and a space.
				throw new IllegalArgumentException(Resource.getString("dataType") + ":" + Resource.getString(dataType) + " " + typePattern);
			}
			// A passing check resets the border to null, as getComp built it, and clears the
			// stored error.
			getComp().setBorder(null);
			setError(null);
		} catch (Exception e) {
			JComponent comp = getComp();
			comp.setBorder(BorderFactory.createLineBorder(Color.RED, 2));
			// The control is scrolled into view only when it sits directly in a PageGridView.
			if (comp.getParent() instanceof PageGridView) {
				((PageGridView) comp.getParent()).scrollRectToVisible(comp.getBounds());
			}
			setError(e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * The parsed date is discarded; only the exception matters, as a failed check.
	 */
	private void parseWithPattern(String pattern, String str) throws ParseException {
		new SimpleDateFormat(pattern).parse(str);
	}

	public void setValue(String value) {
		// Empty values skip validation, so they can always reset a control. An invalid non-empty
		// value leaves the control unchanged but marked.
		if (value.length() > 0) {
			if (!checkValue(value))
				return;
		}

		// The control shows the formatted text while rawValue keeps the input; readValue then
		// returns rawValue.
		if (format.length() > 0) {
			rawValue = value;
			value = formatByPattern(value, this.format);
		}
		component = getComp();  // force get Component

		if (type.equals("check")) {
			if (!(component instanceof JCheckBox)) {
				// Each box is ticked exactly when its key is in the comma-separated value, so
				// "a,c" ticks the first and third of a, b and c and clears the rest.
				String[] optionValues = value.split(",");
				for (int i = 0; i < component.getComponentCount(); i++) {
					JCheckBox box = (JCheckBox) component.getComponent(i);
					box.setSelected(false);
					for (int j = 0; j < optionValues.length; j++) {
						if (optionValues[j].equals(options[i][0])) {
							box.setSelected(true);
							break;
						}
					}
				}
			} else {
				((JCheckBox) component).setSelected(value.equals("true") || value.equals(options[0][0]));
			}
		} else if (type.equals("radio")) {
			if (!(component instanceof JRadioButton)) {
				// The first button whose key matches is selected. When no key matches, deselect
				// clears the whole selection.
				boolean matched = false;
				for (int i = 0; i < component.getComponentCount(); i++) {
					JRadioButton button = (JRadioButton) component.getComponent(i);
					if (value.equals(options[i][0])) {
						button.setSelected(true);
						matched = true;
						break;
					}
				}
				for (int i = 0; !matched && i < component.getComponentCount(); i++)
					deselect((JRadioButton) component.getComponent(i));
			} else if (value.equals("true")) {
				((JRadioButton) component).setSelected(true);
			} else if (((JRadioButton) component).isSelected()) {
				// For a single button, any value other than "true" clears it, but only when it is
				// currently selected.
				deselect((JRadioButton) component);
			}
		} else if (type.equals("select") || type.equals("combo")) {
			if (options != null) {
				boolean matched = false;
				for (int i = 0; i < options.length; i++) {
					if (value.equals(options[i][0])) {
						((JComboBox) component).setSelectedIndex(i);
						matched = true;
						break;
					}
				}
				// An unmatched value leaves a select unchanged, while a combo shows the text as
				// its edited item.
				if (!matched) {
					if (type.equals("combo"))
						((JComboBox) component).setSelectedItem(value);
				}
			} else {
				if (type.equals("combo")) {
					((JComboBox) component).setSelectedItem(value);
				}
			}
		} else if (type.equals("textarea")) {
			JTextArea area = ((JTextArea) ((JScrollPane) component).getViewport().getComponent(0));
			area.setText(value);
			// Moves the caret to 0 so the start of the text is shown instead of the end.
			area.setCaretPosition(0);
		} else if (type.equals("list")) {
			// Matching row indices are collected in option order. With options a, b and c and the
			// value "c,a", the buffer is "0,2" and rows 0 and 2 are selected.
			JList list = (JList) ((JScrollPane) component).getViewport().getComponent(0);
			String[] optionValues = value.split(",");
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < options.length; i++) {
				for (int j = 0; j < optionValues.length; j++) {
					if (optionValues[j].equals(options[i][0])) {
						if (buffer.length() > 0)
							buffer.append(",");
						buffer.append(i);
						break;
					}
				}
			}
			// An empty buffer splits into one empty string whose parse fails and leaves 0, which
			// is why the empty case is handled separately below.
			String[] indexTexts = buffer.toString().split(",");
			int[] selectedIndex = new int[indexTexts.length];
			for (int i = 0; i < selectedIndex.length; i++) {
				try {
					selectedIndex[i] = Integer.parseInt(indexTexts[i]);
				} catch (Exception e) { }
			}

			if (buffer.length() == 0)
				list.clearSelection();	// no key matched: nothing selected, not row 0
			else
				list.setSelectedIndices(selectedIndex);
		} else if (type.equals("password")) {
			((JPasswordField) component).setText(value);
		} else if (type.equals("button")) {
			((JButton) component).setText(value);
		} else if (type.equals("hidden")) {
			((JTextArea) component).setText(value);
		} else if (type.equals("date")) {
			((DatePickerField) component).setText(value);
		} else if (type.startsWith("file")) {
			// Stored so that readValue returns it and the download button can save it. A non-empty
			// value that is not a data URL is stored, but the text field is left untouched.
			this.value = value;
			if (value.length() == 0) {
				// Empty clears the file name and the preview.
				((JTextField) ((JComponent) component.getComponent(0)).getComponent(0)).setText("");
				((ImagePanel) component.getComponent(1)).image = null;
				component.getComponent(1).repaint();
			}
			// For a data URL, the URL-decoded name between "data:" and ";base64," goes into the
			// text field. For fileimg, the payload after the marker is also decoded into the
			// preview.
			int startBase64 = value.indexOf(";base64,");
			if (value.startsWith("data:") && startBase64 > 0) {
				try {
					// substring(5) skips "data:".
					String filename = URLDecoder.decode(value.substring(5, startBase64), "UTF-8");
					((JTextField) ((JComponent) component.getComponent(0)).getComponent(0)).setText(filename);
				} catch (Exception e) {}
				if (type.equals("fileimg")) {
					try {
						loadImage(new ByteArrayInputStream(StreamUtil.decode(this.value.substring(startBase64 + ";base64,".length()))));
					} catch (IOException e) { }
				}
			}
			((JComponent) component.getComponent(0)).getComponent(2).setVisible(this.value.length() > 0);
		} else if (type.equals("label")) {
			((JLabel) component).setText(value);
		} else {
			((JTextField) component).setText(value);
		}
	}

	/**
	 * A button in a ButtonGroup ignores setSelected(false), so its group is cleared instead.
	 */
	private static void deselect(JRadioButton button) {
		// Clearing a group deselects every button in it, not just this one.
		ButtonGroup group = ((DefaultButtonModel) button.getModel()).getGroup();
		if (group != null)
			group.clearSelection();
		else
			button.setSelected(false);
	}

	/**
	 * The font size is scaled and truncated: 12 at a zoom of 1.5 gives 18, and at 0.7 gives 8.
	 * Only the final else branch sets textComponent to the control itself, so select, combo,
	 * password, button, hidden, date, label and plain text fields get the font there.
	 */
	private void applyFont(double scale) {
		JComponent comp = getComp();
		Font newFont = new Font(fontName, fontStyle, (int) (fontSize * scale));
		JComponent textComponent = null;
		if (type.equals("check")) {
			if (!(comp instanceof JCheckBox)) {
				for (int i = 0; i < comp.getComponentCount(); i++)
					((JCheckBox) comp.getComponent(i)).setFont(newFont);
			}
		} else if (type.equals("radio")) {
			if (!(comp instanceof JRadioButton)) {
				for (int i = 0; i < comp.getComponentCount(); i++)
					((JRadioButton) comp.getComponent(i)).setFont(newFont);
			}
		} else if (type.equals("textarea")) {
			textComponent = (JTextArea) ((JScrollPane) comp).getViewport().getComponent(0);
		} else if (type.equals("list")) {
			textComponent = (JList) ((JScrollPane) comp).getViewport().getComponent(0);
		} else if (type.startsWith("file")) {
			// For file types, only the row's text field and two buttons get the font; the preview
			// has no text.
			JComponent panel = (JComponent) comp.getComponent(0);
			for (int i = 0; i < panel.getComponentCount(); i++)
				panel.getComponent(i).setFont(newFont);
		} else {
			textComponent = comp;
		}

		if (textComponent != null)
			textComponent.setFont(newFont);
	}

	/**
	 * Set position of component
	 * @param pnlView
	 * @param x painting left offset
	 * @param y painting top offset
	 * @param scale zoom ratio
	 */
	public void setLocation(JComponent pnlView, int x, int y, double scale) {
		// Hidden items are never added to the view or made visible.
		if (type.equals("hidden"))
			return;

		JComponent comp = getComp();
		if (pnlView != null) {
			// The control is added only when pnlView is not already its parent, so repeated layout
			// passes do not add it twice. With a null pnlView it is only repositioned.
			if (comp.getParent() != pnlView)
				pnlView.add(comp);
		}
		comp.setVisible(true);
		// Page coordinates are scaled and then offset. Bounds (100,50,200,20) at a zoom of 1.5
		// with x=10 and y=0 give (160,75,300,30).
		comp.setBounds((int) (x + scale * bounds.x), (int) (y + scale * bounds.y), (int) (bounds.width * scale), (int) (bounds.height * scale));
		applyFont(scale);
	}

	static public String date(String dateformat) {
		// Formats the current time with the given pattern; the constructor uses it for placeholder
		// values.
		return new SimpleDateFormat(dateformat).format(Calendar.getInstance().getTime());
	}

	public void actionPerformed(ActionEvent e) {
		// In mode 0, a button navigates using its option attribute through the viewer of its
		// parent. The parent is a PageGridView or is cast to PageView.
		if (actionMode == 0) {
			JComponent parent = (JComponent) getComp().getParent();
			if (parent instanceof PageGridView)
				((PageGridView) parent).controller.viewer.go(getAttributeOrEmpty("option"));
			else
				((PageView) parent).viewer.viewer.go(getAttributeOrEmpty("option"));
		} else if (actionMode == 1) {
			JFileChooser chooser = new JFileChooser();
			if (type.equals("fileimg")) {
				chooser.setFileFilter(new ExtensionFileFilter(new String[]{"jpg", "png", "gif"}));
			}
			// In a file row, child 1 is the open button. Any other source in mode 1 is the
			// download button.
			if (e.getSource() == ((JComponent) component.getComponent(0)).getComponent(1)) {
				JTextField textField = (JTextField) ((JComponent) component.getComponent(0)).getComponent(0);
				chooser.setSelectedFile(new File(textField.getText()));
				if (chooser.showOpenDialog(component) == JFileChooser.APPROVE_OPTION) {
					if (type.equals("fileimg")) {
						try {
							// The path is shown and value cleared only after the image has loaded,
							// so a failed load keeps the previous state. Clearing value makes
							// readValue read the chosen file.
							loadImage(new FileInputStream(chooser.getSelectedFile().getPath()));
							textField.setText(chooser.getSelectedFile().getPath());
							value = "";
						} catch (Exception ex) {
							JOptionPane.showMessageDialog(component, ex.getMessage());
						}
					} else {
						// Other file types are not read here; the file is only loaded when
						// readValue builds its data URL.
						textField.setText(chooser.getSelectedFile().getPath());
						value = "";
					}
				}
			} else {
				// Download saves the payload of the data URL "data:<url-encoded name>;base64,<payload>"
				// under its name. Without a data URL the button does nothing.
				int nameEnd = value.indexOf(";base64,");
				if (value.startsWith("data:") && nameEnd > 0) {
					chooser.setSelectedFile(new File(URLDecoder.decode(value.substring(5, nameEnd), StandardCharsets.UTF_8)));
					if (chooser.showSaveDialog(component) == JFileChooser.APPROVE_OPTION) {
						OutputStream out = null;
						try {
							out = new FileOutputStream(chooser.getSelectedFile().getPath());
							// The decoded payload is written to the chosen path, and any failure
							// is shown in a dialog.
							StreamUtil.copy(new ByteArrayInputStream(StreamUtil.decode(value.substring(nameEnd + ";base64,".length()))), out);
						} catch (Exception ex) {
							JOptionPane.showMessageDialog(component, ex.getMessage());
						} finally {
							try { if (out != null) out.close(); } catch (IOException ex) {}
						}
					}
				}
			}
		}
	}

	/**
	 * Reads into the preview, which is child 1 of the file panel, and closes the stream itself, so
	 * callers do not close it. ImageIO.read returns null for formats it cannot decode, which
	 * leaves the preview empty.
	 */
	private void loadImage(InputStream is) throws IOException {
		ImagePanel imagePanel = (ImagePanel) component.getComponent(1);
		imagePanel.image = ImageIO.read(is);
		is.close();
		imagePanel.repaint();
	}

	/**
	 * Prints the component, then recurses into each JComponent child with a graphics context moved
	 * to that child's bounds, so nested controls print at their own positions.
	 */
	public static void printComp(Graphics g, JComponent comp) {
		comp.doLayout();
		comp.print(g);
		for (int i = 0; i < comp.getComponentCount(); i++) {
			Component subComp = comp.getComponent(i);
			subComp.doLayout();
			if (subComp instanceof JComponent) {
				// create(x, y, w, h) translates the origin to the child and clips to its size. The
				// copy is disposed after use.
				Graphics2D g2d = (Graphics2D) g.create(subComp.getX(), subComp.getY(), subComp.getWidth(), subComp.getHeight());
				printComp(g2d, (JComponent) subComp);
				g2d.dispose();
			}
		}
	}

	/**
	 * Tries date-time first, then date only. Text that matches neither becomes the current time,
	 * so a bad value is formatted as today.
	 */
	private static Date parseDateTime(String str) {
		Date date;
		try {
			date = new SimpleDateFormat(DATETIME_FORMAT).parse(str);
		} catch (Exception e) {
			try {
				date = new SimpleDateFormat(DATE_FORMAT).parse(str);
			} catch (Exception e1) {
				date = new Date();
			}
		}
		return date;
	}

	/**
	 * Unparseable text gives 0, so "n" formats "abc" as 0.
	 */
	private static double parseDoubleOrZero(String str) {
		double value;
		try {
			value = Double.parseDouble(str);
		} catch (Exception e1) {
			value = 0;
		}
		return value;
	}

	/**
	 * Format value with the format pattern.
	 * @param value
	 * @param format
	 */
	private static String formatByPattern(String value, String format) {
		if (value.length() == 0)
			return value;
		try {
			if (format.startsWith("d:"))
				value = new SimpleDateFormat(format.substring(2)).format(parseDateTime(value));
			else if (format.equals("n"))
				value = NumberFormat.getInstance().format(parseDoubleOrZero(value));
			else if (format.equals("c"))
				value = NumberFormat.getCurrencyInstance().format(parseDoubleOrZero(value));
			else if (format.equals("p"))
				value = NumberFormat.getPercentInstance().format(parseDoubleOrZero(value));
			else if (format.equals("u"))
				value = value.toUpperCase();
			else if (format.equals("l"))
				value = value.toLowerCase();
			else if (format.equals("t"))
				value = value.trim();
			else if (format.equals("cn"))	// simple Chinese number
				value = toSimpleChinese(value);
			else if (format.equals("cd")) { // Chinese date
				// The year is written digit by digit from the digit table. Month and day go
				// through toSimpleChinese, so month 10 becomes 十 and day 5 becomes 五.
				Date dateTime = parseDateTime(value);
				Calendar cal = Calendar.getInstance();
				cal.setTime(dateTime);
				String[] hanzi = new String[]{"○","一","二","三","四","五","六","七","八","九"};
				String year = String.valueOf(cal.get(Calendar.YEAR));
				StringBuffer cdate = new StringBuffer();
				for (int i = 0; i < year.length(); i++) {
					// Subtracting '0' turns each year character into an index from 0 to 9.
					cdate.append(hanzi[year.charAt(i) - '0']);
				}
				cdate.append("\u5e74");
				cdate.append(toSimpleChinese(String.valueOf(cal.get(Calendar.MONTH) + 1))).append("\u6708"); // YYYY年MM月DD日
				cdate.append(toSimpleChinese(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)))).append("\u65e5");
				value = cdate.toString();
			} else if (format.equals("cbn"))	// Formal Chinese Number
				value = toFormalChinese(value);
			else if (format.equals("rmb"))	// Chinese money
				value = toChineseMoney(value);
			else
				value = new DecimalFormat(format.substring(2)).format(parseDoubleOrZero(value));
		} catch (Exception ex) {}
		return value;
	}

	/**
	 * Format number to Simple Chinese characers.
	 * 0~9:○一二三四五六七八九
	 * The integer part is max to 12 digits.
	 * 1 -> 一
	 * 1.2 -> 一点二 
	 *
	 * @param numeric
	 */
	private static String toSimpleChinese(String numeric) {
		return toChineseNumerals(numeric, false);
	}

	/**
	 * Format Number to Formal Chinese characters. (壹贰叁肆伍陆柒捌玖)
	 * The integer part is max to 12 digits.
	 * 1 -> 壹
	 * 1.2 -> 壹点贰 
	 *
	 * @param numeric
	 */
	private static String toFormalChinese(String numeric) {
		return toChineseNumerals(numeric, true);
	}

	/**
	 * Number to Chinese money (RMB) characters.
	 * The integer part is max to 12 digits, only the first 3 decimal digits are used.
	 *
	 * @param number
	 */
	private static String toChineseMoney(String number) {
		// Works like toChineseNumerals with the formal digits, but appends 元, 角, 分 and 厘 instead
		// of a decimal point. For example, "1005.5" gives 壹仟零伍元伍角 and "0.5" gives 伍角.
		String[] units = {"", "\u4e07", "\u4ebf"};      //Chinese unit: 万亿
		String[] nums = {"\u96f6", "\u58f9", "\u8d30",  //Chinese digits 0~9: 零壹贰叁肆伍陆柒捌玖
				"\u53c1", "\u8086", "\u4f0d",
				"\u9646", "\u67d2", "\u634c","\u7396"};
		String[] positions = {"", "\u62fe", "\u4f70",   //Chinese position units: 拾佰仟
				"\u4edf", "", "\u62fe","\u4f70",
				"\u4edf","", "\u62fe", "\u4f70", "\u4edf"};
		String negative = "\u8d1f";   //Chinese negative: 负
		String intPart;
		String decimalPart;

		// Only the first 3 decimal digits are used. Whole numbers end in 元整, and "0" alone returns
		// 零元整 directly.
		if (number.indexOf(".") >= 0) {
			intPart = number.substring(0, number.indexOf("."));
			decimalPart = number.substring(number.indexOf(".") + 1);
		} else {
			intPart = number;
			decimalPart = "";
			if (intPart.equals("0")) {
				return new StringBuffer(nums[0]).append("\u5143\u6574").toString(); //元整
			}
		}
		String returned = "";  //Result before repair

		// More than 12 integer characters return "". A character other than a digit or '-' makes
		// parseInt throw, and formatByPattern then keeps the original text.
		if (intPart.length() <= 12) { //At most 12 digits are converted: 亿 万.
			for (int i = intPart.length() - 1; i > -1; i--) {
				//Determine the unit of Chinese numerals
				if (((intPart.length() - i - 1) % 4) == 0) {
					returned = new StringBuffer(units[(intPart.length() - i - 1) / 4]).append(returned).toString();
				}
				//negative
				if (intPart.charAt(i) == '-') {
					returned = new StringBuffer(negative).append(returned).toString();
				} else {
					int curNumVal = Integer.parseInt(String.valueOf(intPart.charAt(i))); //num at this position
					if ((intPart.length()-i >= 0) && (curNumVal > 0)) {    //non-zero digit: digit with its position unit
						returned = new StringBuffer(nums[curNumVal]).append(positions[(intPart.length() - i - 1)]).append(returned).toString(); //加上判读后的，加上位置，原来的接在右侧
					} else if ((curNumVal > 0) || (returned.length() > 0)){
						returned = new StringBuffer(nums[curNumVal]).append(returned).toString();      //zero digit inside the number
					}
				}
			}

			// Repeated zeros from runs of 0 digits are collapsed to one, so 1005 becomes 壹仟零伍.
			while (returned.indexOf(new StringBuffer(nums[0]).append(nums[0]).toString()) >= 0) {
				returned = returned.replaceAll(new StringBuffer(nums[0]).append(nums[0]).toString(), nums[0]);        //The temporary result of conversion, repeated "0" replaced by a "0".
			}
			if (returned.startsWith(nums[0])) {                                   //Remove the initial 1 character zero (0).
				returned = returned.substring(1);
			} else if (returned.startsWith(new StringBuffer(negative).append(nums[0]).toString())) {  //The beginning of a negative sign + 0
				returned = returned.substring(2);
			}

			// A leading "one ten" becomes "ten", so 15 gives 拾伍.
			if (returned.startsWith(new StringBuffer(nums[1]).append(positions[1]).toString())) {     //the initial "壹拾-" -> "拾-"
				returned = returned.substring(1);
			} else if (returned.startsWith(new StringBuffer(negative).append(nums[1]).append(positions[1]).toString())) {  //With a negative sign, "负壹拾-" -> "负拾-"
				returned = new StringBuffer(negative).append(returned.substring(2)).toString();
			}

			///////------------------------------Deal with points---------------------------
			if (decimalPart.length() > 0) {
				// When the integer part is zero and there is a decimal part, the integer part is
				// dropped, so no 元 is added.
				if (returned.equals(nums[0])) {        //Before the original decimal point is only 0, the part is not
					returned = "";
				} else if (returned.equals(new StringBuffer(negative).append(nums[0]).toString())) { //Before the original decimal point is only "Negative 0", the part is not
					returned = negative;
				} else if (returned.length() > 0) { //Before Decimal Point is not "0", add "Yuan: 壹贰叁..."  lead and decimal point part
					returned = new StringBuffer(returned).append("\u5143").toString();       //"元"
				}
				//Process the decimal part and only take the first 3 digits
				for (int i = 0; ((i < decimalPart.length()) && (i < 3)); i++) {
					int curNumVal = Integer.parseInt(String.valueOf(decimalPart.charAt(i))); //Convert to corresponding numbers
					returned = new StringBuffer(returned).append(nums[curNumVal]).toString(); //Connect the decimal value behind the numeric
					if (i == 0) {
						returned = new StringBuffer(returned).append("\u89d2").toString(); 			//"角"
					} else if (i == 1) {
						returned = new StringBuffer(returned).append("\u5206").toString();      		//"分"
					} else if (i == 2) {
						returned = new StringBuffer(returned).append("\u5398").toString();       		//"厘"	
					}
				}
			} else {
				// Without decimals, an empty or zero integer part yields "".
				if ((returned.length() == 0) || (returned.equals(nums[0])) || returned.equals(new StringBuffer(negative).append(nums[0]).toString())) { //There is no only "0", "Negative 0" and nothingness to give up the decimal point
					returned = "";
				} else if (returned.length() > 0) {  //Before the decimal point is not "0", "Negative 0" is not empty, plus "Yuan: 壹贰叁...".
					returned = new StringBuffer(returned).append("\u5143\u6574").toString();  //"元整"
				}
			}
			///////------------------------------Points (end)--------------------
			return returned.replaceAll(new StringBuffer(nums[0]).append(units[1]).toString(), units[1]).
					replaceAll(new StringBuffer(nums[0]).append(units[2]).toString(), units[2]); 	// "零万" -> "万", "零亿" -> "亿"
		}
		return "";
	}

	/**
	 * Format the number into simple Chinese numbers or formal Chinese numbers.
	 * The integer part is max to 12 digits.
	 * 1 -> 一 or 壹
	 * 1.2 -> 一点二  or 壹点贰
	 * 
	 * @param numeric
	 * @param formal
	 */
	private static String toChineseNumerals(String numeric, boolean formal) {
		// Builds the integer part right to left with digit and position characters, inserting 万
		// and 亿 every four places, then tidies zeros and the leading "one ten". For example,
		// "100000" builds 一十零万, which becomes 十万. All decimal digits are kept after 点.
		String[] units = {"", "万", "亿"};
		String negative = "负";
		String[] nums;
		String[] positions;

		if (formal) {
			nums = new String[]{"\u96f6","\u58f9","\u8d30","\u53c1","\u8086","\u4f0d","\u9646","\u67d2","\u634c","\u7396"};
			positions = new String[]{"", "\u62fe", "\u4f70", "\u4edf", "", "\u62fe", "\u4f70", "\u4edf", "", "\u62fe", "\u4f70", "\u4edf"};
		} else {
			nums = new String[]{"○","一","二","三","四","五","六","七","八","九"};
			positions = new String[]{"", "十", "百", "千", "", "十", "百", "千", "", "十", "百", "千"};
		}

		String intPart;
		String decimalPart;

		if (numeric.indexOf(".") >= 0) {
			intPart = numeric.substring(0, numeric.indexOf("."));
			decimalPart = numeric.substring(numeric.indexOf(".") + 1);
		} else {
			intPart = numeric;
			decimalPart = "";
			// Only the exact text "0" takes this shortcut. Other zero forms go through the loop.
			if (intPart.equals("0")) {
				return nums[0];
			}
		}
		String returned = "";

		if (intPart.length() <= 12) { // converted to 12 digits
			for (int i = intPart.length() - 1; i > -1; i--) {
				// Determine the unit
				if (((intPart.length() - i - 1) % 4) == 0) {
					returned = new StringBuffer(units[(intPart.length() - i - 1) / 4]).append(returned).toString();
				}

				if (intPart.charAt(i) == '-') {
					returned = new StringBuffer(negative).append(returned).toString();
				} else {
					int curNumVal = Integer.parseInt(String.valueOf(intPart.charAt(i)));
					if ((intPart.length() - i >= 0) && (curNumVal > 0)) {
						returned = new StringBuffer(nums[curNumVal]).append(positions[(intPart.length() - i - 1)]).append(returned).toString();
					} else if ((curNumVal > 0) || (returned.length() > 0)) {
						returned = new StringBuffer(nums[curNumVal]).append(returned).toString();
					}
				}
			}
			//Correction result
			while (returned.indexOf(new StringBuffer(nums[0]).append(nums[0]).toString()) >= 0) {
				returned = returned.replaceAll(new StringBuffer(nums[0]).append(nums[0]).toString(), nums[0]);
			}

			if (returned.startsWith(nums[0])) { //remove the first zero
				returned = returned.substring(1);
			} else if (returned.startsWith(new StringBuffer(negative).append(nums[0]).toString())) {
				returned = returned.substring(2);
			}

			if (returned.startsWith(new StringBuffer(nums[1]).append(positions[1]).toString())) {
				returned = returned.substring(1);
			} else if (returned.startsWith(new StringBuffer(negative).append(nums[1]).append(positions[1]).toString())) {
				returned = new StringBuffer(negative).append(returned.substring(2)).toString();
			}

			// points
			if (decimalPart.length() > 0) {
				// An integer part that reduced to nothing becomes the zero digit, so "0.5" gives
				// ○点五.
				if (returned.length() == 0) {
					returned = nums[0];
				}
				if (returned.equals(negative)) {
					returned = new StringBuffer(negative).append(nums[0]).toString();     // -0.12 -> 负零点一二
				}
				returned = new StringBuffer(returned).append("点").toString();
				for (int i = 0; i < decimalPart.length(); i++) {
					int curNumVal = Integer.parseInt(String.valueOf(decimalPart.charAt(i)));
					returned = new StringBuffer(returned).append(nums[curNumVal]).toString();
				}
			}
			// A zero just before a group unit is removed, for example 零万 becomes 万.
			return returned.replaceAll(new StringBuffer(nums[0]).append(units[1]).toString(), units[1]).
					replaceAll(new StringBuffer(nums[0]).append(units[2]).toString(), units[2]);
		}
		return "";
	}

	public void focusGained(FocusEvent e) {
		// Shows a pending error again when the control regains focus.
		if (errorMessage != null)
			setError(errorMessage);
		// With a format, the raw text goes back into the control for editing.
		if (format.length() > 0) {
			if (e.getSource() instanceof JTextComponent) {
				((JTextComponent) e.getSource()).setText(rawValue);
			} else if (e.getSource() instanceof JComboBox) {
				((JComboBox) e.getSource()).setSelectedItem(rawValue);
			}
		}
	}

	/**
	 * The edited text is checked, which marks any failure, and is then formatted whether or not
	 * the check passed. With format "u", typing "abc" shows "ABC", and on refocus the control
	 * shows "abc" again.
	 */
	public void focusLost(FocusEvent e) {
		if (e.getSource() instanceof JTextComponent) {
			JTextComponent field = (JTextComponent) e.getSource();
			checkValue(field.getText());
			if (format.length() > 0) {
				rawValue = field.getText();
				field.setText(formatByPattern(rawValue, format));
			}
		} else if (e.getSource() instanceof JComboBox) {
			JComboBox box = (JComboBox) e.getSource();
			checkValue(box.getSelectedItem().toString());
			if (format.length() > 0) {
				rawValue = box.getSelectedItem().toString();
				box.setSelectedItem(formatByPattern(rawValue, format));
			}
		}
	}

	/**
	 * The tooltip is shown only when the control's parent is a PageGridView. After a successful
	 * check the message passed is null.
	 */
	private void setError(String errorText) {
		errorMessage = errorText;
		if (component.getParent() instanceof PageGridView)
			((PageGridView) component.getParent()).showTooltip(errorMessage, component);
	}

	/**
	 * Re-applies the value field. For most types this is the initial value resolved at
	 * construction, so a %date% field keeps its construction date. For file types it is the last
	 * stored data URL, or empty after a file was chosen.
	 */
	public void clearValue() {
		setValue(value);
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}
}
