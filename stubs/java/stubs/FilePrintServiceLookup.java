// A stand-in for the operating system's printer list, so the project's printing can run here:
// it offers the one FilePrintService, which writes each printed page as a PNG file.
package stubs;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;

public class FilePrintServiceLookup extends PrintServiceLookup {
	static final PrintService SERVICE = new FilePrintService();

	public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes){
		if(flavor == null || SERVICE.isDocFlavorSupported(flavor)){
			return new PrintService[]{SERVICE};
		}
		return new PrintService[0];
	}

	public PrintService[] getPrintServices(){
		return new PrintService[]{SERVICE};
	}

	public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes){
		return new MultiDocPrintService[0];
	}

	public PrintService getDefaultPrintService(){
		return SERVICE;
	}
}
