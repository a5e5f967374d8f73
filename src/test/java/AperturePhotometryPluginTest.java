/*
 * Tests the aperture photometry plug-in end to end. One Aladin is launched once, with the built
 * classes copied into a temporary home's Plugins folder and standard output captured, and every
 * test drives it through script commands and Swing components. Helpers build square synthetic
 * images with a tangent-projection header, move the reticle to the sky position of a pixel, and
 * read the plug-in frame's fields back as strings. Tests share that Aladin, its single photometry
 * frame and the printed buffer, so each clears the stack before loading an image and counts
 * printed lines relative to earlier output.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cds.aladin.Aladin;
import cds.aladin.AladinData;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the plug-in in the real Aladin of Debian's package, launched once in this JVM with the
 * plug-in's classes in its Plugins folder, on images made through Aladin's plug-in API.
 */
public class AperturePhotometryPluginTest {

	static Aladin aladin;
	static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@BeforeClass
	public static void launchAladin() throws Exception {
		// The US locale makes the frame format numbers as "11,000.00", with comma grouping and a
		// dot decimal, as the assertions expect.
		Locale.setDefault(Locale.US);
		File home = Files.createTempDirectory("home").toFile();
		File plugins = new File(home, ".aladin/Plugins");
		assertTrue(plugins.mkdirs());
		// Each entry of target/classes is copied flat into Plugins, so the plug-in's classes sit
		// there in the default package the test itself uses.
		for( File f : new File("target/classes").listFiles() ) {
			Files.copy(f.toPath(), new File(plugins, f.getName()).toPath());
		}
		// The home is redirected before launch, so Aladin finds the plug-in under the temporary
		// folder.
		System.setProperty("user.home", home.getPath());
		// Autoflush keeps the captured output current; linesPrinted searches it, including what
		// the plug-in prints.
		System.setOut(new PrintStream(printed, true));
		// -nosamp: else the exit of the test JVM waits forever on Aladin's SAMP hub
		aladin = Aladin.launch("-local -nosamp");
		// aper_phot, once Aladin has loaded the plug-in, opens its frame
		waitFor(() -> { aladin.execCommand("aper_phot"); return frame() != null; });
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		boolean ok = false;
		// Polls up to 300 times at 100 ms, about 30 seconds; the assignment in the loop condition
		// keeps the last result, so a final true passes.
		for( int i = 0; i < 300 && !(ok = done.getAsBoolean()); i++ ) Thread.sleep(100);
		assertTrue(ok);
	}

	/** Empties the stack, and lets the Swing events of the removal run before a new image comes. */
	static void clear() throws Exception {
		aladin.execCommand("rm -all");
		waitFor(() -> aladin.getAladinStack().length == 0);
		// An empty task run with invokeAndWait returns only after every event queued before it has
		// run.
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** Shows a new, lone image of px[x][y], its centre at RA 10, Dec 20. */
	static AladinData image(double[][] px) throws Exception {
		clear();
		AladinData ad = aladin.createAladinImage("test");
		ad.setPixels(px);
		// Both axes use n, so only square arrays fit; for n = 41, CRPIX is 21, the 1-based index
		// of pixel 20, which puts RA 10, Dec 20 on the centre.
		int n = px.length;
		ad.setFitsHeader("NAXIS1  = " + n + "\nNAXIS2  = " + n
				+ "\nCTYPE1  = 'RA---TAN'\nCTYPE2  = 'DEC--TAN'\nCRVAL1  = 10.0\nCRVAL2  = 20.0"
				+ "\nCRPIX1  = " + (n / 2 + 1) + "\nCRPIX2  = " + (n / 2 + 1)
				+ "\nCDELT1  = -0.001\nCDELT2  = 0.001\n");
		return ad;
	}

	/** A flat sky of 100 with a star at (20,20): +1000 over 3x3 and 2000 more at its centre. */
	static AladinData starImage() throws Exception {
		double[][] px = new double[41][41];
		for( double[] column : px ) Arrays.fill(column, 100);
		for( int x = 19; x <= 21; x++ ) for( int y = 19; y <= 21; y++ ) px[x][y] += 1000;
		px[20][20] += 2000;
		// bright pixels in the sky ring move its mean, not its median
		for( int x = 33; x <= 35; x++ ) px[x][20] += 5000;
		return image(px);
	}

	/** Moves the reticle to the centre of pixel (x,y), counted from 0 as the plug-in counts. */
	static void moveTo(AladinData ad, int x, int y) throws Exception {
		// Adds 1 to turn the plug-in's 0-based index into the 1-based pixel that getCoord is given
		// here.
		double[] c = ad.getCoord(x + 1, y + 1);
		// Locale.ROOT keeps a dot decimal in the coordinates typed as a command, which moves the
		// reticle.
		aladin.execCommand(String.format(Locale.ROOT, "%.8f %.8f", c[0], c[1]));
	}

	/**
	 * Returns null until the plug-in has opened its frame, which launchAladin polls for.
	 */
	static AperturePhotometryPlugin.FramePhot frame() {
		for( Frame f : Frame.getFrames() ) {
			if( f instanceof AperturePhotometryPlugin.FramePhot ) return (AperturePhotometryPlugin.FramePhot) f;
		}
		return null;
	}

	/**
	 * The order is position, aperture, inner and outer sky radius, sky level and counts; tests
	 * take subList(1,4) for the radii and subList(4,6) for sky and counts.
	 */
	static List<String> shown(AperturePhotometryPlugin.FramePhot f) {
		return Arrays.asList(f.reticlePosLabel.getText(), f.apertureTF.getText(), f.innerSkyTF.getText(),
				f.outerSkyTF.getText(), f.skyLevelLabel.getText(), f.countLabel.getText());
	}

	static long linesPrinted(String line) {
		// Counts whole matching lines across all output since launch, including output from
		// earlier tests.
		return printed.toString().lines().filter(line::equals).count();
	}

	static <T> List<T> find(Component c, Class<T> type) {
		List<T> found = new ArrayList<>();
		if( type.isInstance(c) ) found.add(type.cast(c));
		// Depth-first search that includes c itself.
		if( c instanceof Container ) for( Component k : ((Container) c).getComponents() ) found.addAll(find(k, type));
		return found;
	}

	static JMenuItem item(Container menu, String text) {
		// A JMenu keeps its items in its popup, reached through getMenuComponents rather than
		// getComponents.
		for( Component c : menu instanceof JMenu ? ((JMenu) menu).getMenuComponents() : menu.getComponents() ) {
			if( c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()) ) return (JMenuItem) c;
		}
		return null;
	}

	@Test
	public void aladinListsThePluginAndItsControllerDescribesIt() throws Exception {
		// Follows Tool, Plugins, Prototype... and the entry; a missing level makes item return
		// null and the test fail with a NullPointerException.
		JMenu plugins = (JMenu) item(item(find(aladin.f, JMenuBar.class).get(0), "Tool"), "Plugins");
		assertEquals("Aperture photometry", item(item(plugins, "Prototype..."), "Aperture photometry").getText());

		SwingUtilities.invokeAndWait(() -> item(plugins, "Plugin controller...").doClick());
		List<String> texts = new ArrayList<>();
		// Every frame's lists are tried; a list without the entry leaves nothing selected and
		// returns early.
		for( Frame f : Frame.getFrames() ) for( JList<?> list : find(f, JList.class) ) SwingUtilities.invokeAndWait(() -> {
			list.setSelectedValue("Aperture photometry", false);
			if( list.getSelectedIndex() < 0 ) return;
			// the controller describes the plug-in that the user clicks in its list
			Rectangle cell = list.getCellBounds(list.getSelectedIndex(), list.getSelectedIndex());
			for( int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED } ) {
				// Press, release and click are dispatched two pixels inside the cell's corner, as
				// a real click would arrive.
				list.dispatchEvent(new MouseEvent(list, id, 0, 0, cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1));
			}
			for( JLabel label : find(f, JLabel.class) ) texts.add(label.getText().trim());
			for( JTextComponent text : find(f, JTextComponent.class) ) texts.add(text.getText().trim());
		});
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Alex Sample", "Prototype", "aper_phot",
				"This plugin computes aperture photometry for the reticle position")));
	}

	@Test
	public void aperPhotShowsTheSameFrameAgain() throws Exception {
		AperturePhotometryPlugin.FramePhot frame = frame();
		frame.setVisible(false);
		aladin.execCommand("aper_phot");
		waitFor(frame::isVisible);
		assertEquals(1, Arrays.stream(Frame.getFrames()).filter(f -> "Aperture photometry".equals(f.getTitle())).count());
		assertEquals(Arrays.asList("5", "10", "20"), shown(frame).subList(1, 4));
	}

	@Test
	public void reticleMoveDrawsCirclesAndShowsSkyMedianAndObjectCounts() throws Exception {
		AladinData ad = starImage();
		moveTo(ad, 14, 20);
		// The first move to (14,20) ensures the move to (20,20) is a change; 3100 is the centre
		// pixel, 100 + 1000 + 2000.
		long before = linesPrinted("flux at clicked position : 3100.0");
		moveTo(ad, 20, 20);
		// Radius 5 holds the whole 3x3 star, 9 × 1000 + 2000 = 11000 above the sky; the 5000
		// pixels at x 33 to 35 lie 13 to 15 away, inside the 10 to 20 ring, yet the median stays
		// 100.
		assertEquals(Arrays.asList("x=20 y=20", "5", "10", "20", "100.00", "11,000.00"), shown(frame()));
		// printed once: the plug-in observes the reticle once, however often it was opened
		assertEquals(before + 1, linesPrinted("flux at clicked position : 3100.0"));
		List<String> overlays = new ArrayList<>();
		for( String plane : aladin.getAladinStack() ) {
			if( aladin.getAladinData(plane).getPlaneType().startsWith("Overlay") ) overlays.add(plane);
		}
		assertEquals(1, overlays.size());
		// Three objects: one circle for each radius.
		assertEquals(3, aladin.getAladinData(overlays.get(0)).getNbObj());

		// wholly off the image: no pixel to print, no sky ring, no counts
		int length = printed.toString().length();
		// Row -30 is 50 rows from the star, beyond the outer radius of 20, so no circle touches
		// the image.
		moveTo(ad, 20, -30);
		assertEquals(Arrays.asList("NaN", "0.00"), shown(frame()).subList(4, 6));
		// Searching only from the earlier length checks that this move alone printed nothing.
		assertEquals(-1, printed.toString().indexOf("flux at clicked position", length));
	}

	@Test
	public void unparsableRadiusFallsBackToDefaultsFromThatFieldOn() throws Exception {
		AladinData ad = starImage();
		AperturePhotometryPlugin.FramePhot frame = frame();
		frame.apertureTF.setText("1");
		// "abc" is unparsable, so this field and the outer one after it take defaults; the outer
		// radius becomes 20 rather than 30.
		frame.innerSkyTF.setText("abc");
		frame.outerSkyTF.setText("30");
		moveTo(ad, 20, 20);
		// aperture 1 holds the centre and its 4 neighbours: 2000 + 5 * 1000 above the sky
		assertEquals(Arrays.asList("1", "10", "20", "100.00", "7,000.00"), shown(frame).subList(1, 6));

		// An empty aperture field brings all three radii back to their defaults.
		frame.apertureTF.setText("");
		moveTo(ad, 20, 20);
		assertEquals(Arrays.asList("5", "10", "20", "100.00", "11,000.00"), shown(frame).subList(1, 6));

		// an inner sky radius above the outer one brings both sky radii back to their defaults
		frame.innerSkyTF.setText("30");
		frame.outerSkyTF.setText("25");
		moveTo(ad, 20, 20);
		assertEquals(Arrays.asList("5", "10", "20", "100.00", "11,000.00"), shown(frame).subList(1, 6));
	}

	@Test
	public void noImageLeavesFrameAndStackAsTheyWere() throws Exception {
		moveTo(starImage(), 20, 20);
		List<String> before = shown(frame());
		clear();
		// With the stack empty, the reticle move has no image to measure, so the earlier values
		// must remain.
		aladin.execCommand("10 20");
		assertEquals(before, shown(frame()));
		assertEquals(0, aladin.getAladinStack().length);
	}

	@Test
	public void skyIsTheUpperMedianOfTheRingAndCountsLoseItPerPixel() throws Exception {
		// Indices are px[x][y]; (4,1) holds 5 so that a row wrap at the edge would show up in the
		// sums.
		double[][] px = new double[5][5];
		px[2][2] = 50;
		px[1][2] = 10;
		px[3][2] = 20;
		px[2][1] = 30;
		px[2][3] = 1000;
		px[4][1] = 5;
		AladinData ad = image(px);
		AperturePhotometryPlugin plugin = new AperturePhotometryPlugin();
		// the ring at distance 1 holds 10, 20, 30 and 1000: mean 265, middle values 20 and 30
		assertEquals(30, plugin.computeBkgdFlux(ad, 2, 2, 1, 1), 0);
		// The five pixels within radius 1 sum to 1110; subtracting 5 × 30 gives 960.
		assertEquals(50 + 10 + 20 + 30 + 1000 - 5 * 30, plugin.computeFlux(ad, 2, 2, 0, 1, 30), 0);
		// at the left edge, (-1,2) is left out, not read as (4,1) at the end of the row below
		assertEquals(0, plugin.computeBkgdFlux(ad, 0, 2, 1, 1), 0);
		assertEquals(10, plugin.computeFlux(ad, 0, 2, 0, 1, 0), 0);
	}
}
