/*
 * Checks with JUnit how Vec, a nested list read from bracketed text, parses, prints back, looks up
 * association entries, handles negative and out-of-range indexes, goes to and from files, and
 * edits itself through a Swing settings dialog. Each test builds its own Vec from text, so tests
 * share no state. The dialog test opens the blocking dialog on a second thread, polls the open
 * windows until it shows, edits it on the event thread, then joins the first thread.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import javax.swing.*;
import org.junit.Test;

public class VecTest {

	@Test
	public void parsesBracketsTildesAndNumbers () {
		// One group alone stands for its contents; "[2]" and "2" read alike.
		Vec types = new Vec("[[144 noteOn][128 noteOff]]");
		assertEquals(2,types.length());
		assertEquals(144,types.vecAt(0).at(0));
		assertTrue(new Vec("[2]").equals(new Vec("2")));
		assertTrue(new Vec("[a] b").hasVecAt(0));
		assertEquals("[five [six seven] eight]",new Vec("five[six seven] eight").toString());
		// A group left open closes at the end, and a stray ] is skipped.
		Vec open = new Vec("[[czech a b] [slovak c]");
		assertSame("czech",open.vecAt(0).stringAt(0));
		assertEquals("[a b]",new Vec("a ] b").toString());
		// Tildes quote spaces; parsed Strings are interned; numbers become Integer or Double.
		Vec v = new Vec("~Set~input~ ~~ 144 -1 .9 1.0E-5 4.A true " + new String("play"));
		assertSame("Set input",v.at(0));
		assertSame("",v.at(1));
		assertEquals(Integer.valueOf(144),v.at(2));
		assertEquals(Integer.valueOf(-1),v.at(3));
		assertEquals(Double.valueOf(.9),v.at(4));
		assertEquals(Double.valueOf(1.0E-5),v.at(5));
		// "4.A" does not parse as a number, so it stays an interned String.
		assertSame("4.A",v.at(6));
		assertSame("true",v.at(7));
		assertSame("play",v.at(8));
		Vec split = new Vec("tag:h:3",":",1);
		assertSame("h",split.at(1));
		assertTrue(split.hasIntAt(2));
	}

	@Test
	public void printedFormParsesBack () {
		Vec v = new Vec("[x [y 2.5 []]]");
		v.add("Acoustic Grand Piano");
		v.add(new Vec(" In this track",Integer.valueOf(7)));
		Vec back = new Vec(v.toString());
		assertTrue(back.equals(v));
		assertSame("Acoustic Grand Piano",back.at(2));
		assertEquals(" In this track",back.vecAt(3).at(0));
		// With a separator argument, toString prints the elements without the outer brackets.
		assertEquals("x [y 2.5 []] Acoustic Grand Piano",v.subvec(0,3).toString(" "));
	}

	@Test
	public void associationListsReplaceInPlace () {
		Vec settings = new Vec("[[display tree [tree graph]] [channel 1]]");
		// Adding under an existing head replaces only that entry's value, so [tree graph] survives
		// as the third element and the entry keeps index 0.
		settings.add("display","graph");
		settings.add("tick",120);
		assertEquals(0,settings.getAssocIndex("display"));
		assertSame("graph",settings.on("display"));
		assertEquals(3,settings.vecWithHead("display").length());
		assertEquals(120,settings.intOn("tick"));
		assertNull(settings.on("missing"));
		assertEquals(0,settings.intOn("missing"));
		assertFalse(settings.hasIntOn("display"));
		// Equal but distinct Vec keys stay apart.
		Vec a = new Vec(), b = new Vec(), angles = new Vec();
		// Two empty Vecs are equal, yet both entries stay, so Vec keys here match by identity.
		angles.add(a,0);
		angles.add(b,90);
		assertEquals(2,angles.length());
		assertEquals(90,angles.intOn(b));
		// Fresh Integer keys match by value; keyOf finds the first of duplicate keys.
		Vec types = new Vec("[[144 noteOn][128 noteOff][128 polyPressure]]");
		assertSame("noteOn",types.stringOn(Integer.valueOf(144)));
		assertEquals(128,types.keyOf(new String("polyPressure")));
		// getVecOn creates the missing entry and returns its Vec, so the add lands inside
		// settings.
		types.getVecOn("new").add(1);
		assertEquals("[1]",types.vecOn("new").toString());
	}

	@Test
	public void negativeAndOutOfRangeIndexes () {
		Vec v = new Vec("a b c");
		// -1 counts from the end, while -4 on three elements falls before the start and gives
		// null.
		assertSame("c",v.at(-1));
		assertNull(v.at(3));
		assertNull(v.at(-4));
		assertNull(v.vecAt(5));
		assertEquals("[a b]",v.subvec(0,-1).toString());
		// Setting index 5 on three elements pads indexes 3 and 4 with null.
		v.setAt("x",5);
		assertEquals("[a b c null null x]",v.toString());
		// delete(-1) removes the last element and delete(9) does nothing, so six elements become
		// five.
		v.delete(-1);
		v.delete(9);
		assertEquals(5,v.length());
		new Vec().delete(-1);
		// getVecAt(7) pads index 6 with null and puts a new Vec at 7, which becomes the last
		// element.
		v.getVecAt(7).add("y");
		assertNull(v.at(6));
		assertEquals("[y]",v.vecAt(-1).toString());
	}

	@Test
	public void filesRoundTrip () throws Exception {
		File f = File.createTempFile("vec",".txt");
		Vec state = new Vec("[[refinements [[a b .] [$1 c]]] [inputName ~Jabberwocky~poem~] [level 2]]");
		state.write(f,true);
		Vec back = new Vec(f,true);
		assertTrue(back.equals(state));
		assertSame(".",back.vecOn("refinements").vecAt(0).at(2));
		new Vec("[~line~one~ [two] 3]").write(f.getPath(),false);
		assertEquals("[~line~one~ [two] 3]",new Vec(f,false).toString());
		// Written with false, each top-level element takes its own line and the tilde-quoted
		// string is stored with plain spaces.
		assertEquals("line one\n[two]\n3\n",new String(Files.readAllBytes(f.toPath())));
		f.delete();
	}

	@Test(timeout = 20000)
	public void settingsDialogEditsInPlace () throws Exception {
		Vec settings = new Vec("[[display tree [tree graph]] [channel 1] [name ~Grand~Piano~]]");
		Object name = settings.on("name");
		Object[] result = {null};
		// The dialog call blocks until closed, so it runs off the test thread and hands back its
		// result through the array.
		Thread t = new Thread(() -> result[0] = settings.showAsSettingsDialog("Settings",10,10));
		t.start();
		JDialog dialog = null;
		// Polls every 50 ms; the 20 s timeout ends the test if the dialog never shows.
		while (dialog == null) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && "Settings".equals(((JDialog)w).getTitle()))
					dialog = (JDialog)w;
			Thread.sleep(50);
		}
		JDialog d = dialog;
		SwingUtilities.invokeAndWait(() -> {
			((JComboBox<?>)find(d,JComboBox.class).get(0)).setSelectedIndex(1);
			((JTextField)find(d,JTextField.class).get(0)).setText(" 5");
			for (Component c : find(d,JButton.class))
				if (UIManager.getString("OptionPane.okButtonText").equals(((JButton)c).getText()))
					((JButton)c).doClick();
		});
		t.join();
		assertSame(Boolean.TRUE,result[0]);
		// The chosen value must be the very object from the option list [tree graph], and the
		// untouched name keeps its identity.
		assertSame(settings.vecWithHead("display").vecAt(2).at(1),settings.on("display"));
		assertTrue(settings.hasIntOn("channel"));
		assertEquals(5,settings.intOn("channel"));
		assertSame(name,settings.on("name"));
	}

	/**
	 * Searches depth-first, so results follow the on-screen component order and get(0) is the
	 * first match.
	 */
	static ArrayList<Component> find (Container root, Class<?> type) {
		ArrayList<Component> found = new ArrayList<Component>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add(c);
			if (c instanceof Container)
				found.addAll(find((Container)c,type));
		}
		return found;
	}
}
