/*
 * Wraps a sound clip held as bytes and plays it through the mobile media API, doing nothing while
 * the static muted flag is set. When the reported media version parses to 12 or more, each
 * instance builds its own player once, and started players go into a shared static list so stopAll
 * can stop and deallocate them together. Otherwise one shared fallback player is closed and
 * rebuilt from the bytes on every play call, and stopAll or stop close it.
 */
package com.veldatix.client.vm;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.PlayerListener;

public final class Player implements PlayerListener
{
	// true when the reported media API version is at least 1.2
	private static final boolean mediaSupported;
	protected static boolean muted = false;
	static
	{
		String s = System.getProperty("microedition.media.version");
		boolean b = false;
		if(s != null && s.length() > 0)
		{
			int v = 0;
			int i;
			// Digits are joined and everything else skipped, so "1.2" gives 12 and passes while
			// "1.0" gives 10 and fails.
			for(i = 0; i < s.length(); ++i)
			{
				char c = s.charAt(i);
				if(Character.isDigit(c))
				{
					v = v * 10 + c - '0';
				}
			}
			if(v >= 12)
			{
				b = true;
			}
		}
		mediaSupported = b;
	}
	private javax.microedition.media.Player player = null;
	private final byte[] data;
	private final String mimeType;

	private static final Vector activePlayers = new Vector();
	private static final String mimeTypes[] = new String[]
	{
		"audio/x-wav", "audio/midi", "audio/mpeg"
	};
	private static javax.microedition.media.Player fallbackPlayer = null;

	public Player(byte[] data, int mime)
	{
		this.data = data;
		// mime indexes mimeTypes: 0 is WAV, 1 MIDI, 2 MPEG; any other value throws
		// ArrayIndexOutOfBoundsException.
		this.mimeType = mimeTypes[mime];
		if(mediaSupported)
		{
			try
			{
				// A creation failure is swallowed and leaves player null.
				player = Manager.createPlayer(new ByteArrayInputStream(data), mimeType);
				player.addPlayerListener(this);
			}
			catch(Exception e)
			{
			}
		}
	}

	public final synchronized void play(boolean multiple)
	{
		if(muted)
		{
			return;
		}
		try
		{
			if(mediaSupported)
			{
				// When multiple is true, every tracked player is stopped first, so this clip plays
				// alone.
				if(multiple)
				{
					stopAll();
				}
				if(player != null && !activePlayers.contains(player))
				{
					activePlayers.addElement(player);
				}
				try
				{
					// A clip still playing is stopped and, if it falls back to PREFETCHED,
					// deallocated, so the realize and prefetch steps below bring it back to a
					// startable state.
					if(player.getState() == javax.microedition.media.Player.STARTED)
					{
						player.stop();
						if(player.getState() == javax.microedition.media.Player.PREFETCHED)
						{
							player.deallocate();
						}
					}
					if(player.getState() == javax.microedition.media.Player.UNREALIZED)
					{
						player.realize();
					}
					if(player.getState() == javax.microedition.media.Player.REALIZED)
					{
						player.prefetch();
					}
					try
					{
						player.start();
					}
					catch(Throwable e)
					{
						// Any throwable from start becomes a MediaException so the retry path
						// below handles it.
						throw new MediaException("Throwble thown by p.start");
					}
				}
				catch(MediaException e)
				{
					// One retry after freeing all tracked players; a second failure reaches the
					// outer catch and is swallowed.
					stopAll();
					if(player.getState() == javax.microedition.media.Player.UNREALIZED)
					{
						player.realize();
					}
					if(player.getState() == javax.microedition.media.Player.REALIZED)
					{
						player.prefetch();
					}
					player.start();
				}
			}
			else
			{
				if(fallbackPlayer != null)
				{
					fallbackPlayer.stop();
					fallbackPlayer.close();
				}
				// The previous fallback player was closed above, so at most one fallback sound
				// exists at a time.
				fallbackPlayer = Manager.createPlayer(new ByteArrayInputStream(data), mimeType);
				fallbackPlayer.start();
			}
		}
		catch(Exception e)
		{
		}
	}

	public static void stopAll()
	{
		if(mediaSupported)
		{
			int i;
			// Each started player is stopped and each prefetched one deallocated; the list is then
			// emptied, and players rejoin it on their next play.
			for(i = 0; i < activePlayers.size(); ++i)
			{
				javax.microedition.media.Player p = (javax.microedition.media.Player) activePlayers.elementAt(i);
				if(p.getState() == javax.microedition.media.Player.STARTED)
				{
					try
					{
						p.stop();
					}
					catch(Throwable e)
					{
					}
				}
				if(p.getState() == javax.microedition.media.Player.PREFETCHED)
				{
					p.deallocate();
				}
			}
			activePlayers.removeAllElements();
		}
		else
		{
			if(fallbackPlayer != null)
			{
				try
				{
					fallbackPlayer.stop();
				}
				catch(Throwable e)
				{
				}
				try
				{
					fallbackPlayer.close();
				}
				catch(Throwable e)
				{
				}
				fallbackPlayer = null;
			}
		}
	}

	public final void stop()
	{
		if(mediaSupported)
		{
			try
			{
				// This closes the instance's own player rather than just stopping it.
				player.stop();
			}
			catch(Throwable e)
			{
			}
			try
			{
				player.close();
			}
			catch(Throwable e)
			{
			}
		}
		else
		{
			// Without media support this stops the shared fallback player, whichever instance
			// started it.
			if(fallbackPlayer != null)
			{
				try
				{
					fallbackPlayer.stop();
				}
				catch(Throwable e)
				{
				}
				try
				{
					fallbackPlayer.close();
				}
				catch(Throwable e)
				{
				}
				fallbackPlayer = null;
			}
		}
	}

	public final synchronized void playerUpdate(javax.microedition.media.Player p, String event, Object eventData)
	{
		// Finished clips leave the tracked list, so stopAll no longer touches them.
		if(event.equals(PlayerListener.END_OF_MEDIA))
		{
			try
			{
				activePlayers.removeElement(p);
			}
			catch(Exception e)
			{
			}
		}
	}
}
