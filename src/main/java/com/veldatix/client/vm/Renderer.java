/*
 * Gives drawing code the Graphics of a VmCanvas and a flush that calls flushGraphics on it.
 */
package com.veldatix.client.vm;

import javax.microedition.lcdui.Graphics;

public final class Renderer {

	private final VmCanvas target;

	public Renderer(VmCanvas target) {
		this.target = target;
	}

	public final Graphics getGraphics() {
		return VmCanvas.graphicsOf(target);
	}

	public final void flush() {
		target.flushGraphics();
	}
}
