package com.veldatix.client.vm;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.fail;

/**
 * MicroEmulator started in-process the way org.microemu.app.Headless starts it, running the
 * Emulator MIDlet. It keeps what the programs print, and records the MIDlet's exits and platform
 * requests instead of acting on them.
 */
final class Phone extends Common {

	/**
	 * One phone serves every test in the JVM; start() builds it once.
	 */
	private static Phone phone;

	final StringBuffer out = new StringBuffer();
	Emulator midlet;
	int exits;
	String request;
	Thread requestThread;
	Thread printer;

	private Phone() {
		super(new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return displayComponent; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }

			public java.io.InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				// The context is built inside the super() call, before this exists, so it reaches
				// the instance through the static field.
				phone.requestThread = Thread.currentThread();
				phone.request = url;
				// False tells the MIDlet it need not exit for the request to proceed.
				return false;
			}
		});
	}

	/** The phone, with the MIDlet started on the shipped ROM. */
	static synchronized Phone start() throws Exception {
		if (phone == null) {
			final PrintStream console = System.out;
			phone = new Phone();
			// Every byte printed is kept, and the printing thread is recorded. The stream
			// autoflushes, so output appears as soon as it is printed.
			System.setOut(new PrintStream(new OutputStream() {
				public void write(int b) {
					phone.printer = Thread.currentThread();
					// Each byte becomes one char, so only ASCII output reads back intact.
					phone.out.append((char) b);
					console.write(b);
				}
			}, true));
			File jad = File.createTempFile("phone", ".jad");
			jad.deleteOnExit();
			FileWriter w = new FileWriter(jad);
			// The score order starts as DESC; scoreOrder changes it later.
			w.write("MIDlet-Name: VM\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0\nX-Multiby-Score: DESC\n");
			w.close();
			phone.initParams(new ArrayList(Arrays.asList("--usesystemclassloader", "--rms", "memory", "--propertiesjad",
					jad.getPath(), Emulator.class.getName())), new DeviceEntry("Default device", null,
					"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			phone.initMIDlet(true);
			// The MIDlet gets up to 200 × 50 ms = 10 s to appear.
			for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof Emulator); i++)
				Thread.sleep(50);
			phone.midlet = (Emulator) MIDletBridge.getCurrentMIDlet();
		}
		return phone;
	}

	public void notifyDestroyed(MIDletContext context) {
		// The exit is counted instead of destroying the MIDlet, which keeps the MIDlet usable for
		// later tests.
		exits++;
	}

	void scoreOrder(String order) {
		jad.getMainAttributes().putValue("X-Multiby-Score", order);
	}

	/** A VmScreen on a test ROM, started as Emulator.startApp starts one. */
	VmScreen run(String rom) throws Exception {
		idle(Display.getDisplay(midlet).getCurrent());
		VmScreen vm = new VmScreen(midlet, midlet, midlet);
		Display.getDisplay(midlet).setCurrent(vm);
		vm.loadResource(rom);
		// The output is cleared after loading, so await sees only what this run prints.
		out.setLength(0);
		vm.start();
		await("ready\n");
		return vm;
	}

	/**
	 * Waits until vm runs no step and has no event queued. Hiding a canvas posts an event from the
	 * phone's event thread, which must not meet a step that flushes the screen.
	 */
	static void idle(Object vm) throws Exception {
		Field lock = VmCanvas.class.getDeclaredField("queueLock");
		Field events = VmCanvas.class.getDeclaredField("events");
		Field data = VmCanvas.class.getDeclaredField("pendingData");
		lock.setAccessible(true);
		events.setAccessible(true);
		data.setAccessible(true);
		for (;;) {
			// The queues are read under VmCanvas's own static lock, so both are seen at the same
			// moment.
			synchronized (lock.get(null)) {
				// A current screen that is not a VmCanvas counts as idle.
				if (!(vm instanceof VmCanvas) || ((Vector) events.get(vm)).isEmpty() && ((Vector) data.get(vm)).isEmpty())
					return;
			}
			Thread.sleep(10);
		}
	}

	/** Waits until the printed output matches regex, and returns the match. */
	Matcher await(String regex) {
		Pattern pattern = Pattern.compile(regex);
		try {
			// Output gets up to 100 × 50 ms = 5 s to match.
			for (int i = 0; i < 100; i++) {
				// This searches all output so far, so text printed before the call also matches;
				// callers clear out first.
				Matcher m = pattern.matcher(out.toString());
				if (m.find())
					return m;
				Thread.sleep(50);
			}
		} catch (InterruptedException e) {
		}
		fail("no " + regex + " in: " + out);
		return null;
	}

	/** What vm shows: its paint into an image of its size. */
	static int[] screen(VmCanvas vm) {
		Image shot = Image.createImage(vm.getWidth(), vm.getHeight());
		// This paints straight into an offscreen image, without going through the phone's display.
		vm.paint(shot.getGraphics());
		return pixels(shot);
	}

	/** The colour of each pixel, 0xAARRGGBB, row by row. */
	static int[] pixels(Image image) {
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}
}
