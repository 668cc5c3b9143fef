/**
 * Declares the start and stop contract for audio outputs, plus quality and sample-format codes.
 */
public interface AudioDevice
	{
	int MODE_OFF		 	 = 0; // no sound content sources
	int QUALITY_LOW	 = 1;
	int QUALITY_MEDIUM = 2;
	int QUALITY_HIGH	 = 3;
	int MONO_8BIT		 	 = 1;
	int MONO_16BIT	 	 = 2;
	int STEREO_8BIT	 	 = 3;
	int STEREO_16BIT	 = 4;

	void start();
	void stop();
	}
