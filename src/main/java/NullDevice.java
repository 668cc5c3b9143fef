/**
 * Silent output whose start and stop do nothing; it reports sound off, mono 8-bit, 8000 Hz.
 */
public class NullDevice implements AudioDevice
{
	SoundPlayer parent;

	public void start()  {}

	public void stop()  {}

	public NullDevice(SoundPlayer parent)
	{
		this.parent = parent;
		parent.quality = AudioDevice.MODE_OFF;
		parent.format = AudioDevice.MONO_8BIT;
		parent.sampleRate = 8000;
	}
}
