/*
 * Extends VmCanvas with the unknown-message and query callbacks. Message 201 reads a request block
 * in VM memory whose first byte picks a high-score update or a help form, and query command 15
 * loads /splash.png into a free handle slot. Scores are written into Emulator's shared score bytes
 * and stored with Emulator.saveRecords.
 */
package com.veldatix.client.vm;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

final class VmScreen extends VmCanvas
{
	private final Emulator emulator;

	private final Emulator host;

	VmScreen(Emulator emulator,MIDlet midlet, Emulator host)
	{
		super(midlet);
		this.emulator=emulator;
		this.host=host;
	}
	
	public final void unknownMessage() {
		switch(message[2]){
		case 201:
			int offset=readInt(message[29]);
			switch(memory[offset]){
			case 4:
				int score=Emulator.readInt(emulator,memory,offset+2);
				// Byte offset+1 is the score slot, shifted left by 2 to index the 12-byte store;
				// the new score is the four bytes from offset+2.
				int oldScore=Emulator.readInt(emulator,Emulator.getScoreBytes(),memory[offset+1]<<2);
				// "ASC" keeps the lowest score, treating an old 0 as an empty slot; any other
				// value keeps the highest. With old 120 and new 95, ASC stores 95 while the other
				// mode keeps 120.
				if(emulator.getAppProperty("X-Multiby-Score").equals("ASC")){
				        if(score<oldScore || oldScore==0){
				        	System.arraycopy(memory,offset+2,Emulator.getScoreBytes(),memory[offset+1]<<2,4);
				                Emulator.saveRecords(emulator);
				        }
				}
				else{
				        if(score>oldScore){
				        	System.arraycopy(memory,offset+2,Emulator.getScoreBytes(),memory[offset+1]<<2,4);
				                Emulator.saveRecords(emulator);
				        }
				}
				break;
			case 10:
				InputStream is=null;
				try{
					is = this.getClass().getResourceAsStream("/help.txt");
					Vector lines=new Vector();
					StringBuffer sb=new StringBuffer();
					// Each byte is cast straight to char, and lines split on '\n' only.
					int ib=is.read();
					while(ib>=0){
						if(ib=='\n'){
							lines.addElement(sb.toString());
							sb=new StringBuffer();
						}
						else sb.append((char)ib);
						ib=is.read();
					}
					if(sb.length()>0) lines.addElement(sb.toString());
					Form f=new Form(lines.elementAt(0).toString());
					for(int i=1; i+1<lines.size(); i+=2)
						f.append(new StringItem(lines.elementAt(i).toString(),lines.elementAt(i+1).toString()));
					f.addCommand(new Command("Back",Command.BACK,0));
					// Back reaches Emulator.commandAction, which shows the VM screen again.
					f.setCommandListener(host);
					Display.getDisplay(host).setCurrent(f);
				}
				catch(Exception e){}
				finally{
					try{ if(is!=null) is.close(); }
					catch(Exception e){}
				}
				break;
			}
			break;
		}
	}

	protected final int query(int cmd)
	{
		int h=0;
		switch(cmd)
		{
			case 15:
				Image img = null;
				try
				{
					img = Image.createImage("/splash.png");
				}
				catch(Exception e)
				{
				}
				if(img == null)
				{
					// 0 is returned for a missing image and for any other command, so callers read
					// 0 as no handle.
					h = 0;
				}
				else
				{
					h = allocHandle();
					handles[h] = img;
				}
				break;
			default:
				break;
		};
		return h;
	}
}
