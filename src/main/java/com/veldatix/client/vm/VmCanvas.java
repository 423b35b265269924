/*
 * Hosts a virtual machine whose state lives in one byte array: loadResource reads a
 * length-prefixed resource into data blocks and seeds memory from block 0, and start then launches
 * a thread that runs run() as an event loop. Input callbacks, timers and posted data are queued
 * under the shared queueLock. The loop delivers them one at a time by copying a handler value from
 * the table at base into base, filling argument slots from base + 28, and stepping between
 * beginStep and endStep. execute() serves the machine's requests, chosen by message[2] with
 * arguments at message[29], covering drawing, a handle table, a first-fit heap in the upper half
 * of memory, text input and sound. loadResource must run before start.
 */
package com.veldatix.client.vm;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Runnable serves two roles: start runs it as the event loop, and request 17 runs it on a fresh
 * thread only to open appUrl; CommandListener receives the text box's Ok and Cancel.
 */
public class VmCanvas extends unnamed.VmBase implements Runnable, CommandListener {
    private MIDlet midlet;    
    /**
     * Monitor that request 7 waits on while the text box is showing; commandAction notifies it
     * after setting textConfirmed.
     */
    private final Object inputLock = new Object();
    /**
     * Reused for every text request; request 7 replaces its title, maximum size, constraints and
     * initial text each time.
     */
    private final TextBox textBox = new TextBox("","",1,TextField.ANY);
    /**
     * Written by commandAction before it notifies inputLock, then read by request 7 to decide
     * whether the edited text goes back to memory.
     */
    private boolean textConfirmed;

    /**
     * Taken from the renderer in start; request 21 with index 0 points drawTarget back at it.
     */
    private Graphics screenGraphics = null;
    /**
     * Every drawing request goes to this Graphics, which is either the screen or a mutable image
     * chosen by request 21.
     */
    private Graphics drawTarget = null;
    /**
     * Handle index of drawTarget, 0 for the screen; request 21 hands it back so the caller can
     * restore the previous target.
     */
    private int drawTargetIndex;
    /**
     * Handle table indexed by the numbers the machine holds; slot 0 is this canvas, so allocHandle
     * starts at 1 and 0 can serve as a failure result.
     */
    protected Object[] handles = new Object[0];
    /**
     * Address of the event table set by request 0. Handler values sit at base + 4 (key pressed), +
     * 8 (data), + 12 (pointer pressed), + 16 (key released), + 20 (dragged), + 24 (pointer
     * released), + 284 (hidden) and + 292 (size changed). Event arguments go from base + 28, and
     * base itself receives the value for the next step.
     */
    private int base;
    /**
     * Unset-handler marker, read from base + 4 by request 0.
     */
    private int noHandler;
    private Random random = new Random();
    /**
     * Static so a new instance can stop the loop of the previous one; each loop runs only while
     * this field still names its own canvas.
     */
    private static volatile VmCanvas activeVm = null;

    /**
     * Chosen by the flag after the table address in request 0: when set, incoming data is appended
     * to the Vector in handle 1 instead of being copied to base + 28.
     */
    private boolean collectToVector = false;

    /**
     * Byte count read from the resource header; initMemory sizes memory from it.
     */
    private int memorySize = 0;

    /**
     * True from the moment the loop starts until it leaves, so start can wait for this instance's
     * previous loop before launching another.
     */
    private volatile boolean running = false;
    /**
     * Guards the three queues and is shared by all instances; postEvent and clearEvents notify it
     * to wake a loop waiting in run.
     */
    private static Object queueLock = new Object();

    /**
     * Timer entries of {Long expiry, Integer value}, kept in ascending expiry order so the loop
     * only needs to inspect the first.
     */
    private Vector timedEvents = new Vector();
    /**
     * Input entries of {Byte tag, payload}, delivered first in, first out.
     */
    private Vector events = new Vector();
    /**
     * Byte arrays from postData, delivered after any due timer and all queued input.
     */
    private Vector pendingData = new Vector();

    /**
     * URL handed from request 17 to the thread it starts; run opens it and clears it instead of
     * entering the loop.
     */
    private String appUrl = null;

    /**
     * True between showNotify and hideNotify; request 111 plays sound only while this or the
     * current VmCanvas is visible.
     */
    private boolean visible = false;

    /**
     * Longest wait in run when no timer is queued.
     */
    private static long maxWaitMillis = 10000;

    /**
     * Width seen at the first showNotify; whenever screenWidth differs from it, screenReady blocks
     * drawing. Static, so all instances share it.
     */
    private static int initialWidth = 0;
    /**
     * Latest width from showNotify or sizeChanged.
     */
    private static int screenWidth = 0;
    /**
     * Set by sizeChanged and cleared by screenReady once the width matches again, which then posts
     * one size event.
     */
    private static boolean resizePending = false;

    /**
     * Passed this canvas; start takes the screen Graphics from it and request 20 flushes through
     * it.
     */
    private Renderer renderer = new Renderer(this);

    /**
     * Blocks from the resource in file order; block 0 is the initial memory image, and the image,
     * font and player requests name blocks by index.
     */
    private byte[][] dataBlocks = null;

    /**
     * Full-screen mode is set before anything is shown; the text box gets Ok and Cancel commands.
     */
    public VmCanvas(MIDlet midlet) {
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;

        textBox.addCommand(new Command("Ok", Command.OK, 0));
        textBox.addCommand(new Command("Cancel", Command.CANCEL, 0));
        textBox.setCommandListener(this);
    }

    /**
     * Builds fresh memory for a run; releaseAllHandles comes first so sounds from an earlier run
     * stop and the handle table holds only the canvas again.
     */
    private void initMemory() {
        releaseAllHandles();

        memory = new byte[memorySize];

        // Block 0 is laid in from address 0 and must not be longer than memory; any of its bytes
        // at or past memory.length / 2 + 16 are overwritten by the heap header. With 1024 bytes
        // the header sits at 528 and records 492, so the free block ends exactly at 1024.
        System.arraycopy(dataBlocks[0], 0, memory, 0, dataBlocks[0].length);

        // Sets up the whole heap as one free block from 16 bytes past the midpoint to the end of
        // memory, less its 4-byte header. Its 24-bit size is stored in three bytes by
        // writeBlockHeader, so this value must stay below 2^24.
        writeBlockHeader(memory.length / 2 + 16, (byte) 0, memory.length / 2 - 20);
    }

    /**
     * Reads the resource as one int that is skipped, the memory size, a UTF string that is
     * skipped, then blocks each preceded by an int length, and rebuilds memory from them.
     */
    public final void loadResource(String resourcePath) {
        InputStream is = getClass().getResourceAsStream(resourcePath);
        DataInputStream dataInput = is instanceof DataInputStream ? (DataInputStream) is : new DataInputStream(is);
        Vector blocks = new Vector();

        try {
            dataInput.readInt();
            memorySize = dataInput.readInt();
            dataInput.readUTF();

            // length-prefixed data blocks follow until the end of the stream
            for (int len = dataInput.readInt();; len = dataInput.readInt()) {
                // The loop has no exit test; readInt or readFully throwing EOFException, an
                // IOException, at the end of the stream stops it, and the catch keeps the blocks
                // read so far. A block cut short is dropped because readFully throws before
                // addElement.
                byte[] data = new byte[len];
                dataInput.readFully(data);
                blocks.addElement(data);
            }
        } catch (IOException ex) {
        } finally {
            try {
                dataInput.close();
            } catch (IOException e) {
            }
        }
        dataBlocks = new byte[blocks.size()][];
        for (int i = 0; i < dataBlocks.length; i++) {
            dataBlocks[i] = (byte[]) blocks.elementAt(i);
        }
        // memorySize must be read by now, since initMemory allocates that many bytes.
        initMemory();
    }

    /**
     * Points drawing at the screen, resets handles, stops any running loop, launches a new loop
     * thread and runs one step of the machine.
     */
    public final void start() {
        screenGraphics = renderer.getGraphics();
        drawTarget = screenGraphics;
        drawTargetIndex = 0;

        handles = new Object[16];
        handles[0] = this;

        // Another instance's queued events are discarded so nothing more is delivered to it.
        if (activeVm != this && activeVm != null) {
            activeVm.clearEvents();
            releaseAllHandles();
        }
        // Clearing activeVm makes every running loop fail its while test; the notify in
        // clearEvents wakes a waiting one so it notices.
        activeVm = null;

        clearEvents();
        // Busy-waits only on this instance's own flag, so a restart does not run two loops of this
        // canvas at once.
        while (running) {
            Thread.yield();
        }
        // Set before the thread starts; otherwise the new loop could find activeVm is not this
        // canvas and leave at once.
        activeVm = this;

        new Thread(this).start();

        // One step runs on the calling thread before any event, bracketed by beginStep and endStep
        // like every delivery in run.
        beginStep();
        endStep();
    }

    /**
     * Empties all queues and wakes a waiting loop so it rechecks activeVm and the queues.
     */
    private void clearEvents() {
        timedEvents.removeAllElements();
        events.removeAllElements();
        pendingData.removeAllElements();
        synchronized (queueLock) {
            queueLock.notify();
        }
    }

    /**
     * Queues an event and wakes the loop. A nonzero timeout makes it a timer and the tag is
     * ignored; otherwise tag 2 goes to pendingData and any other tag to events.
     */
    private void postEvent(byte tag, Object value, long timeoutMillis) {
        synchronized (queueLock) {
            if (timeoutMillis != 0) {
                long expiry = System.currentTimeMillis() + timeoutMillis;
                boolean queued = false;
                // Inserts before the first entry expiring strictly later, so equal expiries keep
                // posting order: with 100 and 200 queued, a new 200 lands after the old 200 and a
                // new 150 lands between them.
                for (int i = 0; i < timedEvents.size(); i++) {
                    Object[] timed = (Object[]) timedEvents.elementAt(i);
                    if (expiry < ((Long) timed[0]).longValue()) {
                        timedEvents.insertElementAt(new Object[]{new Long(expiry), value}, i);
                        queued = true;
                        break;
                    }
                }
                if (!queued) {
                    timedEvents.addElement(new Object[]{new Long(expiry), value});
                }
            } else {
                if (tag == 2) { // incoming data
                    pendingData.addElement(value);
                } else {
                    events.addElement(new Object[]{new Byte(tag), value});
                }
            }
            queueLock.notify();
        }
    }

    /**
     * Either opens appUrl and returns, or runs the event loop until activeVm no longer names this
     * canvas. Each pass delivers at most one item, in priority order: a due timer, then the oldest
     * input event, then the oldest pending data; with nothing ready it waits.
     */
    public final void run() {
        try {
            synchronized (this) {
                // On the thread started by request 17 this branch opens the URL and returns
                // without touching the loop or running.
                if (appUrl != null) {
                    try {
                        midlet.platformRequest(appUrl);
                    } catch (ConnectionNotFoundException e) {
                        e.printStackTrace();
                    }
                    appUrl = null;
                    return;
                }
            }

            running = true;
            while (activeVm == this) {
                Long expiry = null;
                Object[] event = null;
                // Only the head can be due, since timedEvents is sorted by expiry.
                if (!timedEvents.isEmpty()) {
                    event = (Object[]) timedEvents.elementAt(0);
                    expiry = (Long) event[0];
                }

                if (expiry != null && System.currentTimeMillis() >= expiry.longValue()) {
                    synchronized (queueLock) {
                        beginStep();

                        // The timer's Integer is written straight into base as the value for this
                        // step.
                        writeInt(base, ((Integer) event[1]).intValue());
                        // Removed by identity rather than by index, since an earlier timer may
                        // have been inserted at index 0 after the head was read.
                        timedEvents.removeElement(event);

                        endStep();
                        continue;
                    }
                }

                // Each delivery writes the handler value from the table into base and its
                // arguments from base + 28, then steps; the entry stays queued until after the
                // switch.
                if (!events.isEmpty()) {
                    synchronized (queueLock) {
                        beginStep();
                        event = (Object[]) events.firstElement();
                        Object payload = event[1];
                        // Key codes fill base + 28; pointer events fill x at base + 28 and y at
                        // base + 32. Tag 0 comes from request 3 with a zero delay and carries the
                        // callback value itself.
                        switch (((Byte) event[0]).byteValue()) {
                            case 1: { // key pressed
                                writeInt(base, readInt(base + 4));
                                writeInt(base + 28, ((Integer) payload).intValue());
                                break;
                            }
                            case 4: { // key released
                                writeInt(base, readInt(base + 16));
                                writeInt(base + 28, ((Integer) payload).intValue());
                                break;
                            }
                            case 3: { // pointer pressed
                                writeInt(base, readInt(base + 12));
                                int[] coords = (int[]) payload;
                                writeInt(base + 28, coords[0]);
                                writeInt(base + 28 + 4, coords[1]);
                                break;
                            }
                            case 5: { // pointer dragged
                                writeInt(base, readInt(base + 20));
                                int[] coords = (int[]) payload;
                                writeInt(base + 28, coords[0]);
                                writeInt(base + 28 + 4, coords[1]);
                                break;
                            }
                            case 7: { // pointer released
                                writeInt(base, readInt(base + 24));
                                int[] coords = (int[]) payload;
                                writeInt(base + 28, coords[0]);
                                writeInt(base + 28 + 4, coords[1]);
                                break;
                            }
                            case 8: { // hidden
                                writeInt(base, readInt(base + 284));
                                break;
                            }
                            case 9: { // size changed / repaint
                                writeInt(base, readInt(base + 292));
                                break;
                            }
                            case 0: { // direct callback value
                                writeInt(base, ((Integer) payload).intValue());
                                break;
                            }
                            case 6: {
                                return;
                            }
                        }
                        // Tags not matched above also reach here, so they are dropped after a step
                        // with base unchanged.
                        events.removeElementAt(0);

                        endStep();
                        continue;
                    }
                }
                // Data waits behind all queued input, so a steady stream of key events delays it.
                if (!pendingData.isEmpty()) {
                    synchronized (queueLock) {
                        beginStep();

                        Object data = pendingData.firstElement();
                        writeInt(base, readInt(base + 8));
                        // In vector mode handle 1 must hold a Vector; in memory mode the whole
                        // array is copied to base + 28 with no length written, so the area from
                        // there must be large enough.
                        if (collectToVector) // data buffer
                        {
                            ((Vector) handles[1]).addElement(data);
                        } else // memory copy
                        {
                            System.arraycopy(((byte[]) data), 0, memory, base + 28, ((byte[]) data).length);
                        }
                        pendingData.removeElementAt(0);

                        endStep();
                        continue;
                    }
                }
                // Waits for the head timer's remaining time, or maxWaitMillis when there is none.
                // With a timer due in 300 ms the wait is 300; when it is already due the timeout
                // is 0 and the loop goes round without waiting.
                synchronized (queueLock) {
                    try {
                        long timeout = maxWaitMillis;
                        if (expiry != null) {
                            timeout = expiry.longValue() - System.currentTimeMillis();
                            if (timeout < 0) {
                                timeout = 0;
                            }
                        }
                        if (timeout > 0 && timeout <= maxWaitMillis) {
                            queueLock.wait(timeout);
                        }
                    } catch (InterruptedException ex) {
                    }
                }
            }
            // start spins on this flag until the old loop has fully exited.
            running = false;
        } catch (OutOfMemoryError e) {
            // Logged and rethrown so the thread still ends with the error.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Gatekeeper for drawing: while the width differs from the one first shown it paints a black
     * screen with a centred prompt and returns false. Shown first at 240 wide, a change to 320
     * blocks drawing; back at 240 it returns true and, since sizeChanged set resizePending, posts
     * one size event (tag 9).
     */
    private boolean screenReady(Graphics g) {
        if (initialWidth != 0 && initialWidth != screenWidth) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, getHeight());
            g.setColor(0xFFFFFF);
            g.drawString("Please switch screen back", screenWidth / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
            flushGraphics();
            return false;
        } else {
            if (resizePending) {
                resizePending = false;
                postEvent((byte) 9, null, 0);
            }
            return true;
        }
    }

    /**
     * The first call fixes initialWidth; later calls only repaint, which goes through screenReady
     * again.
     */
    public void showNotify() {
        if (initialWidth == 0) {
            initialWidth = getWidth();
            screenWidth = initialWidth;
        } else {
            repaint();
        }
        visible = true;
    }

    /**
     * Only width changes count; a height-only change neither sets resizePending nor repaints.
     */
    public void sizeChanged(int w, int h) {
        if (screenWidth != w) {
            resizePending = true;
            screenWidth = w;
            repaint();
        }
    }

    /**
     * After the base class paints, a nonzero vmState queues a size event, so such a repaint also
     * gives the machine a step through the handler at base + 292.
     */
    public void paint(Graphics g) {
        if (screenReady(g)) {
            super.paint(g);
            if (vmState != 0) {
                postEvent((byte) 9, null, 0);
            }
        }
    }

    /**
     * Showing the text box for request 7 also hides this canvas; that case is skipped so the
     * machine is not told it was hidden and sounds keep playing. Only the active instance stops
     * all players and queues the hidden event.
     */
    public void hideNotify() {
        visible = false;
        if (Display.getDisplay(midlet).getCurrent() != this.textBox) {
            if (activeVm == this) {
                Player.stopAll();
                postEvent((byte) 8, null, 0);
            }
        }
    }

    public void keyPressed(int keyCode) {
        // Each input event is queued only if its handler slot differs from noHandler, the value
        // slot base + 4 held when the table was set up.
        if (readInt(base + 4) != noHandler) {
            postEvent((byte) 1, new Integer(keyCode), 0);
        }
    }

    /**
     * Same handler check as keyPressed, against the key-released slot at base + 16.
     */
    public void keyReleased(int keyCode) {
        if (readInt(base + 16) != noHandler) {
            postEvent((byte) 4, new Integer(keyCode), 0);
        }
    }

    /**
     * Pointer events carry an int[] {x, y} that the loop writes to base + 28 and base + 32.
     */
    public void pointerPressed(int x, int y) {
        if (readInt(base + 12) != noHandler) {
            postEvent((byte) 3, new int[]{x, y}, 0);
        }
    }

    public void pointerDragged(int x, int y) {
        if (readInt(base + 20) != noHandler) {
            postEvent((byte) 5, new int[]{x, y}, 0);
        }
    }

    public void pointerReleased(int x, int y) {
        if (readInt(base + 24) != noHandler) {
            postEvent((byte) 7, new int[]{x, y}, 0);
        }
    }

    /**
     * Entry point for incoming bytes; the array is queued as is and handled by the data branch of
     * run.
     */
    public final void postData(byte[] data) {
        postEvent((byte) 2, data, 0);
    }

    /**
     * Serves one request: message[2] selects it and message[29] is the address of its argument
     * block of 4-byte slots; most results overwrite slot 0. An IllegalArgumentException, including
     * the one from unknownMessage, is printed and the request ends; other exceptions leave
     * execute.
     */
    protected final void execute() {
        try {
            switch (message[2]) {
                case 0: { // set up event handler table
                    // The block holds the table address and the vector-mode flag. noHandler is
                    // sampled now, so any handler slot holding the same value the key-pressed slot
                    // holds at this point counts as unset in the input callbacks.
                    base = readInt(message[29]);
                    collectToVector = readInt(message[29] + 4) == 1;
                    noHandler = readInt(base + 4);
                }
                break;
                // Posts a timer with the callback value from slot 0 and the delay in ms from slot
                // 1; a delay of 0 skips timedEvents and queues an immediate tag-0 event instead.
                case 3: { // timer
                    postEvent((byte) 0, new Integer(readInt(message[29])), readInt(message[29] + 4));
                }
                break;
                // Looks up the property named at the address in slot 0 and writes it as
                // null-terminated UTF-8 at base + 28; a missing property or any error yields an
                // empty string, so only the terminator is written.
                case 5: { // application property
                    String result = null;
                    try {
                        result = midlet.getAppProperty(readString(readInt(message[29])));
                    } catch (Throwable e) {
                    }
                    if (result == null) {
                        result = "";
                    }
                    byte[] b = encodeUtf8(result);
                    System.arraycopy(b, 0, memory, base + 28, b.length);
                    memory[base + 28 + b.length] = 0;
                }
                break;
                case 6: { // current time
                    writeLong(readInt(message[29]), System.currentTimeMillis());
                }
                break;
                // Slot 0 points to the title, slot 1 to the initial text, which is also the output
                // buffer, slot 2 is the maximum size and slot 3 the TextField constraints. The
                // calling thread blocks until commandAction fires. On Ok the text is written back
                // null-terminated; on Cancel the buffer is left as it was; this canvas is shown
                // again either way. The buffer needs room for the UTF-8 bytes, which can exceed
                // the character limit, plus the terminator.
                case 7: { // text input
                    textBox.setTitle(readString(readInt(message[29])));
                    textBox.setMaxSize(readInt(message[29] + 8));
                    textBox.setConstraints(readInt(message[29] + 12));
                    textBox.setString(readString(readInt(message[29] + 4)));
                    Display.getDisplay(midlet).setCurrent(textBox);
                    try {
                        synchronized (inputLock) {
                            inputLock.wait();
                        }
                    } catch (InterruptedException e) {
                    }
                    if (textConfirmed) {
                        byte[] b = encodeUtf8(textBox.getString());
                        System.arraycopy(b, 0, memory, readInt(message[29] + 4), b.length);
                        memory[readInt(message[29] + 4) + b.length] = 0;
                    }
                    Display.getDisplay(midlet).setCurrent(this);
                }
                break;
                // Any int, negative values included.
                case 4: { // random
                    writeInt(message[29], random.nextInt());
                }
                break;
                // The format string's address sits in slot 2, with its arguments in the slots
                // after it; slots 0 and 1 are not read.
                case 2: { // print
                    String s = formatString(message[29] + 8);
                    System.out.print(s);
                }
                break;
                case 1: {
                    throw haltError;
                }
                // Accepted and ignored.
                case 10:
                case 11:
                case 26:
                case 87: {
                    // Intentionally empty
                }
                break;
                case 12: {
                    releaseHandle(readInt(message[29]));
                }
                break;
                // Replaces the handle number with query's answer, which is 0 here unless a
                // subclass overrides query.
                case 13: {
                    writeInt(message[29], query(readInt(message[29])));
                }
                break;
                // Replaces the requested size with the user address, or 0 when no free block fits.
                case 14: // Memory Section
                {
                    writeInt(message[29], allocate(readInt(message[29])));
                }
                break;
                case 15: { // free
                    // Steps back from the user address to the block header; allocate hands out
                    // header + 4.
                    int a = readInt(message[29]) - 4;
                    // Merges forward only: if the block right after this one is free, the two
                    // become one free block; otherwise this block is just marked free. Freeing a
                    // 12-byte block followed by a free 84-byte one records 12 + 4 + 84 = 100.
                    int len = readBlockSize(a);
                    if (memory[a + len + 4] == 0) {
                        writeBlockHeader(a, (byte) 0, len + 4 + readBlockSize(a + len + 4));
                    } else {
                        memory[a] = 0;
                    }
                }
                break;
                // Moves the byte count in slot 2 from the source in slot 1 to the destination in
                // slot 0; System.arraycopy copies as if through a temporary array, so overlapping
                // ranges come out right.
                case 9: {
                    System.arraycopy(memory, readInt(message[29] + 4), memory, readInt(message[29]), readInt(message[29] + 8));
                }
                break;
                // Copies up to and including the terminator, so the destination needs room for it.
                case 8: { // strcpy
                    int to = readInt(message[29]);
                    int from = readInt(message[29] + 4);
                    while (memory[from] != 0) {
                        memory[to++] = memory[from++];
                    }
                    memory[to] = memory[from];
                }
                break;
                // Like print, but writes the result as null-terminated UTF-8 to the address in
                // slot 2, with the format address in slot 3.
                case 19: { // formatted string into memory
                    int to = readInt(message[29] + 8);
                    String s = formatString(message[29] + 12);
                    byte[] b = encodeUtf8(s);
                    System.arraycopy(b, 0, memory, to, b.length);
                    memory[to + b.length] = 0;
                }
                break;
                case 16: {
                    // Math.abs leaves Integer.MIN_VALUE negative.
                    writeInt(message[29], Math.abs(readInt(message[29])));
                }
                break;
                // Sleeps the calling thread for the ms in slot 0; an interruption, or the
                // exception a negative value raises, is swallowed by the catch.
                case 18: {
                    try {
                        Thread.sleep(readInt(message[29]));
                    } catch (Exception ex) {
                    }
                }
                break;
                // A zero address or an empty string ends the MIDlet; any other string is opened by
                // platformRequest on a new thread that runs run with appUrl set, so this request
                // does not block on it.
                case 17: { // exit or open a URL
                    if (readInt(message[29]) == 0) {
                        midlet.notifyDestroyed();
                    } else {
                        String s = readString(readInt(message[29]));
                        if (s.length() == 0) {
                            midlet.notifyDestroyed();
                        } else {
                            appUrl = s;
                            new Thread(this).start();
                            return;
                        }
                    }
                }
                break;
                // Flushes the renderer only when screenReady passes; otherwise screenReady has
                // painted the prompt instead.
                case 20: { // flush screen
                    if (screenReady(getGraphics())) {
                        renderer.flush();
                    }
                }
                break;
                case 21: // Graphics Section
                {
                    // Slot 0 gives the handle, where 0 means the screen and other values must name
                    // a mutable image such as one from request 71; the previous index is returned
                    // in the same slot. Moving from the screen to handle 3 returns 0, and a later
                    // request with 0 restores the screen.
                    int newTarget = readInt(message[29]);
                    if (newTarget == 0) {
                        drawTarget = screenGraphics;
                    } else {
                        drawTarget = ((Image) handles[newTarget]).getGraphics();
                    }
                    writeInt(message[29], drawTargetIndex); // return
                    drawTargetIndex = newTarget;
                }
                break;
                // Handle 0 is this canvas and gives the screen width, an Image gives its width,
                // and anything else gives 0.
                case 22: {
                    if (handles[readInt(message[29])] instanceof Canvas) {
                        writeInt(message[29], ((Canvas) handles[readInt(message[29])]).getWidth());
                    } else if (handles[readInt(message[29])] instanceof Image) {
                        writeInt(message[29], ((Image) handles[readInt(message[29])]).getWidth());
                    } else {
                        writeInt(message[29], 0);
                    }
                }
                break;
                // Height counterpart of request 22.
                case 23: {
                    if (handles[readInt(message[29])] instanceof Canvas) {
                        writeInt(message[29], ((Canvas) handles[readInt(message[29])]).getHeight());
                    } else if (handles[readInt(message[29])] instanceof Image) {
                        writeInt(message[29], ((Image) handles[readInt(message[29])]).getHeight());
                    } else {
                        writeInt(message[29], 0);
                    }
                }
                break;
                case 24: {
                    // Clears a handle without stopping a Player, and never clears slot 0, the
                    // canvas.
                    if (readInt(message[29]) != 0) {
                        handles[readInt(message[29])] = null;
                    }
                }
                break;
                // Divides the 64-bit value at offset 8 by the one at offset 16 and stores the
                // quotient over the dividend; slots 0 and 1 are not used.
                case 25: { // 64-bit division
                    writeLong(message[29] + 8, readValue(message[29] + 8) / readValue(message[29] + 16));
                }
                break;
                // Java's % gives the remainder the dividend's sign; it is stored over the
                // dividend.
                case 27: { // 64-bit remainder
                    writeLong(message[29] + 8, readValue(message[29] + 8) % readValue(message[29] + 16));
                }
                break;
                // The Graphics requests from here pass their int arguments in consecutive slots,
                // in the order of the parameters of the Graphics method they call, on the current
                // draw target.
                case 61: {
                    drawTarget.setClip(readInt(message[29]), readInt(message[29] + 4), readInt(message[29] + 8), readInt(message[29] + 12));
                }
                break;
                case 30: {
                    drawTarget.clipRect(readInt(message[29]), readInt(message[29] + 4), readInt(message[29] + 8), readInt(message[29] + 12));
                }
                break;
                case 31: {
                    drawTarget.copyArea(readInt(message[29]), readInt(message[29] + 4), readInt(message[29] + 8), readInt(message[29] + 12), readInt(message[29] + 16), readInt(message[29] + 20), readInt(message[29] + 24));
                }
                break;
                case 32: {
                    drawTarget.drawArc(readInt(message[29]), readInt(message[29] + 4), readInt(message[29] + 8), readInt(message[29] + 12), readInt(message[29] + 16), readInt(message[29] + 20));
                }
                break;
                case 35: {
                    // Slot 0 is an image handle, and the object it names must be an Image.
                    drawTarget.drawImage((Image) handles[readInt(message[29])], readInt(message[29] + 4), readInt(message[29] + 8), readInt(message[29] + 12));
                }
                break;
                case 36: {
                    drawTarget.drawLine(readInt(message[29]), readInt(message[29] + 4), readInt(message[29] + 8), readInt(message[29] + 12));
                }
                break;
                case 38: {
                    drawTarget.drawRect(readInt(message[29]), readInt(message[29] + 4), readInt(message[29] + 8), readInt(message[29] + 12));
                }
                break;
                case 39: {
                    drawTarget.drawRegion((Image) handles[readInt(message[29])], readInt(message[29] + 4), readInt(message[29] + 8), readInt(message[29] + 12), readInt(message[29] + 16), readInt(message[29] + 20), readInt(message[29] + 24), readInt(message[29] + 28), readInt(message[29] + 32));
                }
                break;
                case 40: {
                    drawTarget.drawRoundRect(readInt(message[29]), readInt(message[29] + 4), readInt(message[29] + 8), readInt(message[29] + 12), readInt(message[29] + 16), readInt(message[29] + 20));
                }
                break;
                case 41: {
                    drawTarget.drawString(readString(readInt(message[29])), readInt(message[29] + 4), readInt(message[29] + 8), readInt(message[29] + 12));
                }
                break;
                case 43: {
                    drawTarget.fillArc(readInt(message[29]), readInt(message[29] + 4), readInt(message[29] + 8), readInt(message[29] + 12), readInt(message[29] + 16), readInt(message[29] + 20));
                }
                break;
                case 44: {
                    drawTarget.fillRect(readInt(message[29]), readInt(message[29] + 4), readInt(message[29] + 8), readInt(message[29] + 12));
                }
                break;
                case 45: {
                    drawTarget.fillRoundRect(readInt(message[29]), readInt(message[29] + 4), readInt(message[29] + 8), readInt(message[29] + 12), readInt(message[29] + 16), readInt(message[29] + 20));
                }
                break;
                case 46: {
                    drawTarget.fillTriangle(readInt(message[29]), readInt(message[29] + 4), readInt(message[29] + 8), readInt(message[29] + 12), readInt(message[29] + 16), readInt(message[29] + 20));
                }
                break;
                case 62: {
                    drawTarget.setColor(readInt(message[29]));
                }
                break;
                case 65: {
                    drawTarget.setGrayScale(readInt(message[29]));
                }
                break;
                case 66: {
                    drawTarget.setStrokeStyle(readInt(message[29]));
                }
                break;
                case 67: {
                    drawTarget.translate(readInt(message[29]), readInt(message[29] + 4));
                }
                break;
                case 68: {
                    writeInt(message[29], drawTarget.getFont().stringWidth(readString(readInt(message[29]))));
                }
                break;
                // Decodes an image from the data block whose index is in slot 0 and returns its
                // new handle in the same slot.
                case 70: {
                    // allocHandle does not reserve the slot, so the index is filled before any
                    // other handle is taken.
                    int handle = allocHandle();
                    handles[handle] = Image.createImage(dataBlocks[readInt(message[29])], 0, dataBlocks[readInt(message[29])].length);
                    writeInt(message[29], handle);
                }
                break;
                // Creates a blank mutable image of the width in slot 0 and height in slot 1, which
                // request 21 can then draw into.
                case 71: {
                    int handle = allocHandle();
                    handles[handle] = Image.createImage(readInt(message[29]), readInt(message[29] + 4));
                    writeInt(message[29], handle);
                }
                break;
                // If parsing the block throws IOException the index from allocHandle is never
                // filled, so the slot stays free and 0 is returned.
                case 80: {
                    try {
                        int handle = allocHandle();
                        handles[handle] = new unnamed.NinePatchImage(dataBlocks[readInt(message[29])]);
                        writeInt(message[29], handle);
                    } catch (IOException e) {
                        e.printStackTrace();
                        writeInt(message[29], 0);
                    }
                }
                break;
                // Same pattern as request 80, for a bitmap font.
                case 81: {
                    try {
                        int handle = allocHandle();
                        handles[handle] = new unnamed.BitmapFont(dataBlocks[readInt(message[29])]);
                        writeInt(message[29], handle);
                    } catch (IOException e) {
                        e.printStackTrace();
                        writeInt(message[29], 0);
                    }
                }
                break;
                case 82: { // recoloured font from pairs of colours
                    int handle = allocHandle();
                    // Slot 1 holds how many colour values there are and slot 2 their address; each
                    // is a little-endian int, and consecutive values form a pair. With a count of
                    // 4 the ints at address and address + 4 become pair 0, those at + 8 and + 12
                    // pair 1.
                    int[][] colorPairs = new int[readInt(message[29] + 4) / 2][2];
                    int address = readInt(message[29] + 8);
                    for (int i = 0; i < readInt(message[29] + 4); i++) {
                        // The top byte needs no mask, because shifting it by 24 leaves nothing
                        // above it.
                        colorPairs[i / 2][i % 2] = (memory[address] & 0xFF) | ((memory[address + 1] & 0xFF) << 8) | ((memory[address + 2] & 0xFF) << 16) | (memory[address + 3] << 24);
                        address += 4;
                    }
                    // The recoloured font gets its own handle, and the handle in slot 0 stays in
                    // the table.
                    handles[handle] = ((unnamed.BitmapFont) handles[readInt(message[29])]).recolor(colorPairs);
                    writeInt(message[29], handle);
                }
                break;
                // Draws the text at the address in slot 1 with the font in slot 0, after encoding
                // it with that font; slots 2 to 4 are passed on unchanged.
                case 85: {
                    unnamed.BitmapFont font = (unnamed.BitmapFont) handles[readInt(message[29])];
                    String text = readString(readInt(message[29] + 4));
                    font.drawText(drawTarget, font.encode(text), readInt(message[29] + 8), readInt(message[29] + 12), readInt(message[29] + 16));
                }
                break;
                case 86: {
                    unnamed.BitmapFont font = (unnamed.BitmapFont) handles[readInt(message[29])];
                    String text = readString(readInt(message[29] + 4));
                    font.drawTextBounded(drawTarget, font.encode(text), readInt(message[29] + 8), readInt(message[29] + 12), readInt(message[29] + 16), readInt(message[29] + 20));
                }
                break;
                case 88: { // text width in a font
                    // Width of the encoded text, measured over its full length.
                    unnamed.BitmapFont font = (unnamed.BitmapFont) handles[readInt(message[29])];
                    byte[] text = font.encode(readString(readInt(message[29] + 4)));
                    writeInt(message[29], font.textWidth(text, 0, text.length));
                }
                break;
                // The nine-patch requests take the image handle in slot 0 and pass the rest
                // through; request 84 turns slot 5 into a boolean that is true when it is 0.
                case 83: {
                    ((unnamed.NinePatchImage) handles[readInt(message[29])]).drawTile(drawTarget, readInt(message[29] + 4), readInt(message[29] + 8), (byte) readInt(message[29] + 12));
                }
                break;
                case 84: {
                    ((unnamed.NinePatchImage) handles[readInt(message[29])]).drawFrame(drawTarget, readInt(message[29] + 4), readInt(message[29] + 8), readInt(message[29] + 12), readInt(message[29] + 16), readInt(message[29] + 20) == 0);
                }
                break;
                case 89: {
                    ((unnamed.NinePatchImage) handles[readInt(message[29])]).drawHorizontalBar(drawTarget, readInt(message[29] + 4), readInt(message[29] + 8), readInt(message[29] + 12));
                }
                break;
                case 90: {
                    ((unnamed.NinePatchImage) handles[readInt(message[29])]).drawTileTransformed(drawTarget, readInt(message[29] + 4), readInt(message[29] + 8), (byte) readInt(message[29] + 12), (byte) readInt(message[29] + 16));
                }
                break;
                case 91: { // font property
                    unnamed.BitmapFont font = (unnamed.BitmapFont) handles[readInt(message[29])];
                    // Selector 3 reads the height, 6 the spacing and 7 the line spacing; any other
                    // selector leaves slot 0 holding the font handle.
                    switch (readInt(message[29] + 4)) {
                        case 3:
                            writeInt(message[29], font.getHeight());
                            break;
                        case 6:
                            writeInt(message[29], font.getSpacing());
                            break;
                        case 7:
                            writeInt(message[29], font.getLineSpacing());
                            break;
                    }
                }
                break;
                case 92: {
                    unnamed.BitmapFont font = (unnamed.BitmapFont) handles[readInt(message[29])];
                    // Setter counterpart for selectors 6 and 7; values are cut to a byte, so 300
                    // becomes 44.
                    switch (readInt(message[29] + 4)) {
                        case 6:
                            font.setSpacing((byte) readInt(message[29] + 8));
                            break;
                        case 7:
                            font.setLineSpacing((byte) readInt(message[29] + 8));
                            break;
                    }
                }
                break;
                case 93: {
                    unnamed.NinePatchImage image = (unnamed.NinePatchImage) handles[readInt(message[29])];
                    // Index 8 is a special request for the region count rather than a field.
                    if (readInt(message[29] + 8) == 8) {
                        writeInt(message[29], image.getFrameCount());
                    } else {
                        short[] region = image.getRegion(readInt(message[29] + 4));
                        writeInt(message[29], region[readInt(message[29] + 8)]);
                    }
                }
                break;
                case 94: {
                    unnamed.NinePatchImage image = (unnamed.NinePatchImage) handles[readInt(message[29])];
                    short[] region = image.getRegion(readInt(message[29] + 4));
                    region[readInt(message[29] + 8)] = (short) readInt(message[29] + 12);
                }
                break;
                case 100: // Vector Section
                {
                    // Creates an empty Vector of byte arrays and returns its handle.
                    int handle = allocHandle();
                    handles[handle] = new Vector();
                    writeInt(message[29], handle);
                }
                break;
                case 108: {
                    // Copies the byte count in slot 2 from the address in slot 1 into a new array
                    // and inserts it at the index in slot 3 of the Vector in slot 0.
                    byte[] b = new byte[readInt(message[29] + 8)];
                    System.arraycopy(memory, readInt(message[29] + 4), b, 0, b.length);
                    ((Vector) handles[readInt(message[29])]).insertElementAt(b, readInt(message[29] + 12));
                }
                break;
                case 103: {
                    ((Vector) handles[readInt(message[29])]).removeElementAt(readInt(message[29] + 4));
                }
                break;
                case 102: {
                    // Same copy as request 108, appended at the end.
                    byte[] b = new byte[readInt(message[29] + 8)];
                    System.arraycopy(memory, readInt(message[29] + 4), b, 0, b.length);
                    ((Vector) handles[readInt(message[29])]).addElement(b);
                }
                break;
                case 104: {
                    // Copies the whole element at the index in slot 2 to the address in slot 1;
                    // the destination needs room for its full length, which request 101 reports.
                    byte[] b = (byte[]) ((Vector) handles[readInt(message[29])]).elementAt(readInt(message[29] + 8));
                    System.arraycopy(b, 0, memory, readInt(message[29] + 4), b.length);
                }
                break;
                case 105: {
                    // Overwrites the element in place from memory, taking exactly its existing
                    // length, so its size cannot change this way.
                    byte[] b = (byte[]) ((Vector) handles[readInt(message[29])]).elementAt(readInt(message[29] + 8));
                    System.arraycopy(memory, readInt(message[29] + 4), b, 0, b.length);
                }
                break;
                case 106: {
                    writeInt(message[29], ((Vector) handles[readInt(message[29])]).size());
                }
                break;
                case 107: {
                    ((Vector) handles[readInt(message[29])]).removeAllElements();
                }
                break;
                case 101: {
                    // Length in bytes of the element at the index in slot 1.
                    byte[] b = (byte[]) ((Vector) handles[readInt(message[29])]).elementAt(readInt(message[29] + 4));
                    writeInt(message[29], b.length);
                }
                break;

                case 110: // Player
                {
                    // Builds a Player from the data block in slot 0 with the mode in slot 1. If
                    // that fails, mode 2 still gets a handle holding a plain Object, while other
                    // modes get 0 and their slot is freed.
                    int handle = allocHandle();
                    try {
                        handles[handle] = new Player(dataBlocks[readInt(message[29])], readInt(message[29] + 4));
                        writeInt(message[29], handle);
                    } catch (Exception e) {
                        System.out.println(e.toString());
                        if (readInt(message[29] + 4) != 2) {
                            writeInt(message[29], 0);
                            handles[handle] = null;
                        } else {
                            writeInt(message[29], handle);
                            handles[handle] = new Object();
                        }
                    }
                }
                break;
                case 111: {
                    // Plays the Player in slot 0 only if sound is not muted and either this canvas
                    // or the current VmCanvas is visible; slot 1 above zero is passed as true.
                    Displayable displayable = Display.getDisplay(midlet).getCurrent();
                    if (!Player.muted && (visible || displayable instanceof VmCanvas && ((VmCanvas) displayable).visible)) {
                        ((Player) handles[readInt(message[29])]).play(readInt(message[29] + 4) > 0);
                    }
                }
                break;
                case 113: // Snd
                {
                    // Reports the shared mute flag as 1 or 0.
                    writeInt(message[29], Player.muted ? 1 : 0);
                }
                break;
                case 112: {
                    // Nonzero mutes sound and stops every player at once; 0 unmutes without
                    // restarting anything.
                    Player.muted = readInt(message[29]) != 0;
                    if (Player.muted) {
                        Player.stopAll();
                    }
                }
                break;
                default: {
                    // Unknown request numbers go through unknownMessage, whose exception the catch
                    // below prints.
                    unknownMessage();
                }
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();

        }
    }

    public void unknownMessage() {
        // Public and not final, so a subclass may handle unknown requests differently; here it
        // throws, and execute logs it.
        throw new IllegalArgumentException("Unknow message");
    }

    // Memory management routines
    private int allocate(int requestedSize) {
        // Rounds up to a multiple of 4 and always adds at least one byte: 13 becomes 16, 12 also
        // becomes 16, and 0 becomes 4.
        int needed = requestedSize + (4 - requestedSize % 4);
        // First fit: walks headers from the heap start; the next header lies the block's size plus
        // 4 further on.
        for (int it = memory.length / 2 + 16; it < memory.length;) {
            int blockSize = readBlockSize(it);
            if (memory[it] == 0 && needed <= blockSize) {
                // The remainder after the split gets its own free header where there is room for
                // one; otherwise the whole block is handed out. With blockSize 100 and needed 12,
                // the tail header sits at it + 16 and records 84.
                if (blockSize < needed + 4) {
                    // Too little is left for a header, so the block is handed out whole: with
                    // blockSize 18 and needed 16, all 18 bytes are used.
                    needed = blockSize;
                } else {
                    writeBlockHeader(it + needed + 4, (byte) 0, blockSize - (needed + 4));
                }
                writeBlockHeader(it, (byte) 1, needed);
                // The caller gets the address just past the 4-byte header, which request 15 steps
                // back from.
                return it + 4;
            } else {
                it += blockSize + 4;
            }
        }
        // 0 marks failure; no heap address can be 0 because the heap starts past the middle of
        // memory.
        return 0;
    }

    /**
     * Byte 0 is the used flag and bytes 1 to 3 the size in little-endian order; bits above 24 are
     * dropped.
     */
    private void writeBlockHeader(int address, byte used, int blockSize) {
        memory[address] = used;
        memory[address + 1] = (byte) blockSize;
        memory[address + 2] = (byte) (blockSize >> 8);
        memory[address + 3] = (byte) (blockSize >> 16);
    }

    private int readBlockSize(int address) {
        // Masks each byte so the 24-bit size written by writeBlockHeader reads back unsigned.
        return (memory[address + 1] & 0xFF) | ((memory[address + 2] & 0xFF) << 8) | ((memory[address + 3] & 0xFF) << 16);
    }

    /**
     * Returns the first empty slot from 1 upward, doubling the table when none is free: a full
     * table of 16 grows to 32 and hands out 16. The slot is not marked taken, so the caller must
     * fill it before asking again.
     */
    protected final int allocHandle() {
        for (;;) {
            for (int i = 1; i < handles.length; i++) {
                if (handles[i] == null) {
                    return i;
                }
            }
            Object[] newHandles = new Object[handles.length << 1];
            System.arraycopy(handles, 0, newHandles, 0, handles.length);
            handles = newHandles;
        }
    }

    /**
     * Stops every Player, then replaces the table with a fresh one of 16 whose slot 0 is this
     * canvas again.
     */
    private void releaseAllHandles() {
        for (int i = 0; i < handles.length; i++) {
            releaseHandle(i);
        }
        handles = new Object[16];
        handles[0] = this;
    }

    // Handle query; answers 0 here
    protected int query(int handle) {
        return 0;
    }

    private void releaseHandle(int index) {
        // A Player is stopped before its slot is cleared so its sound does not keep going with no
        // handle left to reach it.
        if (handles[index] instanceof Player) {
            ((Player) handles[index]).stop();
        }
        handles[index] = null;
    }

    // Input section
    public void commandAction(Command c, Displayable d) {
        // Any command other than Cancel counts as confirmation; notifyAll then releases request 7.
        if (c.getCommandType() == Command.CANCEL) {
            this.textConfirmed = false;
        } else {
            this.textConfirmed = true;
        }
        synchronized (inputLock) {
            inputLock.notifyAll();
        }
    }

    // String routines
    private String readString(int address) {
        // Decodes the bytes from address up to the first 0 as UTF-8, leaving the terminator out.
        int end = address;
        while (memory[end] != 0) {
            end++;
        }
        return decodeUtf8(memory, address, end - address);
    }

    /**
     * Falls back to the platform's default encoding if decoding as UTF-8 throws.
     */
    private static String decodeUtf8(byte[] bytes, int offset, int length) {
        try {
            return new String(bytes, offset, length, "UTF-8");
        } catch (Exception e) {
            return new String(bytes, offset, length);
        }
    }

    /**
     * Same fallback as decodeUtf8, in the encoding direction.
     */
    private static byte[] encodeUtf8(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (Exception e) {
            return text.getBytes();
        }
    }

    /**
     * Width 0 appends the number as is. Padding only adds zeros and never truncates: 42 at width 5
     * gives 00042, while 12345 at width 3 stays 12345.
     */
    private static void appendPadded(StringBuffer sb, int width, long value) {
        if (width != 0) {
            // The width pads with zeros after the sign, so -5 at width 3 gives "-05".
            String number = "" + value;
            if (value < 0) {
                sb.append('-');
                number = number.substring(1);
                width--;
            }
            if (number.length() < width) {
                for (int i = 0; i < width - number.length(); i++) {
                    sb.append('0');
                }
            }
            sb.append(number);
        } else {
            sb.append(value);
        }
    }

    // printf-like formatting: the first argument slot holds the format string address,
    // the following 4-byte slots hold the argument addresses
    private String formatString(int slot) {
        // Set by %f and kept for every later numeric conversion in the same string.
        int fieldWidth = 0;
        StringBuffer output = new StringBuffer();
        int it = readInt(slot);
        slot += 4;
        while (memory[it] != 0) {
            // Each conversion uses the address in the current slot and then moves to the next; %f
            // and %% step slot back first, so they consume no argument.
            if (memory[it] == '%') {
                switch (memory[++it]) {
                    case 'f': {
                        // The width is one digit read after %f, so %f3%d prints 7 as 007.
                        fieldWidth = memory[++it] - '0';
                        slot -= 4;
                    }
                    break;
                    case 'd':
                    case 'i': {
                        // %d and %i read a 32-bit int from the address in the slot; %l reads a
                        // 64-bit value.
                        int value = readInt(readInt(slot));
                        appendPadded(output, fieldWidth, value);
                    }
                    break;
                    case 'l': {
                        long value = readValue(readInt(slot));
                        appendPadded(output, fieldWidth, value);
                    }
                    break;
                    case 's': {
                        output.append(readString(readInt(slot)));
                    }
                    break;
                    case 'p': {
                        // %p prints the slot value itself, not what it points to, as 8 hex digits:
                        // adding 2^32 forces nine digits and substring drops the leading 1, so 255
                        // prints 0x000000ff.
                        output.append("0x").append(Long.toString((readInt(slot) & 0xFFFFFFFFL) | 0x100000000L, 16).substring(1));
                    }
                    break;
                    case 'c': {
                        // %c prints the single byte at the address in the slot.
                        output.append((char) memory[readInt(slot)]);
                    }
                    break;
                    case '%': {
                        output.append('%');
                        slot -= 4;
                    }
                    break;
                    default: {
                        // Any other character after % throws RuntimeException, which execute does
                        // not catch.
                        throw new RuntimeException();
                    }
                }
                slot += 4;
            } else {
                // Literal bytes become one char each, without the UTF-8 decoding that %s gets.
                output.append((char) memory[it]);
            }
            it++;
        }

        return output.toString();
    }

    /**
     * Static access to this canvas's getGraphics for package code that holds only a VmCanvas
     * reference.
     */
    static Graphics graphicsOf(VmCanvas vm) {
        return vm.getGraphics();
    }
}
