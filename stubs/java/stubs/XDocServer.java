// A stand-in for the document conversion server named by the applet's xdocServer parameter, so the
// project's open and save through that server can run here: it turns text into a .jpd document
// (_format=jpd) and a document's source back into txt or htm/html.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;

import com.hg.docviewer.Jpd;
import com.hg.docviewer.PrintableDocument;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class XDocServer implements HttpHandler {
	static final int LINES = 40;

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/xdoc", new XDocServer());
		server.start();
		System.out.println("XDocServer stand-in listening on http://127.0.0.1:" + args[0] + "/xdoc");
	}

	public void handle(HttpExchange ex) throws IOException {
		try{
			HashMap query = new HashMap();
			String raw = ex.getRequestURI().getRawQuery();
			String[] pairs = raw == null ? new String[0] : raw.split("&");
			for(int i=0; i<pairs.length; i++){
				int eq = pairs[i].indexOf("=");
				if(eq > 0){
					query.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
				}
			}
			byte[] body = readAll(ex.getRequestBody());
			String format = (String)query.get("_format");

			if(!"to".equals(query.get("_func"))){
				answer(ex, 400, "text/plain; charset=UTF-8", ("Unsupported function: " + query.get("_func")).getBytes("UTF-8"));
			}else if("jpd".equals(format)){
				String url = (String)query.get("_url");
				String title = "Document";
				if(url != null){
					InputStream in = new File(url).exists() ? new FileInputStream(url) : new URL(url).openStream();
					body = readAll(in);
					title = url.replace('\\', '/');
					title = title.substring(title.lastIndexOf("/") + 1);
				}
				ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
				ex.sendResponseHeaders(200, 0);
				new PrintableDocument(makeJpd(body, title)).export(ex.getResponseBody(), "jpd", 1, 1);
			}else if("txt".equals(format)){
				answer(ex, 200, "text/plain; charset=UTF-8", body);
			}else if("htm".equals(format) || "html".equals(format)){
				String text = new String(body, "UTF-8").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
				answer(ex, 200, "text/html; charset=UTF-8", ("<html><body><pre>" + text + "</pre></body></html>").getBytes("UTF-8"));
			}else{
				answer(ex, 400, "text/plain; charset=UTF-8", ("Unsupported format: " + format).getBytes("UTF-8"));
			}
		}catch(IOException e){
			throw e;
		}catch(Exception e){
			throw new IOException(e);
		}
	}

	static Jpd makeJpd(byte[] src, String title) throws IOException {
		String[] lines = new String(src, "UTF-8").split("\r?\n");
		int pageCount = Math.max(1, (lines.length + LINES - 1) / LINES);
		Jpd jpd = new Jpd();

		ByteArrayOutputStream info = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(info);
		out.writeInt(1);
		out.writeInt(pageCount);
		out.writeInt(793);
		out.writeInt(1122);
		out.writeUTF(title);
		out.writeUTF("");
		out.writeUTF("");
		out.writeUTF("XDocServer stand-in");
		out.writeLong(System.currentTimeMillis());
		out.writeInt(0);
		out.writeUTF(Integer.toHexString(Arrays.hashCode(src)));
		out.writeBoolean(false);
		out.writeInt(0);
		jpd.entries.put("info", info);

		ByteArrayOutputStream heading = new ByteArrayOutputStream();
		DataOutputStream hout = new DataOutputStream(heading);
		for(int p=0; p<pageCount; p++){
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			out = new DataOutputStream(page);
			out.writeInt(28);
			out.writeUTF("Serif");
			out.writeInt(0);
			out.writeFloat(14);
			out.writeInt(25);
			out.writeInt(0xFF000000);
			String pageTitle = null;
			for(int i=0; i<LINES && p * LINES + i < lines.length; i++){
				String line = lines[p * LINES + i];
				if(pageTitle == null && line.trim().length() > 0){
					pageTitle = line.trim();
				}
				out.writeInt(5);
				out.writeUTF(line);
				out.writeFloat(60);
				out.writeFloat(80 + i * 24);
			}
			jpd.entries.put(String.valueOf(p + 1), page);
			if(pageTitle == null){
				pageTitle = "Page " + (p + 1);
			}
			hout.writeInt(1);
			hout.writeUTF(pageTitle);
			hout.writeInt(p);
			hout.writeInt(0);
			hout.writeInt(0);
		}
		jpd.entries.put("heading", heading);

		ByteArrayOutputStream source = new ByteArrayOutputStream();
		source.write(src);
		jpd.entries.put("src", source);
		return jpd;
	}

	static byte[] readAll(InputStream in) throws IOException {
		byte[] b = in.readAllBytes();
		in.close();
		return b;
	}

	static void answer(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		OutputStream os = ex.getResponseBody();
		os.write(b);
		os.close();
	}
}
