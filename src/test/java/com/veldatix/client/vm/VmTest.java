package com.veldatix.client.vm;

import java.lang.reflect.Field;
import java.util.regex.Matcher;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The VM's messages, through the test program src/test/rom/test.c: each test presses the key of
 * one of its cases and reads what the program printed.
 */
public class VmTest {

	private Phone phone;
	private VmScreen vm;

	@Before
	public void start() throws Exception {
		phone = Phone.start();
		vm = phone.run("/test.mvm");
	}

	/** Presses key, and waits for the output to match regex. */
	private Matcher press(int key, String regex) {
		// Clearing the output first makes the match come from this key's output alone.
		phone.out.setLength(0);
		vm.keyPressed(key);
		return phone.await(regex);
	}

	private static String q(String text) {
		return java.util.regex.Pattern.quote(text);
	}

	@Test
	public void processor() throws Exception {
		press(1, q("0x87654328 0x789abce6 0x07600320 0x8ff54ff1 0x88954cd1 0x700ab00e 0x00000001 0x00000000 "
				+ "0x00000001 0x00000001 0x00004321 0x00008007 0x8765bcde 0x87654320 0x12340000 0x76543210 0x08765432 "
				+ "0xf8765432 0x76543210 0x08765432 0xf8765432 \n"
				+ "0x00000001 0x69d0369d 0x8765431f 0x69d0369d 0xfffffffd 0xeec552bc 0x00000001 0x13579be0 0x00000002 "
				+ "0x69d0369f 0x69d0369d 0x87654321 0x00000005 0x0000001d 0x00000001 \n"
				+ "0xffffffff 0x000000ff 0xffff80ff 0x000080ff 0x12347f5a 0x1112347f 0xbbccdd5a 0x443322aa 0x00001a7f "
				+ "0x00000000 0x00001a6d 0xeec552bc 0x00000001 \n"));
	}

	@Test
	public void endedProgramRunsNoMoreSteps() throws Exception {
		// Each end key stops the program, so key 40 afterward must print nothing.
		for (int end = 2; end <= 3; end++) { // message 1, then break
			vm = phone.run("/test.mvm");
			phone.out.setLength(0);
			vm.keyPressed(end);
			vm.keyPressed(40);
			Phone.idle(vm);
			assertEquals("", phone.out.toString());
		}
	}

	@Test
	public void input() throws Exception {
		phone.out.setLength(0);
		vm.keyPressed(35);
		vm.pointerPressed(3, 4);
		vm.pointerDragged(5, 6);
		vm.pointerReleased(7, 8);
		// A release on a key with no handler must print nothing.
		vm.keyReleased(35); // its slot holds the "no handler" value
		vm.keyPressed(36);
		phone.await("key 36\n");
		// (the phone may paint the canvas meanwhile, which sends a repaint)
		assertEquals("key 35\npress 3 4\ndrag 5 6\nrelease 7 8\nkey 36\n", phone.out.toString().replaceAll("repaint\n", ""));
	}

	@Test
	public void timersAndData() throws Exception {
		press(7, "t0 t10a t10b t30\n");
		phone.out.setLength(0);
		// The trailing NUL ends the text where the program reads it.
		vm.postData("hi\0".getBytes());
		phone.await("data hi\n");
		press(8, "collect 1\n");
		phone.out.setLength(0);
		vm.postData(new byte[] { 1, 2 });
		phone.await("vector 1\n");
	}

	@Test
	public void screen() throws Exception {
		phone.out.setLength(0);
		Display.getDisplay(phone.midlet).setCurrent(new Form("other"));
		phone.await("hidden\n");
		// While the width differs from the first one, paint shows the placeholder and sends nothing
		// (hidden here, as the phone's own paint would flush without end); the width back, a repaint.
		vm.sizeChanged(vm.getWidth() + 8, vm.getHeight());
		phone.out.setLength(0);
		// Pixel 0 being opaque black shows the placeholder instead of the program's screen.
		assertEquals(0xFF000000, Phone.screen(vm)[0]);
		vm.sizeChanged(vm.getWidth(), vm.getHeight());
		Phone.idle(vm);
		assertEquals("", phone.out.toString());
		Phone.screen(vm);
		phone.await("repaint\n");
	}

	@Test
	public void drawing() throws Exception {
		Matcher m = press(9, "(\\d+) 1 20 10 4 2 (\\d+) 0 (\\d+)\n");
		assertEquals(Font.getDefaultFont().stringWidth("Hello"), Integer.parseInt(m.group(2)));
		// Groups 1 and 3 are both the image's handle and must agree.
		assertEquals(m.group(1), m.group(3));
		int[] image = Phone.pixels((Image) vm.handles[Integer.parseInt(m.group(1))]);
		assertEquals(0xFFFF0000, image[2 * 20 + 2]); // fillRect
		assertEquals(0xFF0000FF, image[9 * 20 + 15]); // drawLine
		assertEquals(0xFFFF0000, image[10]); // drawImage
		assertEquals(0xFF00FF00, image[12]);
		assertEquals(0xFF00FF00, image[4 * 20 + 17]); // drawRegion, translated
		assertEquals(0xFF0000FF, image[4 * 20 + 18]); // fillRect inside the clip
		assertEquals(0xFFFFFFFF, image[4 * 20 + 15]); // and outside it
		assertEquals(0xFF00FF00, Phone.screen(vm)[5 * vm.getWidth() + 5]); // flushed to the screen
	}

	@Test
	public void ninePatchFrames() throws Exception {
		Matcher m = press(10, "(\\d+) 9 7\n");
		int[] image = Phone.pixels((Image) vm.handles[Integer.parseInt(m.group(1))]);
		// region i is filled with 0xFF000000 | 0x101010 * (i + 1); {x, y, region}, -1 untouched
		int[][] expected = { { 1, 1, 0 }, { 5, 1, 1 }, { 28, 1, 2 }, { 1, 5, 3 }, { 5, 5, 4 }, { 28, 5, 5 }, { 28, 20, 5 },
				{ 31, 20, -1 }, { 1, 28, 6 }, { 5, 27, 7 }, { 28, 28, 8 }, // frame at 0, 0, 30 x 30
				{ 1, 33, 0 }, { 5, 33, 1 }, { 28, 33, 2 }, // bar at 0, 32, 30 wide
				{ 36, 2, 4 }, // tile 4 at 34, 0
				{ 39, 12, 5 }, { 35, 13, -1 } }; // tile 5 (3 x 6) turned by 90 degrees at 40, 10
		for (int i = 0; i < expected.length; i++) {
			int region = expected[i][2];
			// The image is 40 pixels wide, so the pixel at x, y is at y * 40 + x.
			assertEquals("at " + expected[i][0] + ", " + expected[i][1], region < 0 ? 0xFFFFFFFF : 0xFF000000 | 0x101010 * (region + 1),
					image[expected[i][1] * 40 + expected[i][0]]);
		}
	}

	@Test
	public void bitmapFonts() throws Exception {
		// widths AB: 3 + 1 + 4; then spacing 2: 9; height 5, spacing 2, line spacing 3
		Matcher m = press(11, "(\\d+) 8 9 5 2 3\n");
		// The image is 30 pixels wide, so the pixel at x, y is at y * 30 + x.
		int[] image = Phone.pixels((Image) vm.handles[Integer.parseInt(m.group(1))]);
		assertEquals(0xFF000000, image[2 * 30 + 1]); // A
		assertEquals(0xFFFFFFFF, image[2 * 30 + 3]); // spacing
		assertEquals(0xFF0000FF, image[2 * 30 + 5]); // B
		assertEquals(0xFF000000, image[11 * 30 + 1]); // bounded: "AB" on the first line
		assertEquals(0xFFFFFFFF, image[12 * 30 + 12]); // not " AB" beside it
		assertEquals(0xFF000000, image[17 * 30 + 1]); // but on the next, 5 + 2 lower
		assertEquals(0xFF0000FF, image[18 * 30 + 5]);
		assertEquals(0xFFFF0000, image[2 * 30 + 21]); // recoloured A
	}

	@Test
	public void memoryAndText() throws Exception {
		press(4, q("1 0 0x11111111 1 1\n[-5] [-05] [007] [4294967296] [str] [x] [0x000000ab] [%]\n"));
		Matcher m = press(5, "aabcdf 7 -142857142857 -1\n(\\d+) 1 1\n\\[DESC\\]\\[\\]\n");
		// The printed time must be within a minute of the test's clock.
		assertTrue(Math.abs(Long.parseLong(m.group(1)) - System.currentTimeMillis()) < 60000);
	}

	@Test
	public void byteVectors() throws Exception {
		press(6, "2 3 abc QZc 1 0\n");
	}

	@Test
	public void textInput() throws Exception {
		String[] typed = { "new", "other" };
		Command[] commands = { new Command("Ok", Command.OK, 0), new Command("Cancel", Command.CANCEL, 0) };
		for (int i = 0; i < 2; i++) {
			phone.out.setLength(0);
			vm.keyPressed(12);
			while (!(Display.getDisplay(phone.midlet).getCurrent() instanceof TextBox))
				Thread.sleep(10);
			TextBox box = (TextBox) Display.getDisplay(phone.midlet).getCurrent();
			assertEquals(i == 0 ? "old" : "new", box.getString());
			box.setString(typed[i]);
			// The box shows before the program waits for it, so a command may come too early.
			for (int t = 0; t < 100 && !phone.out.toString().contains("text new\n"); t++) {
				vm.commandAction(commands[i], box);
				Thread.sleep(50);
			}
			phone.await("text new\n");
			assertFalse(phone.out.toString().contains("hidden")); // none while the box shows
		}
	}

	@Test
	public void sound() throws Exception {
		Matcher m = press(13, "sound (\\d+) 0 1\n");
		assertFalse(Player.muted);
		Field supported = Player.class.getDeclaredField("mediaSupported");
		supported.setAccessible(true);
		assertTrue(supported.getBoolean(null)); // the media version property gives 1.2
		Player player = (Player) vm.handles[Integer.parseInt(m.group(1))];
		Field field = Player.class.getDeclaredField("player");
		field.setAccessible(true);
		javax.microedition.media.Player media = (javax.microedition.media.Player) field.get(player);
		Display.getDisplay(phone.midlet).setCurrent(new Form("other"));
		phone.await("hidden\n");
		// media is null when no player could be made, and then only the handle is checked.
		if (media != null)
			assertTrue(media.getState() != javax.microedition.media.Player.STARTED);
		press(14, "released\n");
		// Releasing the sound clears its handle slot.
		assertNull(vm.handles[Integer.parseInt(m.group(1))]);
		if (media != null)
			assertEquals(javax.microedition.media.Player.CLOSED, media.getState());
	}
}
