/*
 * Checks CyclicDecoderStream against a frame-by-frame reference: GSM frames of a synthetic 440 Hz
 * tone are decoded once through the stream and once with a single jsdec, and the bytes must match.
 * toneFrames builds the input, decodeEach gives the expected mu-law bytes, readAll drives the
 * stream with 400-byte reads and refills, and toneCorrelation checks that the output still
 * resembles the tone. The cases are a long clip, a corrupted frame, pause and resume, a short last
 * read and an input that fails every read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.tritonus.lowlevel.gsm.Encoder;
import org.tritonus.share.sampled.TConversionTool;

public class CyclicDecoderStreamTest
{
    // GSM frames of a 440 Hz tone, made by tritonus' encoder
    static byte[] toneFrames(int count)
    {
	Encoder E = new Encoder();
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	short[] samples = new short[160];
	byte[] frame = new byte[33];
	for(int f=0;f<count;f++)
	{
	    for(int i=0;i<160;i++)
		samples[i] = (short)(8000*Math.sin(2*Math.PI*440*(f*160+i)/8000));
	    E.encode(samples, frame);
	    // The frame array is reused for every frame, so its 33 bytes are copied out before the
	    // next encode.
	    out.write(frame, 0, 33);
	}
	return out.toByteArray();
    }

    // each frame decoded in turn with one jsdec; a bad frame gives the quiet packet
    static byte[] decodeEach(byte[] frames)
    {
	jsdec D = new jsdec();
	// Integer division drops a partial trailing frame; 300 frames give 48000 output bytes.
	byte[] all = new byte[frames.length/33*160];
	byte[] decoded = new byte[160];
	for(int f=0;f<frames.length/33;f++)
	{
	    // GSM 06.10 decoding carries state from frame to frame, so the reference must use one
	    // decoder in stream order. copyOfRange is needed because gsm_decode reads from offset 0.
	    // On failure gsm_decode returns before writing decoded, which would otherwise still hold
	    // the previous frame.
	    if(D.gsm_decode(Arrays.copyOfRange(frames, f*33, f*33+33), new short[160], decoded) != 0)
		Arrays.fill(decoded, (byte)0x7F);
	    System.arraycopy(decoded, 0, all, f*160, 160);
	}
	return all;
    }

    // reads 400 bytes at a time as the player does, refilling as EmblazeAudio.run() does
    static byte[] readAll(CyclicDecoderStream CDS) throws Exception
    {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	byte[] b = new byte[400];
	int n;
	// The stream is filled once before the first read; after that it is only refilled when it asks
	// for it.
	CDS.fill_buffer();
	while((n = CDS.read(b, 0, 400)) > 0)
	{
	    out.write(b, 0, n);
	    if(CDS.refill_needed())
		CDS.fill_buffer();
	}
	return out.toByteArray();
    }

    // correlation of mu-law bytes with the tone, past the first frames
    static double toneCorrelation(byte[] played, int from)
    {
	double dot = 0, tone = 0, sound = 0;
	for(int i=from;i<played.length;i++)
	{
	    double t = Math.sin(2*Math.PI*440*i/8000), s = TConversionTool.ulaw2linear(played[i]);
	    dot += t*s; tone += t*t; sound += s*s;
	}
	// This is normalised correlation, 1.0 for a scaled copy of the tone. Index i counts from the
	// clip start, so the output must keep the tone's timing.
	return dot/Math.sqrt(tone*sound);
    }

    @Test
    public void framesThroughTheWrappingRingComeOutDecodedInOrder() throws Exception
    {
	byte[] frames = toneFrames(300);
	byte[] played = readAll(new CyclicDecoderStream(new ByteArrayInputStream(frames)));
	assertArrayEquals(decodeEach(frames), played);
	// 1600 skips the first 10 frames of output.
	assertTrue(toneCorrelation(played, 1600) > 0.9);

	// the player alone drains the full ring to its very end, then it fills again
	CyclicDecoderStream CDS = new CyclicDecoderStream(new ByteArrayInputStream(frames));
	CDS.fill_buffer();
	byte[] b = new byte[400];
	for(int i=0;i<100;i++)
	    CDS.read(b, 0, 400);
	// With one fill and no refills, 100 reads take 40000 bytes and the 101st must still return
	// bytes 40000 to 40399. So that single fill has decoded at least 253 frames.
	assertEquals(400, CDS.read(b, 0, 400));
	assertArrayEquals(Arrays.copyOfRange(decodeEach(frames), 40000, 40400), b);
    }

    @Test
    public void badFrameGivesQuietPacketAndLaterFramesStillDecode() throws Exception
    {
	byte[] frames = toneFrames(20);
	// This clears the high nibble of frame 5's first byte, where a GSM 06.10 frame carries its
	// signature. The test relies on this making gsm_decode return -1.
	frames[5*33] &= 0x0F;
	byte[] played = readAll(new CyclicDecoderStream(new ByteArrayInputStream(frames)));
	byte[] quiet = new byte[160];
	Arrays.fill(quiet, (byte)0x7F);
	// Frame 5's output is bytes 800 to 959.
	assertArrayEquals(quiet, Arrays.copyOfRange(played, 5*160, 6*160));
	assertArrayEquals(decodeEach(frames), played);
	assertTrue(toneCorrelation(played, 6*160) > 0.9);
    }

    @Test
    public void pausedReadsAreQuietAndResumeGoesOnWhereItWas() throws Exception
    {
	byte[] frames = toneFrames(20);
	CyclicDecoderStream CDS = new CyclicDecoderStream(new ByteArrayInputStream(frames));
	CDS.fill_buffer();
	byte[] first = new byte[400];
	CDS.read(first, 0, 400);
	CDS.Pause();
	byte[] paused = new byte[400];
	// A paused read still returns a full 400 bytes, all quiet.
	assertEquals(400, CDS.read(paused, 0, 400));
	byte[] quiet = new byte[400];
	Arrays.fill(quiet, (byte)0x7F);
	assertArrayEquals(quiet, paused);
	CDS.Resume();
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	out.write(first);
	out.write(readAll(CDS));
	// The paused read used up no decoded sound, so the first read and everything after Resume
	// together equal the whole reference.
	assertArrayEquals(decodeEach(frames), out.toByteArray());
    }

    @Test(timeout=10000)
    public void lastShortReadComesOutOnceThenNothing() throws Exception
    {
	// 12 frames give 1920 bytes: four full reads, then 320.
	byte[] frames = toneFrames(12);
	CyclicDecoderStream CDS = new CyclicDecoderStream(new ByteArrayInputStream(frames));
	CDS.fill_buffer();
	byte[] b = new byte[480];
	for(int i=0;i<4;i++)
	    assertEquals(400, CDS.read(b, 0, 400));
	// The short read lands at offset 80, filling b[80..400).
	assertEquals(320, CDS.read(b, 80, 400));
	assertArrayEquals(Arrays.copyOfRange(decodeEach(frames), 1600, 1920), Arrays.copyOfRange(b, 80, 400));
	assertEquals(0, CDS.read(b, 0, 400));
	assertTrue(CDS.stop_stream);
	assertEquals(0, CDS.skip(400));
    }

    @Test(timeout=10000)
    public void streamThatFailsEveryReadEndsTheClip() throws Exception
    {
	// Every single-byte read throws. The timeout turns an endless retry inside the stream into a
	// failure.
	CyclicDecoderStream CDS = new CyclicDecoderStream(new InputStream()
	{
	    public int read() throws IOException
	    {
		throw new IOException("connection broken");
	    }
	});
	CDS.fill_buffer();
	assertEquals(0, CDS.read(new byte[400], 0, 400));
	assertTrue(CDS.stop_stream);
    }
}
