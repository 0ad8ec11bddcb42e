/*
 * Decodes a stream of fixed 33-byte encoded frames into 160-byte packets and keeps them in a
 * 40000-byte ring, so another reader can pull audio at its own pace. fill_buffer reads whole
 * frames from the wrapped stream, decodes each one and stores the result until less than one
 * packet of room is left. read then drains the ring through get_from_buffer. head is the read
 * index, tail the write index, and real_items_in_buffer the fill count, which tells a full ring
 * from an empty one when head equals tail.
 */
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CyclicDecoderStream
    extends FilterInputStream
{
    final static boolean trace   = false;
    final static boolean trace2  = false;
    final static boolean trace3  = false;
    final static boolean trace4  = false;
    final static boolean trace5  = false;


    
    boolean in_fill     = false;
    public boolean stop_stream = false;
    boolean CDS_pause   = false;
    /**
     * Refill threshold as a fraction of the ring: 0.3 * 40000 = 12000 bytes, used by
     * refill_needed.
     */
    double refill_usage = .2+.1+.0;

    int decoded_buffer_len = 100*400;
    int decoded_packet_len = 160;
    int encoded_packet_len = 33;
    int audio_player_packet_len = 400;

    /**
     * Running count of encoded bytes taken from the wrapped stream; only fill_buffer advances it.
     */
    int file_pos;
    
    /**
     * Bytes stored and not yet read. fill_buffer and read can run on different threads, so each
     * change to it is made under the buffer's lock.
     */
    int real_items_in_buffer;
    private byte[] decoded_buffer = new byte[decoded_buffer_len];
    
   
    private int    tail;
    private int    head;
    private byte[] decoded_packet;
    private byte[] encoded_packet;
    private byte[] quiet_packet;
    private byte[] tmp_packet;

    private short[] bit16;
    boolean  no_more_data  = false;
    InputStream     In;
    public jsdec   Decoder;
    
    public void close() throws IOException
    {
	super.close();
	In.close();
    }
   
   public void clear_buffer()
   {
      head = 0;
      tail = 0;
      real_items_in_buffer=0;
   }
    public CyclicDecoderStream(InputStream In)
   {
      
       super(In);

       decoded_packet = new byte[decoded_packet_len];
       encoded_packet = new byte[encoded_packet_len];
       quiet_packet   = new byte[decoded_packet_len];
       tmp_packet   = new byte[encoded_packet_len];
       bit16   = new short[decoded_packet_len];
       

       int i;
       // Every byte of the quiet packet is 0x7F; it replaces frames the decoder rejects.
       for(i=0;i<decoded_packet_len;i++)
	  quiet_packet[i]=(byte)0x7F;
       
       tail =0;
       head=0;

       

       Decoder  = new jsdec();
       this.In  = In;
       
   }
    public int get_current_file_pos()
    {
       return file_pos;
    }
    
    public void set_file_pos(int new_fp)
    {
       file_pos=new_fp;
    }
    
    /**
     * True once 400 or fewer bytes remain, one player packet's worth; the applet waits for this
     * before stopping the player.
     */
    public boolean buffer_empty()
    {
       return (items_in_buffer() <= audio_player_packet_len);
    }
    /**
     * Free bytes in the ring, worked out from head and tail. Example: tail 300 and head 100 leave
     * 40000 - 200 = 39800; tail 100 and head 300 (the writer has wrapped) leave 200; a tail one
     * behind head counts as full.
     */
    int room_in_buffer()
    {
       // When head equals tail, the count decides between full (0 room) and empty (all 40000
       // bytes).
       if(tail==head)
       {
	  if(real_items_in_buffer!=0)
	     return 0;
	  return decoded_buffer_len; 
       }
       
       
       //  ******
       //        ******
       //
       //  ******** => 0
       //        *******   => 1
       if( (tail == head-1) )
	  return 0;
       
       //    t   h
       //  ******
       //  ^^^^^^
       if(tail > head)
	  return decoded_buffer_len - (tail-head);
       
       //  ******     h  t
       //        *****
       //  ^^^^^^     ^^^
       return head - tail;
    } 
    public boolean refill_needed()
    {
       return (items_in_buffer())<(int)(refill_usage * decoded_buffer_len);
    }
    int items_in_buffer()
    {
       return real_items_in_buffer;
    }

    /**
     * Appends one 160-byte packet at tail, wrapping to the start of the ring when needed. Returns
     * -1 without writing when fewer than 160 bytes are free, and 0 otherwise.
     */
    int put_decoded_packet_in_buffer(byte[] packet)
    {
       if(room_in_buffer() < decoded_packet_len)
	  return -1;

       //*********
       //*********
       //h       t
       if(tail > head || tail == decoded_buffer_len)
       {
	  if(decoded_buffer_len - tail >= decoded_packet_len)
	  {
	     System.arraycopy(packet,0,decoded_buffer,tail,decoded_packet_len);
	     tail+=decoded_packet_len;
	     synchronized(decoded_buffer){real_items_in_buffer+=decoded_packet_len;}
	     return 0;
	  }
	  else
	  {
	     //**         *
	     //**         *
	     //h         *t

	     if(tail==decoded_buffer_len)
	     {
		//**         *
		//**         *
		//h        t*
		System.arraycopy(packet,0,decoded_buffer,0,decoded_packet_len);
		// A tail at the very end of the array means the packet starts at index 0 and tail ends at
		// 160.
		tail=decoded_packet_len;
		synchronized(decoded_buffer){real_items_in_buffer+=decoded_packet_len;}
		return 0;
	     }
	     
	     // Split copy. Example: tail 39900 puts 100 bytes at the end and 60 at the start, which
	     // leaves tail at 60.
	     System.arraycopy(packet,0,decoded_buffer,tail,decoded_buffer_len-tail);
	     System.arraycopy(packet,decoded_buffer_len-tail,
			      decoded_buffer,0,decoded_packet_len-(decoded_buffer_len-tail));
	     tail = decoded_packet_len-(decoded_buffer_len-tail);
	     synchronized(decoded_buffer){real_items_in_buffer+=decoded_packet_len;}
	     return 0;
	  }
       }
       //      **********
       //      **********
       //      t  *      h
       
       System.arraycopy(packet,0,decoded_buffer,tail,decoded_packet_len);
       tail+=decoded_packet_len;
       synchronized(decoded_buffer){real_items_in_buffer+=decoded_packet_len;}
	  
       return 0;
       
    }
    /**
     * Copies up to len bytes from head into b, first clamping len to the stored count, and returns
     * how many it copied. A len of 0 returns -1. When tail is ahead of head and head + len would
     * pass tail, it copies nothing and returns 0.
     */
    int get_from_buffer(byte[] b,int off,int len)
   {

       if(len==0)
	  return -1;

       if(items_in_buffer()<len)
       {
	  len=items_in_buffer();
       }
       
      //*********
       //*********
       // t        h
       
       if(tail>head)
       {
	  if(head+len>tail)
	     return 0 ;
	  System.arraycopy(decoded_buffer,head,b,off,len);
	  head+=len;
	  synchronized(decoded_buffer){real_items_in_buffer-=len;}
	  return len;
       }      
       else
       {
	  if(decoded_buffer_len - head >= len)
	  {
	     System.arraycopy(decoded_buffer,head,b,off,len);


	     head+=len;
	     synchronized(decoded_buffer){real_items_in_buffer-=len;}
	     return len;
	  }
	  
	  // Wrapped read. Example: head 39950 with len 400 copies 50 bytes from the end and 350 from
	  // the start, which leaves head at 350.
	  System.arraycopy(decoded_buffer,head,             b,off,decoded_buffer_len-head);
	  System.arraycopy(decoded_buffer,0,    b,off+(decoded_buffer_len - head),
			   len-(decoded_buffer_len - head));
	  head = len-(decoded_buffer_len - head);
	  synchronized(decoded_buffer){real_items_in_buffer-=len;}
	  return len;
       } 
   }
    public void Pause()
   {CDS_pause=true;}
    public void Resume()
    {CDS_pause=false;}
    /**
     * Called by the audio player. While paused it fills the request with 0x7F and leaves the ring
     * untouched. Otherwise it reads straight from the ring when enough is stored; if not, it calls
     * fill_buffer first and returns what the ring then holds, which may be fewer than len bytes.
     */
    public int read(byte[] b,int off,int len) throws IOException
    {
       if(CDS_pause)
       {
	  int k;
	  for(k=0;k<len;k++)
	     b[k+off]=(byte)0x7F;
	  return len;
       }
       
       
       // Once the source is exhausted, stop_stream tells the applet's loop to stop refilling and
       // to wait for the ring to drain.
       if(no_more_data)
	  stop_stream = true;

       if(items_in_buffer() >= len)
       {
	  return get_from_buffer(b,off,len);
       }
       fill_buffer();
       return get_from_buffer(b,off,len);

    }
    /**
     * Skips by reading and discarding through read, so paused reads also count toward the skip.
     * Returns the number of bytes actually passed, or off itself if an exception is caught.
     */
    public long skip(long off)
    {
       byte[] dummy = new byte[(int)off];
       int req        = (int)off;
       int ret_len    = 0;
       try
       {
	  while(req != 0)
	  {
	     ret_len = read(dummy,0,req);
	     if(ret_len<=0)
		break;
	     req-=ret_len;
	  }
	  return off-req;
       }
       catch(Exception E)
       {
	  System.out.println(this+".skip() :"+E);
       }
       return off;
    }
    /**
     * Decodes frames until less than one packet of room is left. Each frame needs exactly 33
     * bytes, gathered over as many partial reads as the source returns. It always returns 0; the
     * outcome shows in no_more_data and in the ring count.
     */
    public synchronized int fill_buffer()
    {
       int ret_len =0;
       int req=0;
       int decoder_stat=0;
       int write_pos=0;
       int prev_ret_len=0;
       boolean Abort=false;
       int retry_wait=0;
       
       boolean init_packet_vars=true;
       
       if(no_more_data||stop_stream)
       {
	  return 0;}
       
       if(room_in_buffer() < decoded_packet_len)
       {
	  in_fill=false;
	  return 0;
       }
       
       while(room_in_buffer() >= decoded_packet_len)
       {
	  
	  // The per-frame counters are reset before each new frame.
	  if(init_packet_vars)
	  {
	     retry_wait=150;
	     ret_len =0;
	     req=encoded_packet_len;
	     write_pos=0;
	     
	     Abort=false;
	     prev_ret_len=0;
	     
	  }
	  
	  while(req!=0)
	  {
	     
	     init_packet_vars=true; 
	     try
	     {
		ret_len = super.read(encoded_packet,write_pos,req);
		
		// When the stream ends in the middle of a frame, the partial frame is not decoded and the
		// source is marked done.
		if(ret_len==-1)
		{
		   // end of stream
		   if(write_pos+prev_ret_len<encoded_packet.length)
		      super.read(encoded_packet,write_pos,prev_ret_len);
		   no_more_data=true;
		   Abort=true;
		   break;
		}
		
		file_pos+=ret_len;
		
		req = req-ret_len;
		write_pos+=ret_len;
		prev_ret_len=ret_len;
	     }
       
	     catch(Exception E)
	     {
		// An interrupted sleep retries the read; any other path through this handler ends the
		// stream.
		try
		{Thread.sleep(retry_wait);}
		catch(InterruptedException STE)
		{continue;}
		// the read failed: end the stream as at its end
		no_more_data=true;
		Abort=true;
		break;
	     }
    
	  }
	  if(Abort)
	  {
	     return 0;
	  }
	  // A nonzero decoder status stores the quiet packet instead, so the ring still grows by 160
	  // bytes.
	  decoder_stat = Decoder.gsm_decode(encoded_packet,bit16,decoded_packet);
	  if(decoder_stat == 0)
	     put_decoded_packet_in_buffer(decoded_packet);
	  else
	     put_decoded_packet_in_buffer(quiet_packet);
	  
	  
       }
       return 0;
   }
}
