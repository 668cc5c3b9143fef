/*
 * Streams synthesized audio to the sun.audio player as 8-bit u-law bytes. The constructor runs
 * encodeMuLaw once for every 16-bit value and stores the results in a 65536-entry table. After
 * that, each read only pulls linear samples from the owner's source and maps each one through the
 * table. The shared player reads the stream between start and stop.
 */
import java.io.InputStream;

import sun.audio.AudioPlayer;

public class MuLawStream extends InputStream implements AudioDevice
{
	SoundPlayer owner;
	int bufferSize;
	int[] samples;

	int[] exponentTable = {
			0, 0, 1, 1 , 2, 2, 2, 2 , 3, 3, 3, 3 , 3, 3, 3, 3 ,
			4, 4, 4, 4 , 4, 4, 4, 4 , 4, 4, 4, 4 , 4, 4, 4, 4 ,
			5, 5, 5, 5 , 5, 5, 5, 5 , 5, 5, 5, 5 , 5, 5, 5, 5 ,
			5, 5, 5, 5 , 5, 5, 5, 5 , 5, 5, 5, 5 , 5, 5, 5, 5 ,
			6, 6, 6, 6 , 6, 6, 6, 6 , 6, 6, 6, 6 , 6, 6, 6, 6 ,
			6, 6, 6, 6 , 6, 6, 6, 6 , 6, 6, 6, 6 , 6, 6, 6, 6 ,
			6, 6, 6, 6 , 6, 6, 6, 6 , 6, 6, 6, 6 , 6, 6, 6, 6 ,
			6, 6, 6, 6 , 6, 6, 6, 6 , 6, 6, 6, 6 , 6, 6, 6, 6 ,
			7, 7, 7, 7 , 7, 7, 7, 7 , 7, 7, 7, 7 , 7, 7, 7, 7 ,
			7, 7, 7, 7 , 7, 7, 7, 7 , 7, 7, 7, 7 , 7, 7, 7, 7 ,
			7, 7, 7, 7 , 7, 7, 7, 7 , 7, 7, 7, 7 , 7, 7, 7, 7 ,
			7, 7, 7, 7 , 7, 7, 7, 7 , 7, 7, 7, 7 , 7, 7, 7, 7 ,
			7, 7, 7, 7 , 7, 7, 7, 7 , 7, 7, 7, 7 , 7, 7, 7, 7 ,
			7, 7, 7, 7 , 7, 7, 7, 7 , 7, 7, 7, 7 , 7, 7, 7, 7 ,
			7, 7, 7, 7 , 7, 7, 7, 7 , 7, 7, 7, 7 , 7, 7, 7, 7 ,
			7, 7, 7, 7 , 7, 7, 7, 7 , 7, 7, 7, 7 , 7, 7, 7, 7 };

  // precomputed u-law code for every 16-bit sample, indexed by sample + 32768
  byte[] muLawTable = new byte[65536];

	static final int SIGN_MASK        = 0x80;

	/**
	 * The sign comes from bit 15: for -100, (-100 >> 8) is -1, so s is 0x80 and the magnitude
	 * becomes 100. The clamp keeps the biased value t at 32767 or below, so t >> 7 stays within
	 * the table.
	 */
	byte encodeMuLaw(int linear)
		{
		int e, s, t;

		/* Get the sign and the magnitude of the value. */
		s = (linear >> 8) & SIGN_MASK;
		if ( s != 0 ) linear = -linear;
		if ( linear > 32635 ) linear = 32635;

		/* Add the bias and look up the exponent. */
		t = linear + 33 * 4;
		e = exponentTable[(t >> 7) & 0xFF];

		/* Combine different fields into a u-law code. */
		return (byte) ~(s | (e << 4) | ((t >> (e + 3)) & 0xF));
		}


  /**
   * Reuses the bulk read for a single byte and returns it as 0 to 255.
   */
  public int read()
  	{
  	byte[] buffer = new byte[1];
  	read(buffer, 0, 1);
  	return buffer[0] & 0xFF;
  	}

  /**
   * numberOfBytes must not exceed bufferSize, because samples holds only that many values. Each
   * sample must lie within -32768 to 32767 for its table index to be valid.
   */
  public int read(byte[] buffer, int offset, int numberOfBytes)
  	{
   	owner.source.process(samples, 0, numberOfBytes);
		for (int i = offset; i < offset + numberOfBytes; i++)
			{
   		buffer[i] = muLawTable[samples[i - offset] + 32768];
   		}
   	return numberOfBytes;
   	}

  public void start()
		{
		AudioPlayer.player.start(this);
		}

  public void stop()
		{
		AudioPlayer.player.stop(this);
		}


	public MuLawStream(SoundPlayer parent) throws Throwable
		{
		owner = parent;
		owner.quality = AudioDevice.QUALITY_HIGH;
		owner.format = AudioDevice.MONO_8BIT;
		owner.sampleRate = 8000;
		// One u-law byte per sample, so reads can ask for at most 16000 bytes.
		bufferSize = 16000;
		samples = new int[bufferSize];

   	// encode the samples once
   	for (int i = -32768; i <= 32767; i++)
  	  muLawTable[i + 32768] = encodeMuLaw(i);
		}
} // end MuLawStream
