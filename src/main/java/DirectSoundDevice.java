import com.ms.com.ComLib;
import com.ms.directX.DSBufferDesc;
import com.ms.directX.DSCaps;
import com.ms.directX.DSCursors;
import com.ms.directX.DirectSound;
import com.ms.directX.DirectSoundBuffer;
import com.ms.directX.DirectXConstants;
import com.ms.directX.WaveFormatEx;

import java.awt.Component;

public class DirectSoundDevice implements AudioDevice, Runnable, DirectXConstants
	{
	SoundPlayer parent;
	boolean sixteenBit;
	int[] samples;
	byte[] buffer;
	int frameSize;
	private DirectSound directSound;
	private DirectSoundBuffer soundBuffer;
	public DSCursors cursors;
	private DSCaps caps;
	int mode;
	int sampleRate;
	int blockSamples;
	Thread thread = null;
	int blockCount;
	boolean stereo;
	Component component;

	void convertSamples(int[] inBuffer, int inOffset, byte[] outBuffer, int outOffset, int numberOfSamples)
		{
		int n = inOffset + numberOfSamples;
		int s;
		switch(mode)
			{
		case AudioDevice.MONO_8BIT:
			for (int i = inOffset; i < n; i++)
				{
				s = inBuffer[i];
				// Signed 16-bit input becomes unsigned 8-bit by keeping the high byte and adding
				// 128.
				outBuffer[outOffset++] = (byte)((s >> 8) + 128);
				}
			break;

		case AudioDevice.MONO_16BIT:
			for (int i = inOffset; i < n; i++)
				{
				s = inBuffer[i];
				outBuffer[outOffset++] = (byte)(s);
				outBuffer[outOffset++] = (byte)(s >> 8);
				}
			break;

		case AudioDevice.STEREO_8BIT:
			for (int i = inOffset; i < n; i++)
				{
				s = inBuffer[i];
				outBuffer[outOffset++] = (byte)((s >> 8) + 128);
				// In stereo each int carries the left channel in its low 16 bits and the right in
				// its high 16 bits.
				outBuffer[outOffset++] = (byte)((s >> 24) + 128);
				}
			break;

		case AudioDevice.STEREO_16BIT:
			for (int i = inOffset; i < n; i++)
				{
				s = inBuffer[i];
				outBuffer[outOffset++] = (byte)(s);
				outBuffer[outOffset++] = (byte)(s >>> 8);
				outBuffer[outOffset++] = (byte)(s >>> 16);
				outBuffer[outOffset++] = (byte)(s >>> 24);
				}
			break;
			}
		}

  public void createBuffer()  throws Exception
  	{
    try
    	{
    	DSBufferDesc dsbd = null;

  		WaveFormatEx wfx = new WaveFormatEx();
  		if (sixteenBit)
  			wfx.bitsPerSample = (short) 16;
  		else
  			wfx.bitsPerSample = (short) 8;
  		if (stereo)
  			wfx.channels = (short) 2;
  		else
  			wfx.channels = (short) 1;
  		wfx.blockAlign = frameSize;
  		wfx.samplesPerSec = sampleRate;
  		// With MONO_8BIT at 22000 Hz and frameSize 1 this is 22000 bytes per second.
  		wfx.avgBytesPerSec = sampleRate * frameSize;
			wfx.formatTag = (short) 1;
			wfx.extra = null;
			wfx.size = (short) 0;

			caps = new DSCaps();

 	  	directSound.getCaps(caps); // populate caps structure

    	dsbd =  new DSBufferDesc();
    	dsbd.flags = 16384;
    	dsbd.bufferBytes = buffer.length;
    	soundBuffer = directSound.createSoundBuffer(dsbd, wfx);
    	}
    catch (Exception x)
    	{
    	x.printStackTrace();
    	throw x;
    	}
  	}

	public int getPlayPosition()
		{
		soundBuffer.getCurrentPosition(cursors);
		return cursors.play;
		}

	public void run()
	{
	try
	{
	// Wait until the next full block of data is finished playing.
	// Then copy a block of samples into the output buffer.
	// Convert the samples to bytes and configure the DirectSound object to receive them.
	// The DirectSound device will finish sending the previous block while you are busy computing the next block.
	soundBuffer.play(DSBPLAY_LOOPING);

	// stop clears thread, ending the loop after the current block.
	while (thread != null)
		{
		for (int b = 0; b < blockCount && thread != null; b++)
			{
			// Block offsets are in samples; multiplying by frameSize gives byte positions in the
			// looping buffer.
			int startSample = b * blockSamples;
			int endSample = (b + 1) * blockSamples;

			// just get one block
			parent.source.process(samples, 0, samples.length);

			// convert the samples to the byte format to be played
			convertSamples(samples, 0, buffer, b * samples.length * frameSize, samples.length);

			// wait until play cursor is on a different block, so we can write to this one
			while (true)
				{
				int cursor = getPlayPosition();
				// Writing is only allowed once the play cursor is outside this block, so audio
				// still playing is never overwritten.
				if ((cursor > endSample * frameSize) || (cursor < startSample * frameSize))
					{
					break;
					}
				// Samples left in this block become milliseconds, e.g. 4400 samples at 22000 Hz
				// give 200 ms.
				int sleepTimeMilliseconds = (endSample - (cursor / frameSize)) * 1000 / sampleRate;

				// The 20 ms margin keeps the thread from waking just before the cursor leaves the
				// block.
				sleepTimeMilliseconds += 20;

				if (sleepTimeMilliseconds < 20)
					sleepTimeMilliseconds = 20;
				Thread.sleep(sleepTimeMilliseconds);
				}
			soundBuffer.writeBuffer(b * frameSize * samples.length, samples.length * frameSize, buffer, 0);
			}
		}
	}
	catch(Exception x)
	{
	x.printStackTrace();
	}
	}

	void setMode(int value)
		{
		mode = value;
		switch(mode)
			{
		case AudioDevice.MONO_8BIT:
			stereo = false;
			sixteenBit = false;
			frameSize = 1;
			break;
		case AudioDevice.MONO_16BIT:
			stereo = false;
			sixteenBit = true;
			frameSize = 2;
			break;
		case AudioDevice.STEREO_8BIT:
			stereo = true;
			sixteenBit = false;
			frameSize = 2;
			break;
		case AudioDevice.STEREO_16BIT:
			stereo = true;
			sixteenBit = true;
			frameSize = 4;
			break;
			}
		}

	public void start()
		{
		if (thread == null)
			{
			thread = new Thread(this);
			thread.start();
			// Priority is raised after start, so the thread may briefly run at normal priority.
			thread.setPriority(Thread.MAX_PRIORITY);
			}
		}

	public void stop()
		{
		Thread playing = thread;
		if (thread != null)
			if (thread.isAlive())
				thread = null;
		// The buffer is released only once the thread has stopped using it.
		if (playing != null)
			try
				{
				playing.join();
				}
			catch (InterruptedException x)
				{
				}
		if (soundBuffer != null)
			{
			soundBuffer.stop();
			}
		if (soundBuffer != null)
			ComLib.release(soundBuffer);

		if (directSound != null)
			ComLib.release(directSound);
		}

	public DirectSoundDevice(SoundPlayer parent) throws Throwable
		{
		this.parent = parent;
		component = parent.component;
		parent.quality = AudioDevice.QUALITY_MEDIUM;
		parent.format = AudioDevice.MONO_8BIT;
		parent.sampleRate = 22000;

		blockCount = 10;
		blockSamples = 4400;
		// setMode must come before the buffer is sized, since it sets frameSize.
		setMode(parent.format);
		sampleRate = parent.sampleRate;
		samples = new int[blockSamples];
		// Ten blocks of 4400 one-byte frames give a 44000-byte looping buffer, two seconds at
		// 22000 Hz.
		buffer = new byte[blockSamples * frameSize * blockCount];
   	cursors = new DSCursors();
   	directSound = new DirectSound();
	directSound.setCooperativeLevel(component, 1);
   	createBuffer();
		}
	} // end DirectSoundDevice
