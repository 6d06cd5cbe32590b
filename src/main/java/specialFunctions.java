import org.apache.commons.math3.special.Beta;

/** Special functions for the statistical tests of TraceList. */
public class specialFunctions {

	/** the regularized incomplete beta function I_x(a, b) */
	public double betai(double a, double b, double x) {
		return Beta.regularizedBeta(x, a, b);
	}
}
