import java.awt.*;
import java.io.*;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import javax.swing.*;

/**
	The list type of the programs: an ordered, growable list of any objects, nested Vecs included.<br>
	Text in brackets parses into nested Vecs ("[a [b 2] ~c~d~]"), and toString() prints what the
	parser reads back. A Vec of entries [key value ...] serves as an association list.<br>
	A negative index counts from the end, and reads out of range give null.
**/

public class Vec {

		ArrayList<Object> elements = new ArrayList<Object>();

		static boolean tracing = true;
		static int traceDepth = 0;

	public Vec () {}

	/** Parses text: one bracket group alone stands for its own contents. */
	public Vec (String text) {
		parse(text);
	}

	/** A one-element list, whatever the object is. */
	public Vec (Object o) {
		add(o);
	}

	/** n nulls. */
	public Vec (int n) {
		this(null,n);
	}

	/** n times the same object. */
	public Vec (Object o, int n) {
		for (int i=0; i < n; i++)
			add(o);
	}

	public Vec (Object a, Object b) {
		add(a);
		add(b);
	}

	public Vec (Object a, Object b, Object c) {
		this(a,b);
		add(c);
	}

	public Vec (Object a, Object b, Object c, Object d) {
		this(a,b,c);
		add(d);
	}

	/** Splits s at each sep; the pieces convert like parsed tokens. mode is 1 at every call. */
	public Vec (String s, String sep, int mode) {
		if (s == null)
			return;
		for (int a = 0, b; a <= s.length(); a = b + sep.length()) {
			b = s.indexOf(sep,a);
			if (b < 0)
				b = s.length();
			if (b > a)
				add(token(s.substring(a,b)));
		}
	}

	/** Reads a file: parsed if parse is true, else one String per line. */
	public Vec (File f, boolean parse) {
		this(open(f),parse);
	}

	public Vec (InputStream in, boolean parse) {
		this(in == null ? null : new BufferedReader(new InputStreamReader(in,StandardCharsets.UTF_8)),parse);
	}

	public Vec (BufferedReader r, boolean parse) {
		if (r == null)
			return;
		StringBuilder text = new StringBuilder();
		try {
			for (String line; (line = r.readLine()) != null; )
				if (parse)
					text.append(line).append('\n');
				else add(line);
			r.close();
		} catch (IOException e) {e.printStackTrace();}
		if (parse)
			parse(text.toString());
	}

	static InputStream open (File f) {
		try {
			return new FileInputStream(f);
		} catch (Exception e) {
			System.out.println(e);
			return null;
		}
	}

	// ---------------------------------------------------------------- parsing and printing

	static boolean isSpace (char c) {
		return " \t\n\r\f\u000B".indexOf(c) >= 0;
	}

	void parse (String text) {
		if (text == null)
			return;
		ArrayList<Vec> open = new ArrayList<Vec>();
		Vec current = this;
		StringBuilder token = new StringBuilder();
		for (int i=0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : ' ';
			if (c != '[' && c != ']' && !isSpace(c)) {
				token.append(c);
				continue;
			}
			if (token.length() > 0) {
				current.add(token(token.toString()));
				token.setLength(0);
			}
			if (c == '[') {
				open.add(current);
				Vec group = new Vec();
				current.add(group);
				current = group;
			} else if (c == ']' && open.size() > 0)  // a stray ] is ignored, open groups close at the end
				current = open.remove(open.size()-1);
		}
		if (length() == 1 && at(0) instanceof Vec)
			elements = ((Vec)at(0)).elements;
	}

	/** A token with ~ is a String with ~ as spaces; else a number if it looks like one; else an interned String. */
	static Object token (String t) {
		if (t.indexOf('~') >= 0) {
			int a = t.startsWith("~") ? 1 : 0;
			int b = t.length() > a && t.endsWith("~") ? t.length()-1 : t.length();
			return t.substring(a,b).replace('~',' ').intern();
		}
		char c = t.charAt(0);
		if (!Character.isDigit(c) && c != '-' && c != '+' && c != '.')
			return t.intern();
		try {
			if (t.matches("[-+]?\\d+")) {
				long n = Long.parseLong(t);
				return n == (int)n ? (Object)Integer.valueOf((int)n) : (Object)Long.valueOf(n);
			}
			if (t.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?"))
				return Double.valueOf(t);
		} catch (NumberFormatException e) {}
		return t.intern();
	}

	/** How an element prints inside toString(): a String with spaces, or empty, is tilde-quoted. */
	static String dataForm (Object o) {
		if (o instanceof String) {
			String s = (String)o;
			boolean spaced = s.length() == 0;
			for (int i=0; i < s.length(); i++)
				spaced |= isSpace(s.charAt(i));
			return spaced ? "~" + s.replaceAll("[ \t\n\r\f\u000B]+","~") + "~" : s;
		}
		return String.valueOf(o);
	}

	/** The elements joined by sep, each in its data form or plain (Strings as they are). */
	String joined (String sep, boolean data) {
		StringBuilder b = new StringBuilder();
		for (int i=0; i < length(); i++)
			b.append(i > 0 ? sep : "").append(data ? dataForm(at(i)) : String.valueOf(at(i)));
		return b.toString();
	}

	public String toString () {
		return "[" + joined(" ",true) + "]";
	}

	/** The elements joined by sep, Strings as they are, without brackets. */
	public String toString (String sep) {
		return joined(sep,false);
	}

	/** The data form, with long nested Vecs broken over indented lines. */
	String pretty (String indent) {
		String s = toString();
		if (s.length() + indent.length() < 80)
			return indent + s;
		StringBuilder b = new StringBuilder(indent + "[");
		for (int i=0; i < length(); i++)
			b.append("\n").append(at(i) instanceof Vec ? vecAt(i).pretty(indent + "  ") : indent + "  " + dataForm(at(i)));
		return b.append("]").toString();
	}

	// ---------------------------------------------------------------- positional reads

	public int length () {
		return elements.size();
	}

	/** A negative index counts from the end. */
	int index (int i) {
		return i < 0 ? i + length() : i;
	}

	public Object at (int i) {
		i = index(i);
		return i >= 0 && i < length() ? elements.get(i) : null;
	}

	public Object first () {
		return at(0);
	}

	public Object second () {
		return at(1);
	}

	public Object last () {
		return at(-1);
	}

	public String stringAt (int i) {
		return string(at(i));
	}

	static String string (Object o) {
		return o == null || o instanceof String ? (String)o : o.toString().intern();
	}

	public Vec vecAt (int i) {
		return at(i) instanceof Vec ? (Vec)at(i) : null;
	}

	/** A Number, or a String read as one; else 0. */
	static Number number (Object o) {
		if (o instanceof Number)
			return (Number)o;
		if (o instanceof String)
			try {
				return Long.valueOf(((String)o).trim());
			} catch (NumberFormatException e) {
				try {
					return Double.valueOf(((String)o).trim());
				} catch (NumberFormatException e2) {}
			}
		return 0;
	}

	public int intAt (int i) {
		return number(at(i)).intValue();
	}

	public long longAt (int i) {
		return number(at(i)).longValue();
	}

	public double numAt (int i) {
		return number(at(i)).doubleValue();
	}

	public float floatAt (int i) {
		return (float)numAt(i);
	}

	public boolean booleanAt (int i) {
		Object o = at(i);
		return o instanceof Boolean ? (Boolean)o : "true".equals(o) || "yes".equals(o);
	}

	public double getNumAt (int i, double dflt) {
		return at(i) instanceof Number ? ((Number)at(i)).doubleValue() : dflt;
	}

	static boolean isInt (Object o) {
		return o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte;
	}

	public boolean hasIntAt (int i) {
		return isInt(at(i));
	}

	public boolean hasNumAt (int i) {
		return at(i) instanceof Number;
	}

	public boolean hasStringAt (int i) {
		return at(i) instanceof String;
	}

	public boolean hasVecAt (int i) {
		return at(i) instanceof Vec;
	}

	/** The Vec at i; a null or missing slot gets a new Vec (the Vec grows with nulls). */
	public Vec getVecAt (int i) {
		if (at(i) == null)
			setAt(new Vec(),i);
		return vecAt(i);
	}

	// ---------------------------------------------------------------- positional changes

	public void add (Object o) {
		elements.add(o);
	}

	/** Replaces element i; past the end the Vec grows with nulls. */
	public void setAt (Object o, int i) {
		i = index(i);
		if (i < 0)
			return;
		if (length() <= i)
			setLength(i+1);
		elements.set(i,o);
	}

	public void insertAt (Object o, int i) {
		i = Math.max(0,index(i));
		if (length() < i)
			setLength(i);
		elements.add(i,o);
	}

	public void delete (int i) {
		i = index(i);
		if (i >= 0 && i < length())
			elements.remove(i);
	}

	public void delete (Object o) {
		int i = indexOf(o);
		if (i >= 0)
			elements.remove(i);
	}

	public void deleteAll () {
		elements.clear();
	}

	public void setLength (int n) {
		while (length() > n)
			elements.remove(length()-1);
		while (length() < n)
			add(null);
	}

	public void addAll (Vec v) {
		for (int i=0; v != null && i < v.length(); i++)
			add(v.at(i));
	}

	public void addIfNew (Object o) {
		if (!hasMember(o))
			add(o);
	}

	public void addAllNew (Vec v) {
		for (int i=0; v != null && i < v.length(); i++)
			addIfNew(v.at(i));
	}

	public void reverse () {
		Collections.reverse(elements);
	}

	public void sort () {
		try {
			Collections.sort(elements,Vec::compare);
		} catch (RuntimeException e) {e.printStackTrace();}
	}

	/** Sorts Vec elements on their element k. */
	public void sort (int k) {
		try {
			Collections.sort(elements,(a,b) -> compare(a instanceof Vec ? ((Vec)a).at(k) : null,b instanceof Vec ? ((Vec)b).at(k) : null));
		} catch (RuntimeException e) {e.printStackTrace();}
	}

	/** null < numbers < Strings < Vecs (element by element) < objects with getVal() < others by toString(). */
	static int compare (Object a, Object b) {
		int ka = kind(a), kb = kind(b);
		if (ka != kb)
			return ka - kb;
		if (ka == 1)
			return Double.compare(((Number)a).doubleValue(),((Number)b).doubleValue());
		if (ka == 2)
			return ((String)a).compareTo((String)b);
		if (ka == 3) {
			Vec u = (Vec)a, v = (Vec)b;
			for (int i=0; i < u.length() && i < v.length(); i++) {
				int c = compare(u.at(i),v.at(i));
				if (c != 0)
					return c;
			}
			return u.length() - v.length();
		}
		if (ka == 4)
			return Double.compare(val(a),val(b));
		return ka == 5 ? a.toString().compareTo(b.toString()) : 0;
	}

	static int kind (Object o) {
		return o == null ? 0 : o instanceof Number ? 1 : o instanceof String ? 2 : o instanceof Vec ? 3 : Double.isNaN(val(o)) ? 5 : 4;
	}

	static double val (Object o) {
		try {
			Object v = o.getClass().getMethod("getVal").invoke(o);
			if (v instanceof Number)
				return ((Number)v).doubleValue();
		} catch (Exception e) {}
		return Double.NaN;
	}

	public void randomise () {
		Collections.shuffle(elements);
	}

	// ---------------------------------------------------------------- derived values and search

	/** Copies nested Vecs too; other elements are shared. */
	public Vec copy () {
		Vec c = new Vec();
		for (int i=0; i < length(); i++)
			c.add(at(i) instanceof Vec ? vecAt(i).copy() : at(i));
		return c;
	}

	/** Elements a to b-1; a negative bound counts from the end. */
	public Vec subvec (int a, int b) {
		a = index(a);
		b = index(b);
		Vec v = new Vec();
		for (int i = Math.max(a,0); i < b && i < length(); i++)
			v.add(at(i));
		return v;
	}

	public Vec tail () {
		return subvec(1,length());
	}

	public Vec join (Vec v) {
		Vec j = subvec(0,length());
		j.addAll(v);
		return j;
	}

	/** Value equality, structural for Vecs. */
	static boolean match (Object a, Object b) {
		if (a instanceof Vec && b instanceof Vec)
			return ((Vec)a).equals((Vec)b);
		return a == null ? b == null : a.equals(b);
	}

	public boolean equals (Vec v) {
		if (v == this)
			return true;
		if (v == null || v.length() != length())
			return false;
		for (int i=0; i < length(); i++)
			if (!match(at(i),v.at(i)))
				return false;
		return true;
	}

	public int indexOf (Object o) {
		for (int i=0; i < length(); i++)
			if (match(at(i),o))
				return i;
		return -1;
	}

	public boolean hasMember (Object o) {
		return indexOf(o) >= 0;
	}

	public Object oneOf () {
		return at((int)(Math.random()*length()));
	}

	public double addup () {
		double sum = 0;
		for (int i=0; i < length(); i++)
			if (at(i) instanceof Number)
				sum += numAt(i);
		return sum;
	}

	/** Mean of the numbers; NaN when there are none. */
	public double average () {
		int n = 0;
		for (int i=0; i < length(); i++)
			if (at(i) instanceof Number)
				n++;
		return addup() / n;
	}

	public double max () {
		double max = Double.NEGATIVE_INFINITY;
		for (int i=0; i < length(); i++)
			if (at(i) instanceof Number)
				max = Math.max(max,numAt(i));
		return max;
	}

	/** Calls the public no-argument method m of every element; a null element or a void method gives null. */
	public Vec apply (String m) {
		Vec result = new Vec();
		for (int i=0; i < length(); i++) {
			Object e = at(i), r = null;
			if (e != null)
				try {
					r = e.getClass().getMethod(m).invoke(e);
				} catch (Exception x) {x.printStackTrace();}
			result.add(r);
		}
		return result;
	}

	/** Calls target.m(e) for every element e that is not null. */
	public Vec apply (String m, Object target) {
		Vec result = new Vec();
		Method[] methods = target.getClass().getMethods();
		for (int i=0; i < length(); i++) {
			Object e = at(i), r = null;
			for (int j=0; e != null && j < methods.length; j++)
				if (methods[j].getName().equals(m) && methods[j].getParameterTypes().length == 1 &&
						methods[j].getParameterTypes()[0].isInstance(e)) {
					try {
						r = methods[j].invoke(target,e);
					} catch (Exception x) {x.printStackTrace();}
					break;
				}
			result.add(r);
		}
		return result;
	}

	// ---------------------------------------------------------------- association lists

	/**
		Index of the entry [key ...] whose head is key itself, else whose head equals key
		(a String key also finds a number head that prints as it); -1 if none.
	**/
	public int getAssocIndex (Object key) {
		for (int pass=0; pass < 2; pass++)
			for (int i=0; i < length(); i++) {
				Vec e = vecAt(i);
				if (e == null || e.length() == 0)
					continue;
				Object head = e.at(0);
				if (pass == 0 ? head == key : match(head,key) || head instanceof Number && key instanceof String && key.equals(head.toString()))
					return i;
			}
		return -1;
	}

	public Vec vecWithHead (Object key) {
		int i = getAssocIndex(key);
		return i < 0 ? null : vecAt(i);
	}

	public Object on (Object key) {
		Vec e = vecWithHead(key);
		return e == null ? null : e.at(1);
	}

	public String stringOn (Object key) {
		return string(on(key));
	}

	public Vec vecOn (Object key) {
		Object o = on(key);
		return o instanceof Vec ? (Vec)o : null;
	}

	public int intOn (Object key) {
		return number(on(key)).intValue();
	}

	public double numOn (Object key) {
		return number(on(key)).doubleValue();
	}

	public double getNumOn (Object key, double dflt) {
		Object o = on(key);
		return o instanceof Number ? ((Number)o).doubleValue() : dflt;
	}

	public double getNumOn (Object key) {
		return getNumOn(key,0);
	}

	public boolean hasIntOn (Object key) {
		return isInt(on(key));
	}

	public boolean hasNumOn (Object key) {
		return on(key) instanceof Number;
	}

	/** The value on key; a missing entry or value gets a new Vec. */
	public Vec getVecOn (Object key) {
		Vec e = vecWithHead(key);
		if (e == null) {
			e = new Vec(key,null);
			add(e);
		}
		if (e.at(1) == null)
			e.setAt(new Vec(),1);
		return e.vecAt(1);
	}

	/** The head of the first entry whose value equals value. */
	public Object keyOf (Object value) {
		for (int i=0; i < length(); i++) {
			Vec e = vecAt(i);
			if (e != null && e.length() > 1 && match(e.at(1),value))
				return e.at(0);
		}
		return null;
	}

	/**
		Sets the value of the entry for key in place, or appends [key value].
		A Vec key replaces only the entry headed by that very Vec.
	**/
	public void add (Object key, Object value) {
		for (int i=0; i < length(); i++) {
			Vec e = vecAt(i);
			if (e != null && e.length() > 0 && (key instanceof Vec ? e.at(0) == key : match(e.at(0),key))) {
				e.setAt(value,1);
				return;
			}
		}
		add(new Vec(key,value));
	}

	// ---------------------------------------------------------------- files and console

	/** dataForm: the parseable form; else each element as plain text on its own line. */
	public void write (File f, boolean dataForm) {
		try (Writer w = new OutputStreamWriter(new FileOutputStream(f),StandardCharsets.UTF_8)) {
			if (dataForm)
				w.write("[" + joined("\n",true) + "]\n");
			else
				for (int i=0; i < length(); i++)
					w.write(at(i) + "\n");
		} catch (IOException e) {e.printStackTrace();}
	}

	public void write (String fileName, boolean dataForm) {
		write(new File(fileName),dataForm);
	}

	public void printAsText () {
		for (int i=0; i < length(); i++)
			System.out.println(at(i));
	}

	public void printAsData () {
		System.out.println(this);
	}

	public void npr () {
		printAsData();
	}

	/** Prints msg indented by the depth: ">..." opens a level and "<..." closes one. */
	public static synchronized void trace (String msg) {
		if (!tracing)
			return;
		msg = String.valueOf(msg);
		if (msg.startsWith("<") && traceDepth > 0)
			traceDepth--;
		StringBuilder b = new StringBuilder();
		for (int i=0; i < traceDepth; i++)
			b.append("  ");
		System.out.println(b.append(msg));
		if (msg.startsWith(">"))
			traceDepth++;
	}

	public static void setTracing (boolean on) {
		tracing = on;
	}

	// ---------------------------------------------------------------- dialogs and windows

	/** Shows the pane in a dialog at the point (centred when null); a modal one is disposed after. */
	static JDialog showPane (JOptionPane pane, String title, Point at, boolean modal) {
		JDialog dialog = pane.createDialog(title);
		dialog.setModal(modal);
		dialog.setResizable(true);
		if (at != null)
			place(dialog,at);
		dialog.setVisible(true);
		if (modal)
			dialog.dispose();
		return dialog;
	}

	/** Puts the window at the point, moved as far as needed to keep it on the screen. */
	static void place (Window w, Point at) {
		Rectangle s = w.getGraphicsConfiguration().getBounds();
		w.setLocation(Math.max(s.x,Math.min(at.x,s.x+s.width-w.getWidth())),Math.max(s.y,Math.min(at.y,s.y+s.height-w.getHeight())));
	}

	static boolean ok (JOptionPane pane) {
		return Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue());
	}

	static JScrollPane scroll (JComponent c) {
		JScrollPane pane = new JScrollPane(c);
		Dimension d = c.getPreferredSize();
		pane.setPreferredSize(new Dimension(Math.min(d.width + 30,800),Math.min(d.height + 10,500)));
		return pane;
	}

	static void showWindow (String title, String text, Point at, boolean wrap) {
		JTextArea area = new JTextArea(text);
		area.setLineWrap(wrap);
		area.setWrapStyleWord(true);
		area.setCaretPosition(0);
		JFrame frame = new JFrame(title);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.add(new JScrollPane(area));
		frame.setSize(600,400);
		if (at == null)
			frame.setLocationByPlatform(true);
		else frame.setLocation(at);
		frame.setVisible(true);
	}

	Dialog info (String title, Point at, boolean modal) {
		return showPane(new JOptionPane(toString(" "),JOptionPane.INFORMATION_MESSAGE),title,at,modal);
	}

	public Dialog showAsInfo () {
		return info(null,null,true);
	}

	public Dialog showAsInfo (String title, int x, int y) {
		return info(title,new Point(x,y),true);
	}

	/** Not modal: shows the message and returns the dialog at once, for the caller to hide. */
	public Dialog showAsInfo (String title, boolean modal) {
		return info(title,null,modal);
	}

	boolean confirm (String title, Point at) {
		JOptionPane pane = new JOptionPane(toString(" "),JOptionPane.QUESTION_MESSAGE,JOptionPane.OK_CANCEL_OPTION);
		showPane(pane,title,at,true);
		return ok(pane);
	}

	public boolean showAsConfirmationCheck () {
		return confirm(null,null);
	}

	public boolean showAsConfirmationCheck (String title, int x, int y) {
		return confirm(title,new Point(x,y));
	}

	/** The typed answer, parsed; an empty Vec on cancel. */
	public Vec showAsQuestion () {
		JOptionPane pane = new JOptionPane(toString(" "),JOptionPane.QUESTION_MESSAGE,JOptionPane.OK_CANCEL_OPTION);
		pane.setWantsInput(true);
		showPane(pane,null,null,true);
		Object answer = pane.getInputValue();
		return ok(pane) && answer instanceof String ? new Vec((String)answer) : new Vec();
	}

	/** A button per element; returns the chosen element (a non-String as its text), or null. */
	String menu (String title, Point at) {
		JDialog dialog = new JDialog((Frame)null,title,true);
		Object[] chosen = {null};
		JPanel panel = new JPanel(new GridLayout(0,1));
		for (int i=0; i < length(); i++) {
			Object e = at(i);
			JButton button = new JButton(String.valueOf(e));
			button.addActionListener(ev -> {
				chosen[0] = e;
				dialog.setVisible(false);
			});
			panel.add(button);
		}
		dialog.add(scroll(panel));
		dialog.pack();
		if (at == null)
			dialog.setLocationRelativeTo(null);
		else place(dialog,at);
		dialog.setVisible(true);
		dialog.dispose();
		return string(chosen[0]);
	}

	public String showAsMenu () {
		PointerInfo pointer = MouseInfo.getPointerInfo();
		return menu(null,pointer == null ? null : pointer.getLocation());
	}

	public String showAsMenu (String title, int x, int y) {
		return menu(title,new Point(x,y));
	}

	/** The checked elements, in order; null on cancel. */
	public Vec showAsCheckList () {
		JPanel panel = new JPanel(new GridLayout(0,1));
		for (int i=0; i < length(); i++)
			panel.add(new JCheckBox(String.valueOf(at(i))));
		JOptionPane pane = new JOptionPane(scroll(panel),JOptionPane.QUESTION_MESSAGE,JOptionPane.OK_CANCEL_OPTION);
		showPane(pane,null,null,true);
		if (!ok(pane))
			return null;
		Vec result = new Vec();
		for (int i=0; i < length(); i++)
			if (((JCheckBox)panel.getComponent(i)).isSelected())
				result.add(at(i));
		return result;
	}

	public Object showAsSettingsDialog (String title, int x, int y) {
		return showAsSettingsDialog(title,null,null,null,x,y,true);
	}

	/**
		Edits entries [name value] as text and [name value [choices]] as a choice, in place.
		Returns Boolean.TRUE on OK. x and y are relative to relativeTo when it is given.
		a and b are null, and modal true, at every call.
	**/
	public Object showAsSettingsDialog (String title, Object a, Object b, Component relativeTo, int x, int y, boolean modal) {
		JPanel panel = new JPanel(new GridLayout(0,2,8,4));
		JComponent[] fields = new JComponent[length()];
		for (int i=0; i < length(); i++) {
			Vec entry = vecAt(i);
			if (entry == null || entry.length() == 0)
				continue;
			panel.add(new JLabel(String.valueOf(entry.at(0))));
			if (entry.hasVecAt(2)) {
				JComboBox<Object> box = new JComboBox<Object>(entry.vecAt(2).elements.toArray());
				box.setSelectedIndex(entry.vecAt(2).indexOf(entry.at(1)));
				fields[i] = box;
			} else fields[i] = new JTextField(text(entry.at(1)),20);
			panel.add(fields[i]);
		}
		Point at = new Point(x,y);
		if (relativeTo != null && relativeTo.isShowing())
			at.translate(relativeTo.getLocationOnScreen().x,relativeTo.getLocationOnScreen().y);
		JOptionPane pane = new JOptionPane(scroll(panel),JOptionPane.PLAIN_MESSAGE,JOptionPane.OK_CANCEL_OPTION);
		showPane(pane,title,at,true);
		if (!ok(pane))
			return Boolean.FALSE;
		for (int i=0; i < length(); i++) {
			Vec entry = vecAt(i);
			if (fields[i] instanceof JComboBox) {
				int chosen = ((JComboBox<?>)fields[i]).getSelectedIndex();
				if (chosen >= 0)
					entry.setAt(entry.vecAt(2).at(chosen),1);
			} else if (fields[i] != null) {
				String s = ((JTextField)fields[i]).getText();
				if (!s.equals(text(entry.at(1))))
					entry.setAt(setting(s,entry.at(1)),1);
			}
		}
		return Boolean.TRUE;
	}

	/** The text a settings field shows for a value. */
	static String text (Object value) {
		return value == null ? "" : value.toString();
	}

	/** An edited setting: one parsed item as itself, a Vec where there was one, else the text. */
	static Object setting (String s, Object old) {
		Vec items = new Vec(s);
		if (old instanceof Vec)
			return items;
		return items.length() == 0 ? "" : items.length() == 1 ? items.at(0) : s.trim().intern();
	}

	public void showAsText (String title) {
		showWindow(title,toString("\n"),null,false);
	}

	public void showAsText (String title, int x, int y) {
		showWindow(title,toString("\n"),new Point(x,y),false);
	}

	public void showAsText (String title, int x, int y, boolean wrap) {
		showWindow(title,toString("\n"),new Point(x,y),wrap);
	}

	public void showAsData (String title) {
		showWindow(title,pretty(""),null,false);
	}

	// ---------------------------------------------------------------- graphs

	/** This Vec holds series of points [x y] or [x y false] (not drawn); parms is an association list. */
	public void showAsGraph (Vec parms) {
		Vec p = parms == null ? new Vec() : parms;
		JFrame frame = new JFrame(p.stringOn("title"));
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.add(new JPanel() {
			public void paintComponent (Graphics g) {
				super.paintComponent(g);
				drawGraph(g,getWidth(),getHeight(),p);
			}
		});
		frame.setSize(640,440);
		frame.setLocationByPlatform(true);
		frame.setVisible(true);
	}

	static Vec labelsX (Vec parms) {
		return parms.vecOn("scaleX") != null ? parms.vecOn("scaleX") : parms.vecOn("labelsX");
	}

	static boolean visible (Vec point) {
		return !(point.at(2) instanceof Boolean) || point.booleanAt(2);
	}

	/** minX maxX minY maxY over all points, x labels, minY and maxY. */
	double[] graphRange (Vec parms) {
		double[] r = {Double.MAX_VALUE,-Double.MAX_VALUE,Double.MAX_VALUE,-Double.MAX_VALUE};
		for (int j=0; j < length(); j++)
			for (int k=0; vecAt(j) != null && k < vecAt(j).length(); k++) {
				Vec pt = vecAt(j).vecAt(k);
				if (pt == null)
					continue;
				r[0] = Math.min(r[0],pt.numAt(0));
				r[1] = Math.max(r[1],pt.numAt(0));
				r[2] = Math.min(r[2],pt.numAt(1));
				r[3] = Math.max(r[3],pt.numAt(1));
			}
		if (labelsX(parms) != null) {
			r[0] = Math.min(r[0],0);
			r[1] = Math.max(r[1],labelsX(parms).length()-1);
		}
		if (parms.hasNumOn("minY"))
			r[2] = parms.numOn("minY");
		if (parms.hasNumOn("maxY"))
			r[3] = parms.numOn("maxY");
		for (int i=0; i < 4; i += 2) {
			if (r[i] > r[i+1]) {
				r[i] = 0;
				r[i+1] = 1;
			}
			if (r[i] == r[i+1])
				r[i+1] = r[i] + 1;
		}
		if (parms.on("mode") == "histogram") {
			r[0] -= .5;
			r[1] += .5;
		}
		return r;
	}

	static int scale (double v, double from, double to, int start, int size) {
		return start + (int)Math.round((v - from) / (to - from) * size);
	}

	void drawGraph (Graphics g, int w, int h, Vec parms) {
		double[] r = graphRange(parms);
		int left = 60, top = 30, pw = w - left - 40, ph = h - top - 50;
		boolean bars = parms.on("mode") == "histogram";
		FontMetrics fm = g.getFontMetrics();
		g.setColor(Color.white);
		g.fillRect(0,0,w,h);
		g.setColor(Color.black);
		g.drawRect(left,top,pw,ph);
		String title = parms.stringOn("title"), nameX = parms.stringOn("nameX");
		if (title != null)
			g.drawString(title,left + (pw - fm.stringWidth(title))/2,top - 10);
		if (nameX != null)
			g.drawString(nameX,left + (pw - fm.stringWidth(nameX))/2,h - 8);
		Vec labels = labelsX(parms);
		for (int i=0; labels != null && i < labels.length(); i++) {
			int x = scale(i,r[0],r[1],left,pw);
			g.drawLine(x,top + ph,x,top + ph + 4);
			String label = String.valueOf(labels.at(i));
			g.drawString(label,x - fm.stringWidth(label)/2,top + ph + 18);
		}
		Vec ticks = parms.vecOn("scaleY");
		if (ticks == null) {
			ticks = new Vec();
			for (int i=0; i <= 4; i++)
				ticks.add(r[2] + i*(r[3] - r[2])/4);
		}
		for (int i=0; i < ticks.length(); i++)
			if (ticks.numAt(i) >= r[2] && ticks.numAt(i) <= r[3]) {
				int y = scale(ticks.numAt(i),r[3],r[2],top,ph);
				g.drawLine(left - 4,y,left,y);
				g.drawString("" + Math.round(ticks.numAt(i)*100)/100.,5,y + 4);
			}
		Color[] colors = {Color.red,Color.blue,new Color(0,150,0),Color.magenta,Color.orange,Color.cyan};
		for (int j=0; j < length(); j++) {
			Vec series = vecAt(j);
			g.setColor(colors[j % colors.length]);
			String name = parms.stringOn("name" + j);
			if (name != null)
				g.drawString(name,left + pw - 10 - fm.stringWidth(name),top + 16 + 16*j);
			int px = -1, py = 0, bw = Math.max(2,(int)(pw / (r[1] - r[0]) * .8 / length()));
			for (int k=0; series != null && k < series.length(); k++) {
				Vec pt = series.vecAt(k);
				if (pt == null || !visible(pt))
					continue;
				int x = scale(pt.numAt(0),r[0],r[1],left,pw), y = scale(pt.numAt(1),r[3],r[2],top,ph);
				if (bars) {
					int base = scale(Math.max(r[2],Math.min(r[3],0)),r[3],r[2],top,ph);
					g.fillRect(x - bw*length()/2 + j*bw,Math.min(y,base),bw,Math.abs(base - y));
				} else {
					g.fillOval(x - 3,y - 3,6,6);
					if (px >= 0)
						g.drawLine(px,py,x,y);
					px = x;
					py = y;
				}
			}
		}
	}

	static String quote (Object o) {
		return "\"" + String.valueOf(o).replace("\\","\\\\").replace("\"","\\\"") + "\"";
	}

	/**
		Writes the graph to an EPS file with gnuplot, and with [gnuplotPersists yes] also shows it
		in a gnuplot window. Without gnuplot the graph is shown in a Java window.
	**/
	public void writeAsGraph (File eps, Vec parms) {
		File gnuplot = getGnuplotExeFile();
		if (parms == null)
			parms = new Vec();
		if (gnuplot == null) {
			System.out.println("gnuplot not found: " + eps + " is not written, the graph is shown in a window");
			showAsGraph(parms);
			return;
		}
		double[] r = graphRange(parms);
		boolean bars = parms.on("mode") == "histogram";
		StringBuilder s = new StringBuilder();
		String plot = "plot";
		for (int j=0; j < length(); j++) {
			s.append("$d" + j + " << EOD\n");
			for (int k=0; vecAt(j) != null && k < vecAt(j).length(); k++) {
				Vec pt = vecAt(j).vecAt(k);
				if (pt != null && visible(pt))
					s.append(pt.numAt(0) + " " + pt.numAt(1) + "\n");
			}
			s.append("EOD\n");
			plot += (j > 0 ? ", $d" : " $d") + j + " with " + (bars ? "boxes" : "linespoints") + " title " + quote(parms.on("name" + j) == null ? "" : parms.on("name" + j));
		}
		if (parms.on("title") != null)
			s.append("set title " + quote(parms.on("title")) + "\n");
		if (parms.on("nameX") != null)
			s.append("set xlabel " + quote(parms.on("nameX")) + "\n");
		Vec labels = labelsX(parms), ticks = parms.vecOn("scaleY");
		for (int i=0; labels != null && i < labels.length(); i++)
			s.append(i == 0 ? "set xtics (" : ", ").append(quote(labels.at(i)).replace("%","%%") + " " + i).append(i == labels.length()-1 ? ")\n" : "");
		for (int i=0; ticks != null && i < ticks.length(); i++)
			s.append(i == 0 ? "set ytics (" : ", ").append(ticks.numAt(i)).append(i == ticks.length()-1 ? ")\n" : "");
		s.append("set xrange [" + r[0] + ":" + r[1] + "]\nset yrange [" + r[2] + ":" + r[3] + "]\n");
		if (bars)
			s.append("set style fill solid 0.5\nset boxwidth " + .8/Math.max(1,length()) + " relative\n");
		s.append("set terminal push\nset terminal postscript eps color\nset output " + quote(eps.getAbsolutePath().replace('\\','/')) + "\n" + plot + "\nset output\nset terminal pop\n");
		if (parms.on("gnuplotPersists") == "yes")
			s.append("replot\n");
		try {
			eps.getAbsoluteFile().getParentFile().mkdirs();
			Process p = new ProcessBuilder(gnuplot.getPath(),"-persist").redirectOutput(ProcessBuilder.Redirect.INHERIT)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			try (Writer w = new OutputStreamWriter(p.getOutputStream(),StandardCharsets.UTF_8)) {
				w.write(s.toString());
			}
			p.waitFor(30,java.util.concurrent.TimeUnit.SECONDS);
		} catch (Exception e) {e.printStackTrace();}
	}

	/** The gnuplot program on the PATH or at a usual place, else null. */
	public static File getGnuplotExeFile () {
		String path = System.getenv("PATH") + File.pathSeparator + "/usr/local/bin" + File.pathSeparator + "/opt/homebrew/bin"
			+ File.pathSeparator + "C:\\Program Files\\gnuplot\\bin";
		for (String dir : path.split(File.pathSeparator))
			for (String name : new String[] {"gnuplot","gnuplot.exe"}) {
				File f = new File(dir,name);
				if (f.isFile() && f.canExecute())
					return f;
			}
		return null;
	}
}
