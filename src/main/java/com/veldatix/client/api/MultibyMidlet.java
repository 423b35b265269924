/*
 * Abstract MIDlet base whose constructor stores the new instance as the only element of its own
 * midlet list.
 */
package com.veldatix.client.api;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public abstract class MultibyMidlet extends MIDlet {

	private MultibyMidlet self;
	private Vector midlets;
	/**
	 * Construct the midlet
	 */
	public MultibyMidlet(){
		self=this;
		midlets=new Vector();
		midlets.addElement(self);
	}

}
