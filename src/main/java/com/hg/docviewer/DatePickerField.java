/*
 * A text field with an icon button beside it. Pressing the button opens a calendar popup that
 * every instance shares, starting from the bound item's value or from today's date. applyDate
 * writes the chosen date back to whichever field opened the popup: through its item when one is
 * bound, otherwise straight into the text field. The popup's invoker is the only link between the
 * shared calendar and the field it serves.
 */
package com.hg.docviewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class DatePickerField extends JComponent implements ActionListener
{
	private JTextField textField;
	private JButton button;
	private Item item;
	
	/**
	 * The popup and calendar are static, so only one can be open at a time; the invoker recorded
	 * by popup.show identifies the target field.
	 */
	private static JPopupMenu popup;
	private static CalendarPanel calendar;
	private static String dateFormat = Item.DATE_FORMAT;

	static
	{
		popup = new JPopupMenu();
		popup.setLayout(new BorderLayout());
		calendar = new CalendarPanel();
		popup.add(calendar);
	}
	
	public DatePickerField() 
	{
		this(null);
	}
	
	public DatePickerField(Item item)
	{
		super();
		this.item = item;
		
		setLayout(new BorderLayout());
		textField = new JTextField();
		if (this.item != null)
		{
			textField.addFocusListener(item);
		}
		add(textField, BorderLayout.CENTER);
		button = new JButton(Resource.getIcon("date"));
		button.setBorder(BorderFactory.createEmptyBorder());
		button.addActionListener(this);
		add(button, BorderLayout.EAST);
	}
	
	/**
	 * Relies on the popup's invoker being the DatePickerField that showed it in actionPerformed,
	 * and formats the date with the shared pattern from Item.
	 */
	public static void applyDate(Date date)
	{
		DatePickerField source = ((DatePickerField)popup.getInvoker());
		if (source.item != null)
		{
			source.item.setValue(new SimpleDateFormat(dateFormat).format(date));
		}
		else
		{
			source.textField.setText(new SimpleDateFormat(dateFormat).format(date));
		}
		popup.setVisible(false);
	}
	
	public void setText(String text)
	{
		textField.setText(text);
	}
	
	public String getText()
	{
		return textField.getText();
	}
	
	/**
	 * Only the two children are enabled or disabled; super.setEnabled is not called, so this
	 * component's own enabled flag stays as it was.
	 */
	public void setEnabled(boolean enable)
	{
		textField.setEnabled(enable);
		button.setEnabled(enable);
	}
	
	public void setToolTipText(String tip)
	{
		textField.setToolTipText(tip);
	}

	public void setBackground(Color c)
	{
		textField.setBackground(c);
		button.setBackground(c);
	}
	
	public void setForeground(Color c)
	{
		textField.setForeground(c);
	}
	
	public void setBorder(Border b)
	{
		textField.setBorder(b);
	}
	
	public void setFont(Font f)
	{
		textField.setFont(f);
	}
	
	/**
	 * Any failure falls back to today's date, whether the value does not parse or no item is bound
	 * (readValue on a null item throws).
	 */
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			calendar.setDate(new SimpleDateFormat(dateFormat).parse(item.readValue()));
		} 
		catch (Exception err) 
		{
			calendar.setDate(new Date());
		}
		
		// Showing at (0, getHeight()) drops the calendar just below the field, and passing this
		// makes this field the invoker that applyDate reads.
		popup.show(this, 0, getHeight());
	}
}
