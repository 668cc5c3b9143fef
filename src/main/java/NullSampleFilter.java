/**
 * SampleFilter that leaves samples untouched and always returns zero.
 */
public class NullSampleFilter  implements SampleFilter
{
	public int  process(int[]  samples, int  offset, int  numSamples)
	{
		return  0;
	}
}
