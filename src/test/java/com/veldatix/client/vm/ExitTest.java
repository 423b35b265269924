package com.veldatix.client.vm;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

/** Exit and URL (message 17), apart from the other tests: an exit ends the MIDlet. */
public class ExitTest {

	@Test
	public void exitAndUrl() throws Exception {
		Phone phone = Phone.start();
		VmScreen vm = phone.run("/test.mvm");
		vm.keyPressed(17);
		vm.keyPressed(40);
		phone.await("key 40\n");
		while (phone.request == null)
			Thread.sleep(10);
		assertEquals("http://localhost/", phone.request);
		// The URL was requested from a thread other than the one that prints the program's output.
		assertNotSame(phone.printer, phone.requestThread);
		vm.start(); // a restart runs the program's loop, and opens no URL again
		vm.keyPressed(41);
		phone.await("key 41\n");
		int exits = phone.exits;
		vm.keyPressed(16); // an empty text
		vm.keyPressed(15); // 0
		Phone.idle(vm);
		// Keys 16 and 15 each exit once. Exits are only counted, which is why this test can go on
		// after the first.
		assertEquals(exits + 2, phone.exits);
	}
}
