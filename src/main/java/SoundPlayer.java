/*
 * Chooses an output device when it is built, and play and stop pass straight to that device.
 * Devices such as MuLawStream pull their samples from source. source starts as an empty filter,
 * and setData replaces it with a ModPlayer.
 */
import java.awt.Component;

public class SoundPlayer
	{
	Component component;
	public int quality;
	AudioDevice output;
	SampleFilter source;
	public int sampleRate;
	public int format;

	public void play()
		{ output.start(); }

	public void stop()
		{ output.stop(); }

	/**
	 * Candidates are tried in turn; any whose constructor throws is skipped, and NullDevice is the
	 * last fallback.
	 */
	public SoundPlayer(Component parent, boolean enableStreams)
		{
		component = parent;

		boolean assigned  = false;

		if (enableStreams)
			{
  		if (! assigned)
        try
    			{
      		output = new MuLawStream(this);
    			assigned = true;
    			}
  		  catch (Throwable x) { }

  		if (! assigned)
				output = new NullDevice(this);
			}

		// 			assign the following lines for Microsoft VM
		if (! assigned)
      try
  			{
    		output = new DirectSoundDevice(this);
  			assigned = true;
  			}
  		catch (Throwable x) { }

  	if (! assigned)
      try
  			{
    		output = new UlawAudioStream(this);
  			assigned = true;
  			}
  		catch (Throwable x) { }

  		if (! assigned)
				output = new NullDevice(this);

		source = new NullSampleFilter();
		}

	public void setData(byte[] buffer)
		{
		// Uses the sampleRate that the chosen device's constructor wrote into this player.
		source = new ModPlayer(buffer, sampleRate);
		}
	}
