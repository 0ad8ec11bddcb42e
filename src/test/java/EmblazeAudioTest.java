/*
 * Runs the EmblazeAudio applet end to end. Each test writes a clip file and a page into a
 * temporary folder and opens the page in AppletViewer. The sound stub then appends what the applet
 * plays to played.ul, and the recorded bytes are compared with CyclicDecoderStreamTest.decodeEach.
 * Standard output is copied into printed so that the applet's messages can be checked. The
 * audio.out property must be set before the page opens, because the stub reads it when a stream
 * starts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EmblazeAudioTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The real console, kept so that output still shows and can be put back after each test.
     */
    PrintStream console = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    File played;

    @Before
    public void catchOutput()
    {
	System.setOut(new PrintStream(new ByteArrayOutputStream()
	{
	    // Each chunk written goes both to the console and to printed.
	    public synchronized void write(byte[] b, int off, int len)
	    {
		console.write(b, off, len);
		printed.write(b, off, len);
	    }
	}, true));
    }

    @After
    public void restoreOutput()
    {
	System.setOut(console);
    }

    // writes the sound file and a page for it, and opens the page in the viewer
    EmblazeAudio open(byte[] sound, String controlPanel) throws Exception
    {
	Files.write(new File(folder.getRoot(), "clip.ea").toPath(), sound);
	File page = new File(folder.getRoot(), "page.html");
	// The codebase is the build output as a file URI, so the viewer loads EmblazeAudio.class from
	// there. The CONTROLPANEL param is left out when controlPanel is null.
	Files.writeString(page.toPath(),
	    "<applet code=\"EmblazeAudio.class\" codebase=\"" + new File("target/classes").toURI() + "\" width=100 height=40>\n"
	    + "<param name=soundfilename value=\"clip.ea\">\n"
	    + (controlPanel == null ? "" : "<param name=\"CONTROLPANEL\" value=" + controlPanel + ">\n")
	    + "</applet>\n");
	played = new File(folder.getRoot(), "played.ul");
	// The stub appends to this file. Each test has its own folder, so the file is absent until
	// something is played.
	System.setProperty("audio.out", played.getPath());
	return (EmblazeAudio) AppletViewer.open(page.getPath());
    }

    static byte[] withHeader(byte[] frames)
    {
	// The header text is 28 bytes long, so copyOf pads the array to header plus frames and the
	// frames start at offset 28.
	byte[] file = Arrays.copyOf("GEO INTERACTIVE MEDIA GROUP\u001A".getBytes(), 28 + frames.length);
	System.arraycopy(frames, 0, file, 28, frames.length);
	return file;
    }

    static void waitFor(BooleanSupplier condition) throws Exception
    {
	// This allows up to 200 checks 50 ms apart, about 10 seconds, before failing.
	for(int i=0;!condition.getAsBoolean();i++)
	{
	    assertTrue("timed out", i < 200);
	    Thread.sleep(50);
	}
    }

    // what the player got, less the 400-byte reads of paused silence
    byte[] sound()
    {
	try
	{
	    byte[] all = played.exists() ? Files.readAllBytes(played.toPath()) : new byte[0];
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    byte[] quiet = new byte[400];
	    Arrays.fill(quiet, (byte)0x7F);
	    // The stub writes whole 400-byte reads, so the file is cut on those borders. Any read
	    // equal to 400 quiet bytes is dropped, while a short final read is kept.
	    for(int i=0;i<all.length;i+=400)
	    {
		byte[] read = Arrays.copyOfRange(all, i, Math.min(i+400, all.length));
		if(!Arrays.equals(read, quiet))
		    out.write(read, 0, read.length);
	    }
	    return out.toByteArray();
	}
	catch(Exception E)
	{
	    throw new RuntimeException(E);
	}
    }

    static void assertStartOf(byte[] clip, byte[] part)
    {
	// If part is longer than clip, copyOf pads with zeros, so a recording longer than the clip
	// fails.
	assertArrayEquals(Arrays.copyOf(clip, part.length), part);
    }

    @Test
    public void playsTheClipToItsEnd() throws Exception
    {
	byte[] frames = CyclicDecoderStreamTest.toneFrames(30);
	EmblazeAudio A = open(withHeader(frames), null);
	waitFor(A::soundOver);
	assertTrue(printed.toString().contains("Emblaze Audio Playing..."));
	byte[] clip = CyclicDecoderStreamTest.decodeEach(frames);
	byte[] sound = sound();
	// 30 frames are 4800 bytes, and up to one 400-byte read may be missing at the end.
	assertTrue(sound.length >= clip.length - 400);
	assertStartOf(clip, sound);
    }

    @Test
    public void fileWithoutHeaderIsNotPlayed() throws Exception
    {
	EmblazeAudio A = open(CyclicDecoderStreamTest.toneFrames(30), "OFF");
	waitFor(() -> printed.toString().contains("!GetHeader"));
	// This gives the applet time to start playing; played.ul must still not exist.
	Thread.sleep(300);
	assertFalse(played.exists());
	A.mouseUp(null, 30, 30);   // Pause, then the page is left, with no stream open
	A.stop();
    }

    @Test(timeout=60000)
    public void controlPanelButtons() throws Exception
    {
	byte[] frames = CyclicDecoderStreamTest.toneFrames(40);
	byte[] clip = CyclicDecoderStreamTest.decodeEach(frames);
	// the buttons' art already loaded, as by another applet on the page
	Image art = Toolkit.getDefaultToolkit().getImage(new File("target/classes/xbuttons.gif").toURI().toURL());
	MediaTracker MT = new MediaTracker(new Canvas());
	MT.addImage(art, 0);
	MT.waitForAll();
	EmblazeAudio A = open(withHeader(frames), "ON");
	// Three reads, 1200 bytes, have gone to the player, and sound() filters all of them out as
	// quiet. So with the panel on, the applet starts paused.
	waitFor(() -> played.length() >= 1200);
	assertTrue(A.getPauseState());
	assertEquals(0, sound().length);

	A.mouseUp(null, 90, 30);   // Play
	waitFor(() -> sound().length >= 1600);
	assertStartOf(clip, sound());

	A.mouseUp(null, 30, 30);   // Pause
	assertTrue(A.getPauseState());
	// This lets a read already in flight land before the length is taken.
	Thread.sleep(200);
	int paused = sound().length;
	Thread.sleep(500);
	assertEquals(paused, sound().length);

	A.mouseUp(null, 90, 30);   // Play goes on where it was
	waitFor(() -> sound().length >= paused + 800);
	assertStartOf(clip, sound());

	A.mouseUp(null, 10, 30);   // Rewind: back to the start, waiting paused
	// The length is taken at once, so bytes written after the rewind fall into again.
	int rewound = sound().length;
	waitFor(A::getPauseState);
	Thread.sleep(500);
	assertEquals(rewound, sound().length);

	A.mouseUp(null, 90, 30);   // Play from the first frame to the end
	waitFor(A::soundOver);
	// again is the second playing of the clip, from the first frame.
	byte[] again = Arrays.copyOfRange(sound(), rewound, sound().length);
	assertTrue(again.length >= clip.length - 400);
	assertStartOf(clip, again);

	A.mouseUp(null, 90, 30);   // Play after the end plays it again
	// After the end, Play must start the clip over: the first 1600 new bytes match the clip's
	// start.
	waitFor(() -> sound().length >= rewound + again.length + 1600);
	byte[] all = sound();
	assertStartOf(clip, Arrays.copyOfRange(all, rewound + again.length, all.length));
    }
}
