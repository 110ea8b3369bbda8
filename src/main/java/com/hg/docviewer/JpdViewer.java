/*
 * A Swing component that shows one of several packaged documents in either a page view or a slide
 * view, with an optional toolbar, a sidebar in a split pane and a status line. Documents come from
 * numbered resource folders at construction, or from the entries of a zip stream in
 * open(InputStream), and setDocument swaps them, saving view state for the outgoing one and
 * restoring it for the incoming one. View settings share one binary layout: readConfig reads what
 * writeState writes, whether from the bundled viewer.cfg, a package entry or a per-document file
 * in the temp directory. Commands arrive from key bindings to CommandListener actions, from go()
 * strings and from hyperlinks. Printing, saving and export go through the current
 * PrintableDocument, optionally converting via an xdoc server named by an applet parameter.
 */
package com.hg.docviewer;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Point2D;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.SimpleDoc;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class JpdViewer extends JComponent 
					   implements WindowListener, 
								  HyperlinkListener {
	/**
	 * The same list object is handed to the sidebar and to both views when they are created, so
	 * clearing or refilling it here changes what they are given.
	 */
	private ArrayList documents;
	/**
	 * setType never stores TYPE_IMG, turning it into TYPE_SLIDE; any value other than TYPE_SLIDE
	 * is shown by the page view.
	 */
	private int viewType = TYPE_DOC;
	private SidebarPanel sidebar;
	/**
	 * Null only until the constructor's setDocument call; refreshLayout runs once before that.
	 */
	protected PrintableDocument doc;
	private JSplitPane splitPane;
	/**
	 * Kept across layout rebuilds and written into the saved state; the split pane is given this
	 * value, in pixels, on each rebuild.
	 */
	private int dividerLocation = 200;
	private JLabel statusLabel = new JLabel();
	private PageViewPanel docView;
	private ToolbarViewer slideView;
	/**
	 * animate and keepAspect only reach the slide view, through configureSlideView.
	 */
	private boolean animate = true;
	private boolean keepAspect = true;
	protected JApplet applet;
	public static final int TYPE_DOC = 0;
	public static final int TYPE_SLIDE = 1;
	public static final int TYPE_IMG = 2;
	protected CommandListener openAction;
	protected CommandListener saveAction;
	protected CommandListener printAction;
	/**
	 * The last opened or saved path, used as the starting point of the file choosers.
	 */
	protected String currentPath = "";
	/**
	 * Created on the first fullScreen call in applet mode and reused afterwards.
	 */
	private JFrame frame;

	public void setStatus(String text){
		statusLabel.setText(text);
	}
	
	/**
	 * Rebuilds the children from scratch: optional toolbar on top, the view alone or inside the
	 * split pane in the centre, and the status label at the bottom.
	 */
	protected void refreshLayout(){
		// re-adding the split pane loses its divider, so it is kept here
		if(splitPane != null && splitPane.getParent() == this){
			dividerLocation = splitPane.getDividerLocation();
		}
		removeAll();
		if(currentView().isToolbarVisible()){
			add(currentView().getToolBar(), BorderLayout.NORTH);
		}
		
		if(currentView().isNavigationVisible()){
			// The split pane is created once and reused, so its divider is set from the remembered
			// location each time.
			if(splitPane == null){
				splitPane = new JSplitPane();
				splitPane.setDividerLocation(dividerLocation);
			}	
			splitPane.setLeftComponent(getSidebar());
			splitPane.setRightComponent(currentView().getFocusComponent());
			splitPane.setDividerLocation(dividerLocation);
			splitPane.setOneTouchExpandable(true);
			add(splitPane, BorderLayout.CENTER);
		}else{
			add(currentView().getFocusComponent(), BorderLayout.CENTER);
		}
		
		add(statusLabel, BorderLayout.SOUTH);

		// Hiding and showing again makes Swing lay out and repaint the rebuilt children.
		setVisible(false);
		setVisible(true);
		
		// Gives keyboard focus to the view; the cast in the else branch holds because currentView
		// returns the PageViewPanel for every type other than TYPE_SLIDE.
		if(viewType == TYPE_SLIDE){
			currentView().getFocusComponent().requestFocus();
		}else{
			((PageViewPanel)currentView()).canvas.requestFocus();
		}
		
	}
	
	/**
	 * Lazily builds the sidebar and resyncs it whenever its selected document differs from the
	 * current one; open(InputStream) clears the field to force a rebuild over new documents.
	 */
	private SidebarPanel getSidebar(){
		if(sidebar == null){
			sidebar = new SidebarPanel(documents, this);
			if(doc != null){
				sidebar.setDocument(doc);
			}
		}
		
		if(doc != null && !doc.equals(sidebar.getSelectedDocument())){
			sidebar.setDocument(doc);
		}
		
		return sidebar;
	}
	
	/**
	 * Creates each view on first use; a new slide view immediately receives the current animate
	 * and keepAspect flags.
	 */
	protected ViewerBase currentView(){
		ViewerBase view;
		if(viewType == TYPE_SLIDE){
			if(slideView == null){
				slideView = new ToolbarViewer(this, documents);
				configureSlideView();
			}
			view = slideView;
		}else{
			if(docView == null){
				docView = new PageViewPanel(this, documents);
			}
			view = docView;
		}
		
		return view;
	}

	public String getTitle(){
		return currentView().getDocumentTitle();
	}
	
	protected void setDocument(PrintableDocument document){
		// State is written only for a document with a non-empty id, since the id names the state
		// file in the temp directory.
		if(doc != null && doc.documentId.length() > 0){
			writeState();
		}
		
		doc = document;
		// A document not already in the list replaces the whole list, leaving it as the only
		// entry.
		if(!documents.contains(doc)){
			documents.clear();
			documents.add(doc);
		}
		currentView().setDocument(document);
		if(currentView().isNavigationVisible()){
			getSidebar().setDocument(document);
		}
		// Restores the incoming document's saved view settings and form data, if any, after it is
		// installed in the view.
		readState();
	}

	/**
	 * Without an applet, getParameter always yields its default and fullScreen does nothing.
	 */
	public JpdViewer(){
		this(null);
	}

	/**
	 * The desktop start: the viewer in a window, opening the path or URL given first; closing the
	 * window keeps the view state and exits.
	 */
	public static void main(String[] args){
		final JpdViewer viewer = new JpdViewer();
		JFrame frame = new JFrame();
		frame.getContentPane().add(viewer);
		viewer.setFrame(frame);
		// JFrame hands the closing event to its listeners before exiting, so the state written by
		// the adapter below is saved first.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent we){
				viewer.writeState();
			}
		});
		frame.setSize(1000, 750);
		frame.setVisible(true);
		if(args.length > 0){
			viewer.open(args[0]);
		}
	}
	
	public JpdViewer(JApplet applet){
		openAction = new CommandListener(this, CommandListener.CMD_OPEN);
		saveAction = new CommandListener(this, CommandListener.CMD_SAVE);
		printAction = new CommandListener(this, CommandListener.CMD_PRINT);

		// command codes bound to F1, F2, F3, F4 and F11
		int[] actions = {
				CommandListener.CMD_ABOUT, CommandListener.CMD_CHANGE_TYPE,
				CommandListener.CMD_TOGGLE_BAR, CommandListener.CMD_TOGGLE_NAV,
				CommandListener.CMD_FULL_SCREEN, 
		};
		
		// Paired by index with the action codes above, so both arrays must keep the same length
		// and order.
		KeyStroke[] keys = {
			KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0),
			KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0),
			KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0),
		};
		
		ActionMap actionMap = getActionMap();
		InputMap map = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		for(int i=0; i<actions.length; i++){
			// Each command code, boxed as an Integer, is the key joining the input map to the
			// action map.
			actionMap.put(new Integer(actions[i]), new CommandListener(this, actions[i]));
			map.put(keys[i], new Integer(actions[i]));
		}
		
		// Open, save and print reuse the listener instances kept in fields and are keyed by each
		// listener's hashCode.
		actionMap.put(new Integer(openAction.hashCode()), openAction);
		map.put(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK), new Integer(openAction.hashCode()));
		actionMap.put(new Integer(saveAction.hashCode()), saveAction);
		map.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK), new Integer(saveAction.hashCode()));
		actionMap.put(new Integer(printAction.hashCode()), printAction);
		map.put(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK), new Integer(printAction.hashCode()));

		this.applet = applet;
		documents = new ArrayList();
		
		// Resource folders must be numbered from 0 without gaps; with 0/info and 1/info present
		// and 2/info missing, two documents are loaded and any higher folder is ignored.
		for(int i=0; Resource.class.getResource(i + "/info") != null; i++){
			documents.add(new PrintableDocument(String.valueOf(i)));
		}
		
		// A placeholder keeps documents.get(0) below from failing when no folder exists.
		if(documents.size() == 0){
			documents.add(new PrintableDocument("0"));
		}

		setLayout(new BorderLayout());
		refreshLayout();

		// If viewer.cfg is absent the stream is null, the first read throws, readConfig swallows
		// it and the defaults stay.
		readConfig(Resource.class.getResourceAsStream("viewer.cfg"));
		setDocument((PrintableDocument)documents.get(0));

		setPreferredSize(new Dimension(200, 200));
	}
	
	/**
	 * Field order: type, toolbar, navigation, animate, keepAspect, zoom, page, two offsets,
	 * divider; writeState writes the same order. Any exception stops reading silently, keeping the
	 * settings already applied.
	 */
	private void readConfig(InputStream is){
		try{
			DataInputStream dis = new DataInputStream(is);
			setType(dis.readInt());
			setBarVisible(dis.readBoolean());
			setNavVisible(dis.readBoolean());
			animate = dis.readBoolean();
			keepAspect = dis.readBoolean();

			// The slide view may have been built with earlier flag values, so the just-read ones
			// are pushed again.
			if(viewType == TYPE_SLIDE){
				configureSlideView();
			}

			int zoom = dis.readInt();
			// The zoom is read in every case to stay aligned with the stream, but only the page
			// view uses it.
			if(viewType == TYPE_DOC){
				((PageViewPanel)currentView()).setZoomPercent(zoom);
			}
			// Java evaluates the arguments left to right, so the three reads give page, horizontal
			// and vertical offset in stored order.
			currentView().navigateTo(dis.readInt(), dis.readInt(), dis.readInt());

			dividerLocation = dis.readInt();
			if(splitPane != null){
				splitPane.setDividerLocation(dividerLocation);
			}
		}catch(Exception e){}

	}
	
	/**
	 * Needs slideView to exist; callers reach it only after currentView has created it.
	 */
	private void configureSlideView(){
		slideView.setAnimate(animate);
		slideView.setKeepAspect(keepAspect);
	}
	
	/**
	 * Rebuilds the layout only when the visibility actually changes.
	 */
	public void setBarVisible(final boolean visible){
		if(currentView().isToolbarVisible() != visible){
			currentView().setToolbarVisible(visible);
			refreshLayout();
		}
	}

	public void setNavVisible(boolean s){
		if(currentView().isNavigationVisible() != s){
			currentView().setNavigationVisible(s);
			refreshLayout();
		}
	}

	public void setType(int type){
		if(this.viewType != type){
			// Image mode is a slide view without animation or aspect keeping; for example
			// setType(TYPE_IMG) leaves viewType at TYPE_SLIDE with both flags false.
			if(type == TYPE_IMG){
				type = TYPE_SLIDE;
				animate = false;
				keepAspect = false;
			}
			
			viewType = type;
			
			if(doc != null){
				// Each view holds its own document, so the newly current view is given the current
				// one before the layout is rebuilt.
				currentView().setDocument(doc);
			}
			
			refreshLayout();
		}
	}
	
	public void changeType(){
		// Keeps the page number across the switch but drops the offsets within the page.
		int page = currentView().getPageRef()[0];
		setType(viewType == TYPE_SLIDE ?
				TYPE_DOC:TYPE_SLIDE);
		currentView().navigateTo(page, 0, 0);
	}

	public void setFrame(JFrame frame){
		// Only the view current at the time receives the frame.
		currentView().setFrame(frame);
	}
	
	/**
	 * Prints nothing when form validation fails or no default print service exists.
	 */
	public void print(){
		if(!validateItems()){
			return;
		}
		
		final PrintRequestAttributeSet patts = new HashPrintRequestAttributeSet();
		DocFlavor.SERVICE_FORMATTED flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
		PrintService[] services = PrintServiceLookup.lookupPrintServices(flavor, patts);
		PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
	
		if(defaultService == null){
			return;
		}
		
		patts.add(new JobName(doc.title, Locale.getDefault()));
		
		// Page sizes are in points, 72 per inch; a 612 by 792 page asks for the standard media
		// nearest 8.5 by 11 inches, and nothing is added when none is found.
		MediaSizeName msn = MediaSize.findMedia(doc.pageWidth / 72f, doc.pageHeight / 72f, MediaSize.INCH);
		if(msn != null){
			patts.add(msn);
		}
		
		// A page wider than tall prints landscape, and the printable area is then given with width
		// and height swapped so it is stated in the portrait media's terms.
		if(doc.pageWidth > doc.pageHeight){
			patts.add(OrientationRequested.LANDSCAPE);
			patts.add(new MediaPrintableArea(0, 0, doc.pageHeight / 72f, doc.pageWidth / 72f, MediaPrintableArea.INCH));	
		}else{
			patts.add(OrientationRequested.PORTRAIT);	
			patts.add(new MediaPrintableArea(0, 0, doc.pageWidth / 72f, doc.pageHeight / 72f, MediaPrintableArea.INCH));
		}
		
		// Returns null when the user cancels, which skips printing.
		PrintService svc = ServiceUI.printDialog(null, 200, 200, services, defaultService, flavor, patts);
		
		if(svc != null){
			try{
				DocPrintJob job = svc.createPrintJob();
				HashDocAttributeSet das = new HashDocAttributeSet();
				// The PRINTABLE flavor makes SimpleDoc require doc to be a
				// java.awt.print.Printable.
				SimpleDoc printDoc = new SimpleDoc(doc, flavor, das);
				job.print(printDoc, patts);
			}catch(Exception e){
				showError(e);
			}
		}
	}

	private String getParameter(String name){
		return getParameterOrDefault(name, "");
	}

	/**
	 * Only applets carry parameters; in desktop mode every lookup returns the default.
	 */
	private String getParameterOrDefault(String name, String defValue){
		String v = null;
		if(applet != null){
			v = applet.getParameter(name);
		}	
		return v == null ? defValue : v;
	}
	
	public void open(){
		UrlFileChooser fc = new UrlFileChooser();
		fc.setUrl(currentPath);
		fc.setDialogTitle(Resource.getString("Open"));

		// With a server, the readFormat parameter sets the filter and the file goes through
		// openXDoc; otherwise jar and jpd are offered, plus xml when the document carries form
		// data.
		String xdocServer = getParameter("xdocServer");
		String xdocFormat;
		
		if(xdocServer.length() > 0){
			xdocFormat = getParameter("readFormat");
		}else{
			xdocFormat = "jar,jpd";
			if(doc.hasData){
				xdocFormat += ",xml";
			}
		}
		
		// An empty readFormat leaves the chooser without an extension filter.
		if(xdocFormat.length() > 0){
			String[] types = xdocFormat.split(",");
			fc.setFileFilter(new ExtensionFileFilter(types));
		}
		
		if(fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION){
			if(xdocServer.length() > 0){
				openXDoc(xdocServer, fc.getSelectedUrl());
			}else{
				open(fc.getSelectedUrl());
			}
		}
	}
	
	/**
	 * An existing local file wins; anything else is treated as a URL, so a string that is neither
	 * throws MalformedURLException.
	 */
	private InputStream openStream(String path) throws Exception{
		InputStream fis;
		File f = new File(path);
		if(f.exists()){
			fis = new FileInputStream(f);
		}else{
			fis = new URL(path).openStream();
		}
		return fis;
	}

	public void openXDoc(String xdocServer, String url){
		if(xdocServer.length() > 0){
			try{
				String dot;
				
				// The text after the last dot is taken as the format, so a name ending in
				// report.docx gives docx; a name without a dot counts as xdoc.
				if(url.indexOf(".") >= 0){
					dot = url.substring(url.lastIndexOf(".") + 1);
				}else{
					dot = "xdoc";
				}
				
				// Packages open directly; any other format is converted to jpd by the server.
				if(dot.equals("jpd") || dot.equals("jar")){
					open(url);
				}else{
					HttpURLConnection conn;
					// A local file is uploaded as the request body with its format in _xformat;
					// otherwise the server is given the URL and fetches it itself.
					if(new File(url).exists()){
						conn = (HttpURLConnection)new URL(xdocServer + "/xdoc?_func=to&_format=jpd&_xformat=" + dot).openConnection();
						conn.setRequestProperty("Content-Type", "application/octet-stream");
						conn.setDoOutput(true);
						OutputStream xdoc = conn.getOutputStream();
						InputStream fis = openStream(url);
						StreamUtil.copy(fis, xdoc);
						fis.close();
						
						xdoc.flush();
						xdoc.close();
					}else{
						conn = (HttpURLConnection)new URL(xdocServer + "/xdoc"
									+ "?_func=to&_format=jpd&_url=" + URLEncoder.encode(url, "utf-8")).openConnection();
					}
					InputStream jpd = conn.getInputStream();
					open(jpd);
					conn.disconnect();
				}
			}catch(Exception e){
				showError(e);
			}
		}		
	}
	
	public void open(String path){
		currentPath = path;
		
		// An xml path loads values into the current document's fields and keeps the document list
		// unchanged.
		if(path.toLowerCase().endsWith(".xml")){
			try{
				InputStream fis = openStream(path);
				doc.loadXml(fis);
				fis.close();
			}catch(Exception e){
				// Errors are reported only while the component is shown.
				if(isVisible()){
					showError(e);
				}
			}
			return;
		}
		
		documents.clear();
		
		try{
			InputStream fis = openStream(path);
			open(fis);
			fis.close();
		}catch(Exception e){
			if(isVisible()){
				showError(e);
			}
		}
	}

	/**
	 * Applet mode only: toggles this component between the applet and a maximized frame whose
	 * close button, through windowClosing, moves it back.
	 */
	public void fullScreen(){
		if(applet != null){
			if(frame == null){
				frame = new JFrame();
				frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				frame.addWindowListener(this);
			}

			if(frame.isVisible()){
				frame.setVisible(false);
				applet.getContentPane().add(this);
				setVisible(false);
				setVisible(true);
			}else{
				setFrame(frame);
				frame.getContentPane().add(this);
				frame.setBounds(0, 0, 800, 600);
				frame.setVisible(true);			
				frame.setExtendedState(Frame.MAXIMIZED_BOTH);
			}
		}
	}
	
	public InputStream getSource(){
		return doc.openSource();
	}
	
	public void open(InputStream is) throws IOException{
		// Entries under PACKAGE_PATH, except .class and .gif files, are read fully into memory and
		// keyed by the rest of their name, so PACKAGE_PATH followed by 1/info becomes 1/info.
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
		Map entries = new HashMap();
		ZipEntry ze;
		
		while((ze = zis.getNextEntry()) != null){
			if(ze.getName().startsWith(PrintableDocument.PACKAGE_PATH)
					&& !ze.getName().endsWith(".class")
					&& !ze.getName().endsWith(".gif")	
					){
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				StreamUtil.copy(zis, baos);
				entries.put(ze.getName().substring(PrintableDocument.PACKAGE_PATH.length()), new ByteArrayInputStream(baos.toByteArray()));
			}
		}
		
		zis.close();

		int i = 0;
		documents.clear();
		// Groups entries by consecutive index, stripping the prefix: 1/info lands in document 1's
		// map as info; the loop stops at the first index without an info entry.
		while(entries.containsKey(i + "/info")){
			Iterator iter = entries.keySet().iterator();
			HashMap m = new HashMap();
			while(iter.hasNext()){
				String name = (String)iter.next();
				if(name.startsWith(i + "/")){
					m.put(name.substring(String.valueOf(i).length() + 1), entries.get(name));
				}
			}
			documents.add(new PrintableDocument(m));
			i++;
		}
		
		// A package without viewer.cfg passes null, which readConfig turns into a silent no-op.
		readConfig((InputStream)entries.get("viewer.cfg"));
		
		if(documents.size() > 0){
			setDocument((PrintableDocument)documents.get(0));
			sidebar = null;	// the sidebar's selector is built from the documents just read
			refreshLayout();
		}else{
			// An empty package leaves a placeholder in the list without calling setDocument.
			documents.add(new PrintableDocument("0"));
		}
		// Asks the hosting page to run its onJpdOpen hook; in desktop mode javascript links are
		// ignored.
		go("js:onJpdOpen();");
	}
	
	public int getPageWidth(){
		return doc.pageWidth;
	}
	
	public int getPageHeight(){
		return doc.pageHeight;
	}

	public int getPageCount(){
		return doc.pageCount;
	}
	
	/**
	 * Reuses the document's canvas for the page when it has one, creating it otherwise, and always
	 * attaches this viewer to it.
	 */
	public Canvas canvas(int pageIndex){
		Canvas canvas = doc.getCanvas(pageIndex);
		if(canvas == null){
			canvas = doc.createCanvas(pageIndex);
		}
		canvas.viewer = this;
		return canvas;
	}
	
	public void save(){
		String xdocServer = getParameter("xdocServer");

		// Without a server, or when the document has no source, saving falls back to saveAs.
		if(xdocServer.length() <= 0 || doc.openSource() == null){
			saveAs();
			return;
		}
				
		JFileChooser fc = new JFileChooser(currentPath);		
		fc.setDialogTitle(Resource.getString("Save"));
		String xdocFormat = getParameter("writeFormat");
		if(xdocFormat.length() > 0){
			String[] writeFormats = xdocFormat.split(",");
			for(int i=0; i<writeFormats.length; i++){
				fc.addChoosableFileFilter(new ExtensionFileFilter(new String[]{writeFormats[i]}));
			}
			fc.setFileFilter(fc.getChoosableFileFilters()[1]);	// the first format, after "All Files"
		}

		if(fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION){
			currentPath = fc.getSelectedFile().getPath();			
			String dot;

			// A typed extension decides the format; otherwise the chosen filter's first extension,
			// or xdoc, is appended to the path.
			if(fc.getSelectedFile().getName().indexOf(".") >= 0){
				dot = currentPath.substring(currentPath.lastIndexOf(".") + 1);
			}else{
				if(fc.getSelectedFile().getName().indexOf(".") < 0
						&& fc.getFileFilter() instanceof ExtensionFileFilter){
					dot = ((ExtensionFileFilter)fc.getFileFilter()).getExtensions()[0];
				}else{
					dot = "xdoc";
				}
				currentPath += "." + dot;
			}
		
			try{
					// xdoc copies the raw source, jpd and jar are exported locally at the view's
					// scale, and any other format is converted by the server from the uploaded
					// source.
					if(dot.equals("xdoc")){
						InputStream source = doc.openSource();
						FileOutputStream out = new FileOutputStream(currentPath);
						StreamUtil.copy(source, out);
						source.close();
						out.close();
					}else if(dot.equals("jpd") || dot.equals("jar")){
						Point2D factor = currentView().getScaleFactor();
						doc.export(new FileOutputStream(currentPath), dot, factor.getX(), factor.getY());
					}else{
						HttpURLConnection conn = (HttpURLConnection)new URL(xdocServer + "/xdoc?_func=to&_format=" + dot).openConnection();
						conn.setRequestProperty("Content-Type", "application/octet-stream");
						conn.setDoOutput(true);
						OutputStream upload = conn.getOutputStream();
						InputStream source = doc.openSource();
						StreamUtil.copy(source, upload);
						upload.flush();
						upload.close();
	
						InputStream fis = conn.getInputStream();
						OutputStream os = new FileOutputStream(currentPath);
						StreamUtil.copy(fis, os);
						conn.disconnect();
						fis.close();
						os.close();	
					}
			}catch(Exception e){
				showError(e);
			}
		}
	}

	/**
	 * Offers jar, jpd, text, html and image formats, plus xml when the document has form data.
	 */
	private void saveAs(){
		if(!validateItems()){
			return;
		}
		
		JFileChooser fc = new JFileChooser(currentPath);
		fc.setDialogTitle(Resource.getString("Save"));

		String types = "jar,jpd,txt,htm,png,jpg,gif";
		if(doc.hasData){
			types += ",xml";
		}
		fc.setFileFilter(new ExtensionFileFilter(types.split(",")));
		
		if(fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION){
			String path = fc.getSelectedFile().getPath();
			currentPath = path;
			String dot;
			
			// A name without a dot, or one whose only dot comes first, gets .jar; for example .png
			// is saved as .png.jar.
			if(fc.getSelectedFile().getName().indexOf(".") > 0){
				dot = path.substring(path.lastIndexOf(".") + 1);
			}else{
				dot = "jar";
				path += "." + dot;
			}

			// Image formats for a multi-page document add .zip, so report.png with three pages
			// becomes report.png.zip.
			if(!dot.equals("jar") && !dot.equals("jpd") && !dot.equals("txt")
					&& !dot.equals("htm") && !dot.equals("html") && !dot.equals("xml")
					&& doc.pageCount > 1){
				path += ".zip";
			}
			
			try{
				Point2D factor = currentView().getScaleFactor();
				doc.export(new FileOutputStream(path), dot, factor.getX(), factor.getY());
			}catch(Exception e){
				showError(e);
			}	
		}
		
	}

	public void save(OutputStream os, String format) throws Exception{
		// Exports at scale 1 on both axes.
		save(os, format, 1, 1);
	}
	
	public void save(OutputStream os, String format, double dx, double dy) throws Exception{
		doc.export(os, format, dx, dy);
	}

	public void navTo(int page, int deltaX, int deltaY){
		currentView().navigateTo(page, deltaX, deltaY);
	}

	public void navTo(String[] path){
		// Selects a node in the sidebar's tree by its path.
		getSidebar().selectTreePath(path);
	}

	public void about(){
		StringBuffer msgSb = new StringBuffer();

		msgSb.append("<html><b>");
		msgSb.append(Resource.getString("JPD Explorer"));
		msgSb.append(" 8.3.0</b><br>");

		msgSb.append("<a href=\"http://www.vendor.example\">http://www.vendor.example</a><br>");
		msgSb.append("<a href=\"mailto:contact@vendor.example\">contact@vendor.example</a></html>");

		JEditorPane aboutTxt = new JEditorPane();
		aboutTxt.setContentType("text/html");
		// Links in the dialog are routed through hyperlinkUpdate and go.
		aboutTxt.addHyperlinkListener(this);
		aboutTxt.setEditable(false);
		aboutTxt.setText(msgSb.toString());
		
		JOptionPane.showMessageDialog(this, aboutTxt, Resource.getString("About"), JOptionPane.INFORMATION_MESSAGE);
	}

	private void navigateLink(String link, String frame){
		// An empty target opens a new window.
		if(frame.length() == 0){
			frame = "_blank";
		}

		if(applet != null){
			try{
				// A link without a colon is resolved against the applet's page: one starting with
				// a slash keeps the base up to the first slash found from index 9 on, and any
				// other link replaces the base's last path segment.
				if(link.indexOf(":") < 0){
					String base = applet.getDocumentBase().toString();
					if(link.startsWith("/")){
						link = base.substring(0, base.indexOf("/", 9)) + link;
					}else{
						link = base.substring(0, base.lastIndexOf("/") + 1) + link;
					}
				}
				// javascript links are shown without a target frame; malformed URLs are dropped
				// silently.
				if(link.startsWith("javascript:")){
					applet.getAppletContext().showDocument(new URL(link));
				}else{
					applet.getAppletContext().showDocument(new URL(link), frame);
				}
			}catch(MalformedURLException mfe){}
			catch(Throwable e){
				showError(e);
			}

		}else if(!link.startsWith("javascript:")){
			try{
				URI uri = new URI(link);
				Class deskCls = Class.forName("java.awt.Desktop");
				Object desktop = deskCls.getDeclaredMethod("getDesktop").invoke(null);
				deskCls = desktop.getClass();
				deskCls.getMethod("browse", new Class[]{URI.class})
					.invoke(desktop, new Object[]{uri});
			}catch(Throwable e){
				try{
					Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", link});
				}catch(Exception e2){
					showError(e);
				}
			}
		}
	}

	/**
	 * Dispatches a command string: javascript: or js: prefixes run script wrapped in try/catch,
	 * act: words call actions, and anything else is up to four lines of URL, target, method and
	 * charset.
	 */
	public void go(String request){
		if(request.length() == 0){
			return;
		}
		
		String frame = "";
		if(request.indexOf("javascript:") == 0){
			// 11 is the length of the javascript: prefix, as 3 is of js: below.
			navigateLink("javascript:try{" + request.substring(11) + "}catch(err){}", frame);
			return;
		}
		
		if(request.indexOf("js:") == 0){
			navigateLink("javascript:try{" + request.substring(3) + "}catch(err){}", frame);
			return;
		}
		
		int method = 0;
		String charset = "UTF-8";
		String[] items = request.split("\n");
			
		if(items[0].equals("act:print")){
			print();
		}else if(items[0].equals("act:open")){
			open();
		}else if(items[0].equals("act:save")){
			save();
		}else if(items[0].equals("act:reset")){
			clearItemsValue();
		}else{
			if(items.length > 1){
				frame = items[1];
			}
			
			if(items.length > 2){
				// get maps to 1, post to 2 and any other third line to 3, which passes that line
				// itself to encodeParam; without a third line the URL is simply navigated.
				method = items[2].equals("get") ? 1 : (items[2].equals("post") ? 2 : 3); 
			}
			
			if(items.length > 3){
				charset = items[3];
			}
			
			if(method == 0){
				navigateLink(items[0], frame);
			}else{
				if(!doc.validateAll()){
					return;
				}
				
				StringBuffer urlSb = new StringBuffer(items[0]);
				// The check is on the whole request, so a question mark in a later line also
				// suppresses the separator.
				if(request.indexOf("?") < 0){
					urlSb.append("?");
				}

				// get and post both append the encoded form values to the URL; for example
				// submit.do, then _self, then get becomes submit.do? followed by the UTF-8 encoded
				// query, opened in _self.
				if(method == 3){
					urlSb.append(doc.encodeParam(items[2], charset));
				}else{
					urlSb.append(doc.encodeQuery(charset));
				}

				navigateLink(urlSb.toString(), frame);
			}
		}
	}
	
	public int print(Graphics g, int pageIndex, int width, int height){ 
		return print(g, pageIndex, 0, 0, width, height);
	}
	
	/**
	 * Draws a page clipped to the given box, scaling it to fit: a 600 by 800 page into a 300 by
	 * 400 box is scaled by 0.5 on both axes. A PrinterException reports NO_SUCH_PAGE.
	 */
	public int print(Graphics g, int pageIndex, int x, int y, int width, int height){
		try{
			Graphics g2 = g.create(x, y, width, height);
			
			if(width != doc.pageWidth || height != doc.pageHeight){
				((Graphics2D)g2).scale((double)width / doc.pageWidth, (double)height / doc.pageHeight);
			}
		
			return doc.print(g2, null, pageIndex);
		}catch(PrinterException pe){
			return Printable.NO_SUCH_PAGE;
		}
	}

	public Item getItem(String name){
		return doc.getItem(name);
	}
	
	/**
	 * Only replaces a field that already exists, first detaching the old field's component from
	 * its container.
	 */
	public void setItem(String name, Item item){
		Item oldItem = getItem(name);
		if(oldItem != null){
			Container parent = oldItem.getComp().getParent();
			if(parent != null){
				parent.remove(oldItem.getComp());
			}
			doc.replaceItem(name, item);
		}
	}
	
	public String getItemValue(String item){
		return doc.getValues(item);
	}
	
	public void setItemValue(String item, String text){
		doc.setItemValue(item, text);
	}
	
	public Map getItemValues(){
		return doc.getValueMap();
	}
	
	public void setItemValues(Map values){
		doc.setValues(values);
	}
	
	public void clearItemsValue(){
		doc.clearAllValues();
	}
	
	public boolean validateItems(){
		return doc.validateAll();
	}
	
	public void setItemsEnable(boolean enable){
		doc.setAllEnable(enable);
	}
	
	public void setItemEnable(String name, boolean enable){
		doc.setItemEnable(name, enable);
	}
	
	public String getXmlData() throws Exception{
		// Serialises the form data as UTF-8 xml.
		return doc.transcode("UTF-8");
	}
	
	public void setXmlData(String xml){
		doc.loadXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}
	
	public void readXmlData(String url){
		try{
			doc.loadXml(new URL(url).openStream());
		}catch(Exception e){
			showError(e);
		}
	}

	protected void showError(Throwable e){
		// Shows only the exception's message.
		JOptionPane.showMessageDialog(this, e.getMessage(), 
				UIManager.getString("OptionPane.messageDialogTitle"), JOptionPane.ERROR_MESSAGE);
	}

	public void windowOpened(WindowEvent we) {}

	/**
	 * Only the frame created by fullScreen registers this listener, so closing it returns the view
	 * to the applet.
	 */
	public void windowClosing(WindowEvent we) {
		fullScreen();
	}

	public void windowClosed(WindowEvent we) {}

	public void windowIconified(WindowEvent we) {}

	public void windowDeiconified(WindowEvent we) {}

	public void windowActivated(WindowEvent we) {}

	public void windowDeactivated(WindowEvent we) {}

	public void hyperlinkUpdate(HyperlinkEvent e) {
		// Reacts to clicks only, not to hover enter or exit events.
		if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED){
			go(e.getURL().toString());
		}
	}

	/**
	 * The state file is the document id inside the temp directory, with a separator added when the
	 * property lacks one.
	 */
	private File getStateFile(){
		String tmpDir = System.getProperty("java.io.tmpdir");

		if(!tmpDir.endsWith("/") && !tmpDir.endsWith("\\")){
			tmpDir += "/";
		}

		String config = tmpDir + doc.documentId;
		
		return new File(config);
	}
	
	/**
	 * Reads the same layout as readConfig, then loads form data from the state file name plus
	 * .xml; every error is ignored.
	 */
	public void readState(){
		try{
			File stateFile = getStateFile();
			if(stateFile.exists()){
				InputStream state = new FileInputStream(stateFile);
				readConfig(state);
				state.close();
			}
			
			if(doc.hasData){
				File dataFile = new File(stateFile.getPath() + ".xml");
				if(dataFile.exists()){
					doc.loadXml(new FileInputStream(dataFile));
				}
			}
		}catch(Throwable t){}
	}
	
	/**
	 * Must write in exactly the order readConfig reads; the slide view writes 0 for zoom to keep
	 * later fields aligned.
	 */
	public void writeState(){
		try{
			File stateFile = getStateFile();
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(stateFile));
			dos.writeInt(viewType);
			dos.writeBoolean(currentView().isToolbarVisible());
			dos.writeBoolean(currentView().isNavigationVisible());
			dos.writeBoolean(animate);
			dos.writeBoolean(keepAspect);

			if(viewType == TYPE_DOC){
				dos.writeInt(((PageViewPanel)currentView()).getZoomPercent());
			}else{
				dos.writeInt(0);
			}
			
			int[] pageRef = currentView().getPageRef();
			dos.writeInt(pageRef[0]);
			dos.writeInt(pageRef[1]);
			dos.writeInt(pageRef[2]);

			// Takes the live divider position when a split pane exists, otherwise the remembered
			// one.
			if(splitPane != null){
				dividerLocation = splitPane.getDividerLocation();
			}

			dos.writeInt(dividerLocation);
			dos.close();
			
			// Form data is kept in a sibling file named after the state file with .xml appended.
			if(doc.hasData){
				File dataFile = new File(stateFile.getPath() + ".xml");
				doc.export(new FileOutputStream(dataFile), "xml", 1, 1);
			}
		}catch(Throwable t){}
	}

}
