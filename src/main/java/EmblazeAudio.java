/*
 * Streams an encoded sound file named by the SOUNDFILENAME parameter, checks its text header, and
 * plays it through the AudioPlayer by way of CyclicDecoderStream. start reads the parameters, can
 * build a three-button control panel from xbuttons.gif, and launches a runner thread. run opens
 * the URL, fills the ring once, hands the stream to the player and keeps refilling it until the
 * source ends, then waits for the ring to drain. A button press goes through mouseDown, which
 * shows the pressed image, and then mouseUp, which acts. stop closes the streams and ends the
 * runner, so a later start plays again from the beginning.
 */
import java.applet.Applet;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import sun.audio.AudioPlayer;

public class EmblazeAudio
   extends Applet
   implements Runnable
{

    String  soundFileName  ="";
    String  header_string  ="GEO INTERACTIVE MEDIA GROUP";
    /**
     * Byte that ends the header; getHeader collects characters up to it and compares them with
     * header_string.
     */
    byte    header_terminator = 0x1A;
    
    String  Error    ="Status - OK";
   
    boolean Filled_Once      =false;
    boolean passed_stop      =false;
    boolean ready_for_slider =true;

    /**
     * Set to this applet in start; the button images and repaint graphics come from it.
     */
    Applet  Father;
    boolean audio_pause=false;
    
    boolean audio_clip_over=false;
    boolean preload_over   =false;
    final static boolean trace1 =false;
    final static boolean trace_methods =false;
    
    static final int FWD_length     =    7;
    static final int RWD_length     =    7;
    int header_length;
    
    boolean fault = false;
    long step=33000L;
    URL                uRL;
    URL                binURL;
    InputStream             IS;
    short Version;
    
    CyclicDecoderStream    CDS;

    Thread            runner;

    boolean StartedByPlay=false;
    
    public boolean soundOver()
    {return audio_clip_over;}

    public void Pause()
   {
       audio_pause=true;
       if(CDS!=null)
	  CDS.Pause();
   }
    public boolean getPauseState()
   {return audio_pause;}
    public void Back2Start()
    {
       Resume();
       stop();
       System.gc();
       start();
    }
    public void Resume()
    {
       audio_pause=false;
       if(CDS!=null)
	  CDS.Resume();
    }
    
    Image CPImage; 
    Image offImage; 
    Graphics offGraphics;
    boolean CPVars=false;
    boolean showControlPanel = true;
    
    ImageProducer ipPlay;
    ImageProducer ipPause;
    ImageProducer ipRwd;

    Image imPlay;
    Image imPause;
    Image imRwd;

    ImageProducer ipPlayDown;
    ImageProducer ipPauseDown;
    ImageProducer ipRwdDown;

    Image imPlayDown;
    Image imPauseDown;
    Image imRwdDown;

    Image imPlayState;
    Image imRwdState;
    Image imPauseState;
    
    int tagWidth;
    int tagHeight;
    
    static final int btHeight=17;
    static final int btWidth =20;
    
    static final int dfRwd=1;
    static final int dfPlay=2;
    static final int dfPause=3;

    boolean ImageOver=false;
    /**
     * Image observer for every drawImage here. ImageOver becomes true once the image is complete,
     * failed or aborted, and returning false then stops further updates for it. setControlPanel
     * polls this flag.
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h)
	 {
	    ImageOver=false;
	    if((infoflags & (ALLBITS|ERROR|ABORT)) != 0)
	    {    
	       ImageOver=true;
		  return false;
	    }
	return true;
	 }
    /**
     * Maps a point to a button in the bottom 17-pixel strip: Rwd at x 1-19, Pause at x 21-39, Play
     * in the last 20 pixels. The bounds are strict, so edge pixels give 0. Example: in a 200x40
     * applet, point (190, 30) returns dfPlay.
     */
    public int getDownFunction(int x,int y)
   {
      
      if((y>tagHeight-btHeight)&&(y<tagHeight))
      {
	 if((x>0)&&(x<btWidth))
	    return dfRwd;
	 if((x>btWidth)&&(x<btWidth*2))
	    return dfPause;
	 if((x>tagWidth-btWidth)&&(x<tagWidth))
	    return dfPlay;
      }
      return 0;
   }
    /**
     * Only swaps in the pressed image; the action waits for mouseUp.
     */
    public boolean mouseDown(Event Evt, int x, int y)
    {
       
       int downFunction=getDownFunction(x,y);
       
       switch(downFunction)
       {
	  case dfRwd : showRwdDown();
	     break;
	  case dfPlay: showPlayDown();
	     break;
	  case dfPause : showPauseDown();
	     break;
       }
       return true;
       
    }

    /**
     * Each show method sets one button's current image and repaints through the applet's graphics.
     */
    public void showRwdUp()
   {
      imRwdState = imRwd;    
      paint(Father.getGraphics());
   }
    public void showPauseUp()
    {
       imPauseState = imPause;    
       paint(Father.getGraphics());
    }
    public void showPlayUp()
    {
       imPlayState = imPlay;    
       paint(Father.getGraphics());
    }

    public void showRwdDown()
   {
      imRwdState = imRwdDown;    
      paint(Father.getGraphics());
   }
    public void showPauseDown()
    {
       imPauseState = imPauseDown;    
       paint(Father.getGraphics());
    }
    public void showPlayDown()
    {
       imPlayState = imPlayDown;    
       paint(Father.getGraphics());
    }

    /**
     * Leaving the applet counts as a release at the exit point, which outside the buttons resets
     * all three to their up images.
     */
    public boolean mouseExit(Event Evt, int x, int y)
   {return mouseUp(Evt,x,y);}
    public boolean mouseUp(Event Evt, int x, int y)
   {
      
      int downFunction=getDownFunction(x,y);
      
      switch(downFunction)
      {
	 // Rewind restarts playback and clears StartedByPlay, so when the panel is shown the new run
	 // pauses after its first fill.
	 case dfRwd : showRwdUp();
	    Back2Start();
	    StartedByPlay=false;
	    break;
	 case dfPlay: showPlayUp();
	     // Play after the clip has ended restarts it first; setting StartedByPlay and resuming
	     // then lets it play.
	     if(soundOver())
		Back2Start();

	     StartedByPlay=true;
	     Resume();
	    break;
	 case dfPause : showPauseUp();
	    Pause();
	    
	    break;
	 default :
	    showPauseUp();
	    showPlayUp();
	    showRwdUp();
	    break;
      }
      
      return true;
   }
    /**
     * Draws the three current button images along the bottom edge, but only after setControlPanel
     * has prepared them and only when the panel is enabled.
     */
    public void paint(Graphics g)
    {
       if(CPVars && showControlPanel)
       {
	  g.drawImage(imRwdState,   0,tagHeight-btHeight,this);
	  g.drawImage(imPauseState,btWidth,tagHeight-btHeight,this);
	  g.drawImage(imPlayState,  tagWidth-btWidth,tagHeight-btHeight,this);
       }
    }
    /**
     * Loads the button strip and waits until imageUpdate reports it done. It then crops six 20x17
     * buttons: up images from the top row and pressed images from the row below, in Rwd, Pause,
     * Play order. A MediaTracker wait makes sure all of them are loaded before CPVars lets paint
     * draw them. The calling thread blocks while it waits.
     */
    public void setControlPanel(String filename)
   {
      Image tImage = createImage(100,100);
      Graphics tGraphics = tImage.getGraphics();
      
      try
      {
	 CPImage = getImage(getCodeBase(),filename);
      }
      catch(Exception E)
      {
	 System.out.println("Exception "+E);
      }
      
      // already loaded: no update will come
      if(tGraphics.drawImage(CPImage,0,0,this))
	 ImageOver=true;
      
      // Polls every 100 ms until imageUpdate sets ImageOver.
      while(ImageOver==false)
      {
	 try
	 {
	    Thread.sleep(100);
	 }
	 catch(Exception E){}
      }
      CPImage = getImage(getCodeBase(),filename);
      // up-state buttons: top row of the strip
      ipRwd=new FilteredImageSource(CPImage.getSource(),
				  new CropImageFilter(0, 0, btWidth, btHeight));
      
      ipPause=new FilteredImageSource(CPImage.getSource(),
				    new CropImageFilter(btWidth, 0, btWidth, btHeight));

      ipPlay=new FilteredImageSource(CPImage.getSource(),
				   new CropImageFilter(btWidth*2, 0, btWidth, btHeight));
      
      // down-state buttons: bottom row of the strip
      ipRwdDown=new FilteredImageSource(CPImage.getSource(),
				      new CropImageFilter(0, btHeight, btWidth, btHeight));
      
      ipPauseDown=new FilteredImageSource(CPImage.getSource(),
					new CropImageFilter(btWidth, btHeight, btWidth, btHeight));
      
      ipPlayDown=new FilteredImageSource(CPImage.getSource(),
				       new CropImageFilter(btWidth*2, btHeight, btWidth, btHeight));
      imRwd   =Father.createImage(ipRwd);
      imPause =Father.createImage(ipPause);
      imPlay  =Father.createImage(ipPlay);

      imRwdDown   =Father.createImage(ipRwdDown);
      imPauseDown =Father.createImage(ipPauseDown);
      imPlayDown  =Father.createImage(ipPlayDown);
      
      
      
      MediaTracker MT1 = new MediaTracker(this);
      
      
      MT1.addImage(CPImage, 0);
      MT1.addImage(imRwd   , 0);
      MT1.addImage(imPlay  , 0);
      MT1.addImage(imPause , 0);
      MT1.addImage(imRwdDown   , 0);
      MT1.addImage(imPlayDown  , 0);
      MT1.addImage(imPauseDown , 0);
      
      
      try
      {
	 MT1.waitForID(0);
      }
      catch(Exception E)
      {
	    System.out.println("Exception Waiting.."+E);
      }
      // Keeps waiting if waitForID returned through an exception before loading finished.
      while(MT1.checkID(0)==false)
      {
	 try
	 {
	    Thread.sleep(500);
	 }
	 catch(Exception E)
	 {
	    System.out.println("Exception loading image "+E);
	 }
      }
      
      
	/////////////////////// button state == up 
      imRwdState = imRwd;    
      imPauseState = imPause;    
      imPlayState = imPlay;    
      CPVars=true;
   }
    
    boolean TimeBomb()
   {return false;}
    public void setValues(String aFileName)
    {
       soundFileName    = aFileName;
       Filled_Once = false;
    }
   
    public void init()
   {
      System.out.println("Emblaze Audio 1.01\tfinal");
   }

    /**
     * Reads bytes up to the 0x1A terminator or the end of the stream and reports whether they
     * match header_string. header_length counts the text plus one for the terminator. The stream
     * is left just past the terminator, where the encoded frames begin. An IOException ends the
     * scan, and the comparison uses whatever was read.
     */
    boolean getHeader(InputStream in)
   {
      byte A;
      int C;
      String S = "";
      
      header_length=0;
      try
      {
	 
	 while((C=in.read())!=-1 && (A=(byte)C)!=header_terminator)
	 {
		header_length++;
		S=S+(char)A;}
      }
      catch(IOException e)
      {}
      header_length++;

      return S.equals(header_string);
   }
    public boolean first_fill()
   {
      return Filled_Once;
   }
    public void run()
   {

      audio_clip_over=false;
      preload_over   =false;
      
      Father.getAppletContext().showStatus("Emblaze Audio Playing...");
      try
      {	 
	 uRL                = new URL(Father.getDocumentBase(), 
				      soundFileName);
	 IS       = uRL.openStream();
	 if(getHeader(IS))
	 {

	    CDS    	= new CyclicDecoderStream(IS);
	    
	    CDS.fill_buffer();
	    preload_over   =true;
	    Filled_Once=true;
	    // With the panel shown, playback waits paused until Play is pressed, unless Play started
	    // this run.
	    if(CPVars&&(!StartedByPlay))
	       Pause();
	    // From here on, the player thread reads CDS while this thread only refills it.
	    AudioPlayer.player.start(CDS);
	    
	    // Every 500 ms this refills once the ring is under 30% full, and it holds while paused.
	    // The loop ends when CDS finds the source exhausted.
	    while(CDS.stop_stream == false)
	    {
	       if(CDS.refill_needed())
		  CDS.fill_buffer();
	       try
	       {
		  Thread.sleep(500);
	       }
	       catch(Exception E11){}
	       while(audio_pause)
	       {
		  try
		  {
		     Thread.sleep(100);
		  }
		  catch(Exception E111){}
	       }
	    }
	    // Lets the player use up all but the last 400 bytes before stopping it.
	    while(CDS.buffer_empty() == false)
	    {
	       try
	       {
		  Thread.sleep(500);
	       }
	       catch(Exception E11){}
	       while(audio_pause)
	       {
		  try
		  {
		     Thread.sleep(100);
		  }
		  catch(Exception E111){}
	       }
	    }
	    AudioPlayer.player.stop(CDS);
	    audio_clip_over=true;
	    return;
	 }
	 else System.out.println("!GetHeader");
      }
      catch(Exception E)
      {
	 System.out.println("Exception Occured\tON SPOT\tNUMBER 1");
	 System.out.println(E);
	 E.printStackTrace();
      }


   }
    /**
     * Reads SOUNDFILENAME and CONTROLPANEL; the panel is shown only when the value is exactly ON.
     * It sizes the panel from the applet and starts a runner only when none exists.
     */
    public void start()
   {
      Father=this;
      soundFileName = getParameter("SOUNDFILENAME");      

      showControlPanel=false;

      if(getParameter("CONTROLPANEL")!=null)
      {
        if(getParameter("CONTROLPANEL").equals("ON"))
          showControlPanel=true;
        else
           showControlPanel=false;
      }
        
      tagWidth=Father.size().width;
      tagHeight=Father.size().height;
      CPVars=false;
      Filled_Once = false;
      if(TimeBomb())
      {
	 fault=true;
      }  
      if(showControlPanel)
        setControlPanel("xbuttons.gif");
      paint(getGraphics());
      passed_stop=false;
      if(runner==null)
      {
	 runner=new Thread(this);
	 runner.start();
      }
      
      
   }
    /**
     * Clears pause, stops the player, closes both streams and ends the runner, so the next start
     * opens the file again. Flushing CPImage and clearing ImageOver make the next setControlPanel
     * wait for a fresh load.
     */
    public void stop()
    {
       Resume();
       AudioPlayer.player.stop(CDS);
       try
       {
	  if(CDS!=null)
	     CDS.close();
	  if(IS!=null)
	     IS.close();
      }
      catch(IOException e)
      {System.out.println("Exception closing streams");}     
      runner.stop();
      runner = null;
      StartedByPlay=false;
      passed_stop=true;
      if(CPImage!=null)
      	CPImage.flush();
      ImageOver=false;
   }

}
