/*
 * A file chooser whose dialog gains a URL row above the standard panel. Pressing Enter in the URL
 * field or clicking its Open button with text present records that text as the selected URL and
 * approves. getSelectedUrl falls back to the chosen file's path when no URL was entered. Selecting
 * a regular file copies its path into the URL field.
 */
package com.hg.docviewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class UrlFileChooser extends JFileChooser implements ActionListener
{
	protected JTextField urlField;
	private String selectedUrl = null;
	
	
	public UrlFileChooser()
	{
		super();
		urlField = new JTextField();
		urlField.setPreferredSize(new Dimension(0, urlField.getPreferredSize().height));
		urlField.addActionListener(this);
	}
	
	
	public void setSelectedFile(File file)
	{
		super.setSelectedFile(file);
		// Only regular files are copied into the URL field, so browsing into directories leaves
		// its text alone.
		if (urlField != null && file != null && file.isFile())
		{
			urlField.setText(file.getPath());
		}
	}
	
	
	protected JDialog createDialog(Component parent) throws HeadlessException
	{
		JDialog dialog = super.createDialog(parent);
		JPanel form = new JPanel();
		form.setLayout(new BorderLayout());
		dialog.getContentPane().add(form, BorderLayout.NORTH);
		form.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		
		JButton button = new JButton(Resource.getString("Open"));
		button.addActionListener(this);
		// Cleared each time a dialog is built, so a URL from an earlier showing cannot override a
		// file picked in this one.
		selectedUrl = null;
		form.add(new JLabel("URL："), BorderLayout.WEST);
		form.add(urlField, BorderLayout.CENTER);
		form.add(button, BorderLayout.EAST);
		
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		
		return dialog;
	}
	
	
	public void setUrl(String path)
	{
		// A path that exists on disk is selected as a file; any other text is placed in the URL
		// field as is.
		if (path != null)
		{
			File file = new File(path);
			if (file.exists())
			{
				setSelectedFile(file);
			}
			else
			{
				urlField.setText(path);
			}
		}
	}
	
	
	public String getSelectedUrl() 
	{
		if (selectedUrl != null) return selectedUrl;
		else return getSelectedFile().getPath();
	}


	public void actionPerformed(ActionEvent e)
	{
		// An empty field is ignored, so Enter or Open with no text does nothing.
		if (urlField.getText().length() > 0)
		{
			selectedUrl = urlField.getText();
			approveSelection();
		}
	}
}
