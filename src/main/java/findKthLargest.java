import java.util.Arrays;

/** Order statistics of a sample of values. */
public class findKthLargest {

	/**
	 * The value that the given fraction of the values lies above: 0.01 gives a value near the
	 * top, 0.99 one near the bottom.
	 */
	public double findKthLargestVal(double[] values, double fraction) {
		double[] sorted = values.clone();
		Arrays.sort(sorted);
		int k = (int) (fraction*sorted.length);
		if (k > sorted.length-1) k = sorted.length-1;
		return sorted[sorted.length-1-k];
	}
}
