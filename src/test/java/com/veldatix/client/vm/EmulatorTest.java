/*
 * Tests the Emulator MIDlet through the one shared Phone, which Phone.start creates on first use
 * and returns thereafter. Helpers put a best score into the record store and restart the MIDlet,
 * press keys on the VM canvas, and read back the newest saved record. Each helper that touches the
 * screen first waits through Phone.idle, so the VM has handled every queued event before the test
 * looks.
 */
package com.veldatix.client.vm;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Emulator MIDlet on the shipped ROM, /rom.mvm. */
public class EmulatorTest {

	private Phone phone;

	@Before
	public void start() throws Exception {
		phone = Phone.start();
	}

	private VmScreen screen() throws Exception {
		VmScreen vm = (VmScreen) Display.getDisplay(phone.midlet).getCurrent();
		// Returns only once this canvas has no queued event or data left, so the caller sees the
		// state after startup.
		Phone.idle(vm);
		return vm;
	}

	/** Saves the three score slots as the MIDlet's record, and starts the MIDlet again. */
	private VmScreen restart(int best) throws Exception {
		RecordStore.deleteRecordStore("records");
		RecordStore rs = RecordStore.openRecordStore("records", true);
		// Bytes 2 and 3 hold the low 16 bits of best, high byte first: 300 is 0x012C, giving bytes
		// 1 and 44.
		rs.addRecord(new byte[] { 0, 0, (byte) (best >> 8), (byte) best, 0, 0, 0, 0, 0, 0, 0, 0 }, 0, 12);
		rs.closeRecordStore();
		// The old canvas must be idle before startApp replaces it, because hiding it posts an
		// event that must not meet a running step.
		Phone.idle(Display.getDisplay(phone.midlet).getCurrent());
		phone.midlet.startApp();
		return screen();
	}

	private int saved() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("records", false);
		// The next ID less one is the most recently added record.
		byte[] b = rs.getRecord(rs.getNextRecordID() - 1);
		rs.closeRecordStore();
		return Emulator.readInt(phone.midlet, b, 0);
	}

	private static void type(VmScreen vm, String keys) throws Exception {
		// Each char is passed as its key code, so '#' sends 35.
		for (int i = 0; i < keys.length(); i++)
			vm.keyPressed(keys.charAt(i));
		Phone.idle(vm);
	}

	@Test
	public void startShowsScoreAndSavedBest() throws Exception {
		VmScreen vm = restart(300);
		Image expected = Image.createImage(vm.getWidth(), vm.getHeight());
		Graphics g = expected.getGraphics();
		g.setColor(0x203050);
		g.fillRect(0, 0, vm.getWidth(), vm.getHeight());
		g.setColor(0xFFFFFF);
		g.drawString("Score 0", vm.getWidth() / 2, vm.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
		g.drawString("Best 300", vm.getWidth() / 2, vm.getHeight() / 2 + 24, Graphics.HCENTER | Graphics.TOP);
		assertArrayEquals(Phone.pixels(expected), Phone.screen(vm));
	}

	@Test
	public void betterScoresAreSaved() throws Exception {
		phone.scoreOrder("DESC"); // higher is better
		VmScreen vm = restart(42);
		type(vm, "5#");
		assertEquals(42, saved());
		type(vm, "99999#");
		assertEquals(50, saved());
		phone.scoreOrder("ASC"); // lower is better
		vm = restart(42);
		type(vm, "5#");
		assertEquals(5, saved());
		type(vm, "9#");
		assertEquals(5, saved());
		vm = restart(0); // an empty slot takes any score
		type(vm, "7#");
		assertEquals(7, saved());
		// Puts back the order the JAD file starts with, so later tests see DESC again.
		phone.scoreOrder("DESC");
	}

	@Test
	public void helpAndBack() throws Exception {
		VmScreen vm = screen();
		vm.keyPressed('*');
		// Polls without a time limit until the help Form replaces the canvas.
		while (!(Display.getDisplay(phone.midlet).getCurrent() instanceof Form))
			Thread.sleep(10);
		Form help = (Form) Display.getDisplay(phone.midlet).getCurrent();
		assertEquals("Help", help.getTitle());
		assertEquals(5, help.size());
		assertEquals("#", ((StringItem) help.get(2)).getLabel());
		assertEquals("Saves the score when it beats the best one.", ((StringItem) help.get(2)).getText());
		phone.midlet.commandAction(new Command("Back", Command.BACK, 0), help);
		// Back must bring back this same canvas, not a new one.
		while (Display.getDisplay(phone.midlet).getCurrent() != vm)
			Thread.sleep(10);
	}

	@Test
	public void splashQuery() throws Exception {
		VmScreen vm = screen();
		int handle = vm.query(15);
		assertTrue(handle > 0);
		assertEquals(16, ((Image) vm.handles[handle]).getWidth());
	}
}
