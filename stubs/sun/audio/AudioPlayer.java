// Stand-in for the sound device (sun.audio.AudioPlayer left the JDK after Java 8).
// It plays nothing: it pulls each started stream in 400-byte reads at 8000 bytes a
// second, as the device played 8 kHz mu-law, and appends what it pulls to the file
// named by the system property audio.out (raw mu-law, 8 kHz, mono), if set.
package sun.audio;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioPlayer
{
    public static final AudioPlayer player = new AudioPlayer();

    Set<InputStream> playing = ConcurrentHashMap.newKeySet();

    public void start(InputStream in)
    {
	String name = System.getProperty("audio.out");
	playing.add(in);
	Thread T = new Thread(() -> play(in, name), "AudioPlayer");
	T.setDaemon(true);
	T.start();
    }

    public synchronized void stop(InputStream in)
    {
	if(in != null)
	    playing.remove(in);
    }

    void play(InputStream in, String name)
    {
	byte[] buff = new byte[400];
	try(OutputStream out = name == null ? OutputStream.nullOutputStream()
					    : new FileOutputStream(name, true))
	{
	    while(playing.contains(in))
	    {
		int n = in.read(buff, 0, buff.length);
		if(n < 0)
		    break;
		synchronized(this)
		{
		    if(!playing.contains(in))
			break;
		    out.write(buff, 0, n);
		    out.flush();
		}
		Thread.sleep(buff.length * 1000 / 8000);
	    }
	}
	catch(Exception E)
	{
	    System.out.println("AudioPlayer: " + E);
	}
	playing.remove(in);
    }
}
