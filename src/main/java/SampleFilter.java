/**
 * Filter that processes a run of int samples and returns an int.
 */
public interface SampleFilter
{
	public int process(int[]  samples, int  start, int  count);
}
