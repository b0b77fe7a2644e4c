/*
 * Static helpers for an installer: they fill a combo box with local network addresses, read a
 * plan's artifact list (including artifacts that are commented out), switch one artifact between
 * element and comment form in a plan file, read a jar manifest from a zip stream, and run shell
 * commands. Plan parsing goes through newDocumentBuilderFactory, and a commented-out artifact is
 * recovered by parsing the comment text as its own XML document. exec reads stdout on a helper
 * thread and stderr on the calling thread, then wraps the exit code and both line lists in
 * ExecResult, which the findStringInRes methods search case-insensitively.
 */
package com.alterel.tm.kdh.installer;

import com.alterel.tm.kdh.installer.components.Artifact;

import java.awt.Font;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@SuppressWarnings("deprecation")
public class Utils {
	
	/**
	 * Index 0 becomes the localized "all interfaces" caption. After it come the host addresses of
	 * every interface, IPv4 and IPv6 alike, in enumeration order, so an interface with several
	 * addresses adds several items.
	 */
	public static void populateNetInterfacesCombo(JComboBox<String> combo) throws SocketException {
		combo.addItem(MainFrame.resources.getString("caption.all_network_interfaces"));
		Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
		while (nets.hasMoreElements()) {
			NetworkInterface netInterface = nets.nextElement();
			Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
			while (addresses.hasMoreElements()) {
				InetAddress address = addresses.nextElement();
				combo.addItem(address.getHostAddress());
			}
		}
	}
	
	// parser factory that does not resolve external entities or DTDs
	private static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// XInclude processing is switched off here along with the entity and DTD features above,
		// so parsing never pulls in other documents.
		factory.setXIncludeAware(false);
		return factory;
	}
	
	/**
	 * The whole stream is buffered in memory and then parsed. Only direct children of the root are
	 * examined. An "artifact" element yields an Artifact. A comment is parsed as XML, and its
	 * root's name and version are used whatever that root's tag is. A comment that is not
	 * well-formed XML is skipped.
	 */
	public static List<Artifact> loadPlanArtifacts(InputStream planIS) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		copy(planIS, buf);
		List<Artifact> res = new ArrayList<Artifact>();
		try {
			Document doc = newDocumentBuilderFactory().newDocumentBuilder().parse(new ByteArrayInputStream(buf.toByteArray()));
			NodeList nodes = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < nodes.getLength(); ++i) {
				Node node = nodes.item(i);
				if (node instanceof Element) {
					if (((Element) node).getTagName().equals("artifact")) {
						// A missing version attribute reads as "", which makes parseVersion throw
						// IllegalArgumentException. That exception is unchecked and propagates out
						// of this method.
						res.add(new Artifact(((Element) node).getAttribute("name"), parseVersion(((Element) node).getAttribute("version"))));
					}
				} else if (node instanceof Comment) {
					try {
						Document comment = newDocumentBuilderFactory().newDocumentBuilder().parse(new InputSource(new StringReader(((Comment) node).getData())));
						res.add(new Artifact(comment.getDocumentElement().getAttribute("name"), parseVersion(comment.getDocumentElement().getAttribute("version"))));
					} catch (SAXException | ParserConfigurationException e) {
						
					}
				}
			}
			return res;
		} catch (SAXException | ParserConfigurationException e) {
			// Malformed plan XML and parser setup errors both reach callers as IOException, the
			// same type as a read failure.
			throw new IOException("Error loading plan", e);
		}
	}
	
	/**
	 * find() takes the first bracket or parenthesis followed by three dot-separated numbers. For
	 * example, "[1.2.3,2.0.0)" gives 1, 2, 3, the lower bound. A bare "1.2.3" has no leading
	 * bracket and throws. A digit run beyond int range makes parseInt throw NumberFormatException.
	 */
	private static Artifact.Version parseVersion(String version) {
		Matcher m = Pattern.compile("(\\[|\\()(\\d+)\\.(\\d+)\\.(\\d+)").matcher(version);
		if (!m.find()) throw new IllegalArgumentException("Incorrect artifact version: " + version);
		return new Artifact.Version(Integer.parseInt(m.group(2)),
				Integer.parseInt(m.group(3)),
				Integer.parseInt(m.group(4)));
	}
	
	public static Date parseReleaseDate(String date) {
		try {
			// A new formatter is built on each call, so no formatter state is shared between
			// threads. The formatter is lenient by default, so month 13 rolls into the following
			// year instead of failing. parse(String) also accepts a valid prefix and ignores any
			// text after it.
			return new SimpleDateFormat("yyyy-MM-dd").parse(date);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Incorrect release date: " + date);
		}
	}
	
	/**
	 * Copying stops at the first read that returns 0 or -1. Neither stream is closed here; the
	 * caller owns both.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n; 
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}
	
	/**
	 * Returns true only when fout exists and both files decode to the same UTF-8 text. If fin is
	 * missing, the IOException is printed and the result is false. Both files are read fully into
	 * memory.
	 */
	public static boolean compare(File fin, File fout) {
		boolean isCompare = false;
		if (fout.exists()){
			try(FileInputStream in = new FileInputStream(fin); 
					FileInputStream out = new FileInputStream(fout)){
				
		        ByteArrayOutputStream result = new ByteArrayOutputStream();
		 		byte[] buffer = new byte[8 * 1024];
		 		int length;
		 		while ((length = in.read(buffer)) != -1) {
		 		    result.write(buffer, 0, length);
		 		}
		 		ByteArrayOutputStream outResult = new ByteArrayOutputStream();
		 		byte[] outBuffer = new byte[8 * 1024];
		 		int outLength;
		 		while ((outLength = out.read(outBuffer)) != -1) {
		 		    outResult.write(outBuffer, 0, outLength);
		 		}
		 		isCompare = result.toString("UTF-8").equals(outResult.toString("UTF-8"));
			}catch (IOException e){
				e.printStackTrace();
			}
		}
		return isCompare;
		
	}
	
	@Deprecated
	public static void commentArtifact(File planFile, String artifactId, boolean commentOut) throws IOException {
		boolean modified = false;
		try {
			Document doc = newDocumentBuilderFactory().newDocumentBuilder().parse(planFile);
			NodeList nodes = doc.getDocumentElement().getChildNodes();
			outer:for (int i = 0; i < nodes.getLength(); ++i) {
				Node node = nodes.item(i);
				if (node instanceof Element) {
					Element e = (Element) node;
					if (e.getTagName().equals("artifact") && e.getAttribute("name").equals(artifactId)) {
						if (commentOut) {
							e.getParentNode().replaceChild(doc.createComment(xmlNodeToString(e)), e);
							modified = true;
							// Leaving the loop right after replaceChild avoids walking the live
							// NodeList after it has shifted.
							break outer;
						}
					}
				} else if (node instanceof Comment) {
					try {
						// A comment whose text is not well-formed XML raises
						// IllegalArgumentException and stays as it is.
						Element e = stringToXmlNode(((Comment) node).getData());
						if (e.getTagName().equals("artifact") && e.getAttribute("name").equals(artifactId)) {
							if (!commentOut) {
								// e belongs to the throwaway document made by stringToXmlNode. It
								// must be imported into this document before replaceChild will
								// accept it.
								node.getParentNode().replaceChild(node.getOwnerDocument().importNode(e, true), node);
								modified = true;
								break outer;
							}
						}
					} catch (IllegalArgumentException e) {
						
					}
				}
			}
			
			if (modified) {
				// The whole document is rewritten over planFile with the transformer's default
				// output settings.
				Transformer t = TransformerFactory.newInstance().newTransformer();
				t.transform(new DOMSource(doc), new StreamResult(planFile));
			}
			
		} catch (SAXException | ParserConfigurationException | TransformerException e) {
			throw new IOException("XML parse error", e);
		}
	}

	/**
	 * The node is copied into an empty document so that only its subtree is serialized. The XML
	 * declaration is omitted so the text can sit inside a comment. Any failure returns "" instead
	 * of throwing.
	 */
	public static String xmlNodeToString(Node node) {
		try {
			Document newDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			newDoc.appendChild(newDoc.importNode(node, true));
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer t = tf.newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty(OutputKeys.STANDALONE, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(newDoc), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * The text is parsed as a standalone document and its root element is returned. Every parse
	 * failure becomes IllegalArgumentException carrying the text.
	 */
	public static Element stringToXmlNode(String text) throws IllegalArgumentException {
		try {
			Document doc = newDocumentBuilderFactory().newDocumentBuilder().parse(new InputSource(new StringReader(text)));
			return doc.getDocumentElement();
		} catch (SAXException | IOException | ParserConfigurationException e) {
			throw new IllegalArgumentException("Not a XML: " + text);
		}
	}
	
	/**
	 * Entries are scanned in order, and the first one named META-INF/MANIFEST.MF, with or without
	 * a leading slash, is parsed from an in-memory copy. The try-with-resources closes the zip
	 * stream, and with it the caller's stream, on every path. Returns null when no such entry
	 * exists.
	 */
	public static Manifest readArtifactManifest(InputStream in) throws IOException {
		try (ZipInputStream zipIn = new ZipInputStream(in)) {
			ZipEntry entry;
			Manifest manifest = null;
			while ((entry = zipIn.getNextEntry()) != null) {
				if (entry.getName().equals("META-INF/MANIFEST.MF") || (entry.getName().equals("/META-INF/MANIFEST.MF"))) {
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					copy(zipIn, buf);
					zipIn.closeEntry();
					return new Manifest(new ByteArrayInputStream(buf.toByteArray()));
				}
			}
		}
		return null;
	}
	
	@SuppressWarnings("unused")
	public static boolean findStringInResStdOut(ExecResult res, String findStr){
		boolean resM = false; 
		for (String s : res.getStdout()) {
			s = s.toUpperCase();
			if (s.contains(findStr.toUpperCase())){;
				resM = true;
				break;
			}
		}
		return resM;
	}

	@SuppressWarnings("unused")
	public static boolean findStringInRes(ExecResult res, String findStr){
		boolean resM = false; 
		for (String s : res.getStdout()) {
			s = s.toUpperCase();
			if (s.contains(findStr.toUpperCase())){;
				resM = true;
				break;
			}
		}
		if (resM) return true;
		for (String s : res.getStderr()) {
			s = s.toUpperCase();
			if (s.contains(findStr.toUpperCase())){;
				resM = true;
				break;
			}
		}
		return resM;
	}
	
	/**
	 * A null dir leaves the working directory to Runtime.exec.
	 */
	public static ExecResult exec(String cmd, OsType osType) {
		return exec(cmd, null, osType);
	}
	@SuppressWarnings("unused")
	public static ExecResult exec(String cmd, File dir, OsType osType) {
		try {
			ExecResult res;
			ArrayList<String> stdout = new ArrayList<String>();
			ArrayList<String> stderr = new ArrayList<String>();
			System.out.println("Executing command: " + cmd);
			Process process;
			if (OsType.linux == osType) {
				// bash -c passes the whole string to the shell, so pipes and quoting work. The
				// other branch gives cmd to Runtime.exec, which splits it on whitespace without a
				// shell.
				process = Runtime.getRuntime().exec(new String[] {"bash", "-c", cmd});
				// stdout is read on its own thread while stderr is read here, so a child that
				// fills either pipe cannot block.
				Thread outReader = new Thread(() -> {
					try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
						String line; 
						while ((line = reader.readLine()) != null) { stdout.add(line); }
					} catch (IOException e) { e.printStackTrace(); }
				});
				outReader.start();
				
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
					String line; 
					while ((line = reader.readLine()) != null) { stderr.add(line); }
				}
				// Joining before the ExecResult is built makes sure stdout is complete, and the
				// helper thread's writes are visible to this thread.
				outReader.join();
			} else {
				// An empty envp array starts the child with no environment variables, unlike null,
				// which would inherit them.
				process = Runtime.getRuntime().exec(cmd, new String[0], dir);
				// в виндовых утилитах используется cp866:
				Thread outReader = new Thread(() -> {
					try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.forName("cp866")))) {
						String line; 
						while ((line = reader.readLine()) != null) { stdout.add(line); }
					} catch (IOException e) { e.printStackTrace(); }
				});
				outReader.start();
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream(), Charset.forName("cp866")))) {
					String line; 
					while ((line = reader.readLine()) != null) { stderr.add(line); }
				}
				outReader.join();
			}
			// Both streams have reached end of file by this point. waitFor is still needed before
			// exitValue, which throws while the process is alive.
			process.waitFor();
			res = new ExecResult(process.exitValue(), stdout, stderr);
			System.out.println(res);
			return res;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The lists passed in are stored as they are, so later changes to them show through the
	 * getters.
	 */
	public static class ExecResult {
		
		/**
		 * The child process's exit code.
		 */
		private int errorLevel;
		private List<String> stdout;
		private List<String> stderr;
		
		public ExecResult(int errorLevel, List<String> stdout, List<String> stderr) {
			this.errorLevel = errorLevel;
			this.stdout = stdout;
			this.stderr = stderr;
		}
		
		public int getErrorLevel() {
			return errorLevel;
		}
		
		public List<String> getStdout() {
			return stdout;
		}
		
		public List<String> getStderr() {
			return stderr;
		}
		
		@Override
		public String toString() {
			// For exit code 0 and one stdout line "ok", this gives "Execution result:
			// 0\nSTDOOUT:\nok\n". An empty stream's section is left out entirely.
			StringBuilder res = new StringBuilder();
			res.append("Execution result: ");
			res.append(errorLevel);
			res.append('\n');
			if (!stdout.isEmpty()) {
				res.append("STDOOUT:\n");
				for (String s: stdout) {
					res.append(s);
					res.append('\n');
				}
			}
			if (!stderr.isEmpty()) {
				res.append("STDERR:\n");
				for (String s: stderr) {
					res.append(s);
					res.append('\n');
				}
			}
			return res.toString();
		}
	}

	public static void increaseTextAreaFont(JTextArea area) {
		Font font = area.getFont();
		// Integer arithmetic truncates the result: size 12 becomes 18 and size 13 becomes 19. Font
		// name and style are kept.
		area.setFont(new Font(font.getName(), font.getStyle(), font.getSize()*3/2));
	}
}
