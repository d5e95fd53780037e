// Stand-in for the three outside servers the programs reach over HTTP:
//  - the book site www.literature.org (BookChatter): author index pages and chapter pages,
//    made from the plain text chapters in <dataDir>/authors/<author>/<book>/chapter-NN.txt;
//  - the Essen kern song server kern.ccarh.org (Essenizer): song lists and songs as kern, Guido
//    (GMN) text and a standard MIDI file, all made from <dataDir>/essen/europa/<collection>/<song>.krn;
//  - the score image server clef.cs.ubc.ca (Essenizer): a plain renderer that draws a staff with
//    a note head per note of the GMN text it is sent.
// It is reached as an HTTP proxy, so the host names in the code stay:
//   java stubs/StubServer.java 8089 [stubs/data]
//   java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8089 -cp target/classes ChattyBooks
// Anything else gets a 404.

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubServer {

	static File dataDir;
	// a kern note or rest: duration, dots, pitch letters (or r), accidentals
	static final Pattern KERN_NOTE = Pattern.compile("(\\d+)(\\.*)([a-gA-G]+|r)([#n-]*)");
	// a GMN note: letter, accidentals, octave
	static final Pattern GMN_NOTE = Pattern.compile("^([a-g])[#&]*(-?\\d+)/");

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		dataDir = new File(args.length > 1 ? args[1] : "stubs/data");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", StubServer::handle);
		server.start();
		System.out.println("StubServer: proxy on 127.0.0.1:"+port+", data in "+dataDir);
	}

	static void handle(HttpExchange ex) throws IOException {
		// A proxy request line carries the absolute URI; fall back on the Host header.
		URI uri = ex.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceFirst(":.*", "");
		String path = uri.getPath();
		Map<String,String> query = new HashMap<>();
		if (uri.getRawQuery() != null)
			for (String pair : uri.getRawQuery().split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq+1), StandardCharsets.UTF_8));
			}
		byte[] body = null;
		String type = "text/plain";
		try {
			if (host.equals("www.literature.org")) {
				body = bookPage(path);
				type = "text/html";
			} else if (host.equals("kern.ccarh.org") && path.equals("/cgi-bin/ksdata")) {
				body = kernData(query);
				if ("midi".equals(query.get("f")))
					type = "audio/midi";
			} else if (host.equals("clef.cs.ubc.ca") && path.endsWith("/gifserv.pl") && query.containsKey("gmndata")) {
				body = scoreImage(query.get("gmndata"));
				type = "image/png";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String request = uri.toString();
		System.out.println((body == null ? "404 " : "200 ")+(request.length() > 120 ? request.substring(0, 120)+"..." : request));
		if (body == null) {
			body = "Not found\n".getBytes();
			ex.getResponseHeaders().set("Content-Type", "text/plain");
			ex.sendResponseHeaders(404, body.length);
		} else {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
		}
		ex.getResponseBody().write(body);
		ex.close();
	}

	// book site ==========================================================================

	static byte[] bookPage(String path) throws IOException {
		String[] parts = path.split("/");   // "", "authors", author[, book, chapter-NN.html]
		if (parts.length < 3 || !parts[1].equals("authors"))
			return null;
		File authorDir = new File(dataDir, "authors/"+parts[2]);
		StringBuilder page = new StringBuilder("<html><head><title>");
		if (parts.length == 3 && authorDir.isDirectory()) {
			page.append(parts[2]).append("</title></head><body>\n<ul>\n");
			String[] books = authorDir.list();
			Arrays.sort(books);
			for (String book : books)
				page.append("<li><a href=\"/authors/"+parts[2]+"/"+book+"/\">"+title(book)+"</a></li>\n");
			page.append("</ul>\n</body></html>\n");
		} else if (parts.length == 5 && parts[4].matches("chapter-\\d\\d\\.html")) {
			File chapter = new File(authorDir, parts[3]+"/"+parts[4].replace(".html", ".txt"));
			if (!chapter.isFile())
				return null;
			page.append(title(parts[3])).append("</title></head><body>\n<div class=\"chapter\">\n");
			page.append("<h1><a href=\"index.html\">"+title(parts[3])+"</a></h1>\n");
			page.append("<h2>Chapter "+Integer.parseInt(parts[4].substring(8, 10))+"</h2>\n");
			for (String line : Files.readAllLines(chapter.toPath()))
				page.append(line.isEmpty() ? "<p>" : line+"<BR>").append("\n");
			page.append("</div>\n</body></html>\n");
		} else
			return null;
		return page.toString().getBytes(StandardCharsets.UTF_8);
	}

	// "the-glass-teapot" -> "The Glass Teapot"
	static String title(String slug) {
		StringBuilder t = new StringBuilder();
		for (String w : slug.split("-"))
			t.append(t.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
		return t.toString();
	}

	// kern server ========================================================================

	static byte[] kernData(Map<String,String> query) throws Exception {
		String collection = query.get("l");
		if (collection == null)
			return null;
		File dir = new File(dataDir, collection);
		String song = query.get("file");
		if (song == null) {
			// the song list: one file name a line
			String[] names = dir.list((d, n) -> n.endsWith(".krn"));
			if (names == null)
				return null;
			Arrays.sort(names);
			return (String.join("\n", names)+"\n").getBytes();
		}
		File file = new File(dir, song);
		if (!file.isFile())
			return null;
		List<String> kern = Files.readAllLines(file.toPath());
		String format = query.getOrDefault("f", "kern");
		if (format.equals("kern"))
			return Files.readAllBytes(file.toPath());
		if (format.equals("gmn"))
			return toGuido(kern).getBytes();
		if (format.equals("midi"))
			return toMidi(kern);
		return null;
	}

	// Quarter notes of a kern duration: "4" is 1, "8." is .75, "0" a breve.
	static double quarters(Matcher m) {
		int d = Integer.parseInt(m.group(1));
		double q = d == 0 ? 8 : 4.0/d, dot = q;
		for (int i = 0; i < m.group(2).length(); i++)
			q += (dot /= 2);
		return q;
	}

	// MIDI key of a kern pitch: "c" is middle C (60), "cc" 72, "C" 48, "CC" 36.
	static int midiKey(Matcher m) {
		String p = m.group(3);
		int key = new int[] {9, 11, 0, 2, 4, 5, 7}[Character.toLowerCase(p.charAt(0))-'a'];
		key += Character.isLowerCase(p.charAt(0)) ? 48+12*p.length() : 60-12*p.length();
		for (char c : m.group(4).toCharArray())
			key += c == '#' ? 1 : c == '-' ? -1 : 0;
		return key;
	}

	static byte[] toMidi(List<String> kern) throws Exception {
		Sequence seq = new Sequence(Sequence.PPQ, 480);
		Track track = seq.createTrack();
		track.add(new MidiEvent(new MetaMessage(0x51, new byte[] {0x07, (byte)0xA1, 0x20}, 3), 0)); // 120 bpm
		long tick = 0;
		boolean tied = false;
		for (String s : kern) {
			Matcher m = KERN_NOTE.matcher(s);
			if (s.startsWith("!") || s.startsWith("*") || s.startsWith("=") || !m.find())
				continue;
			int key = m.group(3).equals("r") ? -1 : midiKey(m);
			// a tie ("[" ... "_" ... "]") sounds as one note
			if (key >= 0 && !tied)
				track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, key, 90), tick));
			tick += Math.round(quarters(m)*480);
			tied = s.contains("[") || s.contains("_");
			if (key >= 0 && !tied)
				track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, key, 0), tick));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MidiSystem.write(seq, 0, out);
		return out.toByteArray();
	}

	static String toGuido(List<String> kern) {
		StringBuilder gmn = new StringBuilder("[");
		for (String s : kern) {
			Matcher m = KERN_NOTE.matcher(s);
			if (s.startsWith("!!!OTL:"))
				gmn.append(" \\title<\""+s.substring(7).trim()+"\">");
			else if (s.startsWith("*M") && !s.startsWith("*MM"))
				gmn.append(" \\meter<\""+s.substring(2)+"\">");
			else if (s.startsWith("*k["))
				gmn.append(" \\key<"+(s.chars().filter(c -> c == '#').count()-s.chars().filter(c -> c == '-').count())+">");
			else if (s.startsWith("="))
				gmn.append(s.startsWith("==") ? " \\endBar" : " \\bar");
			else if (!s.startsWith("!") && !s.startsWith("*") && m.find()) {
				String p = m.group(3);
				String note;
				if (p.equals("r"))
					note = "_";
				else {
					int octave = Character.isLowerCase(p.charAt(0)) ? p.length() : 1-p.length();
					note = Character.toLowerCase(p.charAt(0))+m.group(4).replace('-', '&').replace("n", "")+octave;
				}
				int d = Integer.parseInt(m.group(1));
				gmn.append(" "+note+(d == 0 ? "*2/1" : "/"+d)+m.group(2));
			}
		}
		return gmn.append(" ]\n").toString();
	}

	// score image server ===================================================================

	// White image with a five-line staff, a note head per GMN note and a line per bar.
	static byte[] scoreImage(String gmn) throws IOException {
		String[] tokens = gmn.replace("[", " ").replace("]", " ").trim().split("\\s+");
		int step = 16, top = 80, gap = 10;   // staff lines at y = 80..120, e1 on the lowest
		BufferedImage image = new BufferedImage(80+step*tokens.length, 200, BufferedImage.TYPE_BYTE_GRAY);
		Graphics g = image.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.black);
		for (int i = 0; i < 5; i++)
			g.drawLine(10, top+i*gap, image.getWidth()-10, top+i*gap);
		int x = 40;
		for (String t : tokens) {
			Matcher m = GMN_NOTE.matcher(t);
			if (m.find()) {
				// diatonic steps above e1, half a gap each
				int steps = "cdefgab".indexOf(m.group(1))+7*Integer.parseInt(m.group(2))-9;
				g.fillOval(x, top+4*gap-steps*gap/2-gap/2, gap+2, gap);
				x += step;
			} else if (t.startsWith("_/"))
				x += step;
			else if (t.startsWith("\\bar") || t.equals("\\endBar")) {
				g.drawLine(x, top, x, top+4*gap);
				x += step/2;
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
