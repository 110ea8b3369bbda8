// A stand-in for a printer, so the project's printing can run here: each printed page is written
// as page-<n>.png (A4 at 72 dpi) into the folder named by the system property stub.printer.dir
// (default: java.io.tmpdir).
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.File;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.CopiesSupported;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

public class FilePrintService implements PrintService {
	static final DocFlavor FLAVOR = DocFlavor.SERVICE_FORMATTED.PRINTABLE;

	public String getName(){
		return "File printer (stand-in)";
	}

	public DocPrintJob createPrintJob(){
		return new FilePrintJob();
	}

	public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener){
	}

	public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener){
	}

	public PrintServiceAttributeSet getAttributes(){
		return new HashPrintServiceAttributeSet();
	}

	public PrintServiceAttribute getAttribute(Class category){
		return null;
	}

	public DocFlavor[] getSupportedDocFlavors(){
		return new DocFlavor[]{FLAVOR};
	}

	public boolean isDocFlavorSupported(DocFlavor flavor){
		return FLAVOR.equals(flavor);
	}

	public Class[] getSupportedAttributeCategories(){
		return new Class[]{Copies.class, Media.class, OrientationRequested.class, JobName.class};
	}

	public boolean isAttributeCategorySupported(Class category){
		return category == Copies.class || category == Media.class
				|| category == OrientationRequested.class || category == JobName.class;
	}

	public Object getDefaultAttributeValue(Class category){
		if(category == Copies.class){
			return new Copies(1);
		}else if(category == Media.class){
			return MediaSizeName.ISO_A4;
		}else if(category == OrientationRequested.class){
			return OrientationRequested.PORTRAIT;
		}else if(category == JobName.class){
			return new JobName("Document", null);
		}
		return null;
	}

	public Object getSupportedAttributeValues(Class category, DocFlavor flavor, AttributeSet attributes){
		if(category == Copies.class){
			return new CopiesSupported(1, 99);
		}else if(category == Media.class){
			return new Media[]{MediaSizeName.ISO_A4};
		}else if(category == OrientationRequested.class){
			return new OrientationRequested[]{OrientationRequested.PORTRAIT, OrientationRequested.LANDSCAPE};
		}else if(category == JobName.class){
			return getDefaultAttributeValue(category);
		}
		return null;
	}

	public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes){
		if(attrval instanceof Copies){
			return ((Copies)attrval).getValue() <= 99;
		}
		return attrval == MediaSizeName.ISO_A4 || attrval == OrientationRequested.PORTRAIT
				|| attrval == OrientationRequested.LANDSCAPE || attrval instanceof JobName;
	}

	public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes){
		return null;
	}

	public ServiceUIFactory getServiceUIFactory(){
		return null;
	}

	class FilePrintJob implements DocPrintJob {
		public PrintService getPrintService(){
			return FilePrintService.this;
		}

		public PrintJobAttributeSet getAttributes(){
			return new HashPrintJobAttributeSet();
		}

		/**
		 * Listeners are never stored or notified, so callers get none of the job events that a
		 * real DocPrintJob reports, such as completion or failure.
		 */
		public void addPrintJobListener(PrintJobListener listener){
		}

		public void removePrintJobListener(PrintJobListener listener){
		}

		public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes){
		}

		public void removePrintJobAttributeListener(PrintJobAttributeListener listener){
		}

		public void print(Doc doc, PrintRequestAttributeSet attrs) throws PrintException {
			try{
				Printable printable = (Printable)doc.getPrintData();
				Paper paper = new Paper();
				// Every page is fixed at A4, 595 by 842 points, with no margins; the Copies and
				// Media attributes in the request are ignored, so each page is written once at
				// this size whatever was asked.
				paper.setSize(595, 842);
				paper.setImageableArea(0, 0, 595, 842);
				PageFormat pf = new PageFormat();
				pf.setPaper(paper);
				if(attrs != null && attrs.get(OrientationRequested.class) == OrientationRequested.LANDSCAPE){
					pf.setOrientation(PageFormat.LANDSCAPE);
				}
				File dir = new File(System.getProperty("stub.printer.dir", System.getProperty("java.io.tmpdir")));
				dir.mkdirs();
				// Pages are requested from index 0 upward until the Printable answers
				// NO_SUCH_PAGE, as a real print job does; here each page becomes page-(index +
				// 1).png instead of printed output.
				for(int i=0; ; i++){
					BufferedImage image = new BufferedImage((int)pf.getWidth(), (int)pf.getHeight(), BufferedImage.TYPE_INT_RGB);
					Graphics2D g = image.createGraphics();
					g.setColor(Color.WHITE);
					g.fillRect(0, 0, image.getWidth(), image.getHeight());
					g.setColor(Color.BLACK);
					int result = printable.print(g, pf, i);
					g.dispose();
					if(result == Printable.NO_SUCH_PAGE){
						break;
					}
					File file = new File(dir, "page-" + (i + 1) + ".png");
					ImageIO.write(image, "png", file);
					System.out.println("File printer (stand-in) wrote " + file.getPath());
				}
			}catch(Exception e){
				throw new PrintException(e);
			}
		}
	}
}
