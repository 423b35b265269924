/*
 * Starts the VM screen on the /rom.mvm resource, restores twelve bytes of saved scores from the
 * "records" store and posts them to the machine as a 13-byte message whose first byte is 6. The
 * score array is static and shared; VmScreen reads and updates it through getScoreBytes and
 * readInt, then persists it with saveRecords.
 */
package com.veldatix.client.vm;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Emulator extends MIDlet implements CommandListener {
	private VmCanvas vmScreen = null;

	/**
	 * Three 4-byte big-endian scores; slot n occupies bytes n*4 to n*4+3.
	 */
	private static final byte scoreBytes[] = new byte[12];

	protected void startApp() {

		vmScreen = new VmScreen(this,this, this);
		Display.getDisplay(this).setCurrent(vmScreen);
		vmScreen.loadResource("/rom.mvm");
		vmScreen.start();
		try {
			RecordStore rs = RecordStore.openRecordStore("records", true);
			RecordEnumeration enu = rs.enumerateRecords(null, null, false);
			// Only the first record is read; a record shorter than 12 bytes makes arraycopy throw,
			// which the catch below swallows.
			byte b[] = enu.hasNextElement() ? enu.nextRecord() : null;
			if (b != null) {
				System.arraycopy(b, 0, scoreBytes, 0, scoreBytes.length);
			}
			enu.destroy();
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		// message id followed by the saved scores
		byte b[] = new byte[13];
		b[0] = 6;
		System.arraycopy(scoreBytes, 0, b, 1, scoreBytes.length);
		vmScreen.postData(b);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void commandAction(Command c, Displayable d) {
		Display.getDisplay(this).setCurrent(this.vmScreen);
	}

	static int readInt(Emulator e, byte b[], int pos) {
		// Big-endian decode; the masks stop sign extension of the lower bytes, so bytes 00 00 01
		// FF give 511 rather than -1.
		return b[pos] << 24 | b[pos+1] << 16 & 0x00ff0000 | b[pos+2] << 8 & 0x0000ff00 | b[pos+3] & 0x000000ff;
	}

	static byte[] getScoreBytes() {
		return scoreBytes;
	}

	static void saveRecords(Emulator e) {
		try {
			// Deleting first keeps the store to the single record written next, which startApp
			// reads back as its first record.
			RecordStore.deleteRecordStore("records");
		} catch (Exception ex) {
		}
		try {
			RecordStore rs = RecordStore.openRecordStore("records", true);
			rs.addRecord(scoreBytes, 0, scoreBytes.length);
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}
}
