/*
 * Shows one month as a seven-column grid under a header that steps months. setDate stores the
 * marked date and moves the shared month calendar to it. showMonth rebuilds the grid from that
 * calendar and leaves it on day 1. actionPerformed either steps the month and rebuilds the grid,
 * or hands the picked day to DatePickerField.applyDate.
 */
package com.hg.docviewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The month calendar of the date picker: the month can be changed, and picking a day hands the
 * date to DatePickerField.applyDate.
 */
public class CalendarPanel extends JPanel implements ActionListener {

	private Calendar month = Calendar.getInstance();
	private Date marked;
	private JLabel title = new JLabel("", SwingConstants.CENTER);
	private JButton previous = new JButton("<");
	private JButton next = new JButton(">");
	/**
	 * Zero rows lets GridLayout add rows of seven as needed: the weekday letters first, then
	 * blanks, then the days.
	 */
	private JPanel days = new JPanel(new GridLayout(0, 7));

	public CalendarPanel() {
		super(new BorderLayout());
		JPanel header = new JPanel(new BorderLayout());
		header.add(previous, BorderLayout.WEST);
		header.add(title, BorderLayout.CENTER);
		header.add(next, BorderLayout.EAST);
		previous.addActionListener(this);
		next.addActionListener(this);
		add(header, BorderLayout.NORTH);
		add(days, BorderLayout.CENTER);
		setDate(new Date());
	}

	/**
	 * Shows the month of the date with its day marked.
	 */
	public void setDate(Date date) {
		marked = date;
		month.setTime(date);
		showMonth();
	}

	private void showMonth() {
		// DAY_OF_WEEK below must be read on day 1 to find the weekday the month starts on.
		month.set(Calendar.DAY_OF_MONTH, 1);
		title.setText(new SimpleDateFormat("yyyy-MM").format(month.getTime()));
		days.removeAll();
		String[] names = new String[] { "S", "M", "T", "W", "T", "F", "S" };
		for (int i = 0; i < names.length; i++)
			days.add(new JLabel(names[i], SwingConstants.CENTER));
		// One blank cell for each weekday before day 1, SUNDAY being 1: a month starting on a
		// Wednesday (4) gets three blanks.
		for (int i = Calendar.SUNDAY; i < month.get(Calendar.DAY_OF_WEEK); i++)
			days.add(new JLabel());
		// Days are matched by their text in Item.DATE_FORMAT, so only the fields that format shows
		// take part in the match.
		String mark = new SimpleDateFormat(Item.DATE_FORMAT).format(marked);
		Calendar day = (Calendar) month.clone();
		for (int d = 1; d <= month.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
			day.set(Calendar.DAY_OF_MONTH, d);
			JButton button = new JButton(String.valueOf(d));
			button.setMargin(new Insets(1, 1, 1, 1));
			if (mark.equals(new SimpleDateFormat(Item.DATE_FORMAT).format(day.getTime())))
				button.setForeground(Color.RED);
			button.addActionListener(this);
			days.add(button);
		}
		revalidate();
		repaint();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == previous || e.getSource() == next) {
			month.add(Calendar.MONTH, e.getSource() == previous ? -1 : 1);
			showMonth();
		} else {
			Calendar day = (Calendar) month.clone();
			// A button's label is its day number; it is set on a copy so that month stays on day
			// 1.
			day.set(Calendar.DAY_OF_MONTH, Integer.parseInt(((JButton) e.getSource()).getText()));
			DatePickerField.applyDate(day.getTime());
		}
	}
}
