import org.tritonus.lowlevel.gsm.GSMDecoder;
import org.tritonus.lowlevel.gsm.InvalidGSMFrameException;
import org.tritonus.share.sampled.TConversionTool;

// GSM 06.10 frame decoder of one stream; the decoding itself is tritonus'.
public class jsdec
{
    GSMDecoder Decoder = new GSMDecoder();
    byte[] pcm = new byte[2*160];

    // 33-byte frame -> 160 samples, 16-bit in bit16 and mu-law in decoded; -1 when not a GSM frame
    public int gsm_decode(byte[] encoded, short[] bit16, byte[] decoded)
   {
      try
      {
	 Decoder.decode(encoded, 0, pcm, 0, true);
      }
      catch(InvalidGSMFrameException E)
      {
	 return -1;
      }
      for(int i=0;i<160;i++)
      {
	 // The decoder was asked for big-endian output (the true above), so the high byte comes first.
	 // The mask stops a negative low byte sign-extending: 0x01,0xFF gives 511, not -1.
	 bit16[i]   = (short)((pcm[2*i]<<8)|(pcm[2*i+1]&0xFF));
	 decoded[i] = TConversionTool.linear2ulaw(bit16[i]);
      }
      return 0;
   }
}
