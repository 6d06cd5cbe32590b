import java.util.ArrayList;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Least-squares solver: collect() gathers the rows of A and of y one sample at a time, solveVec()
 * returns the x that minimizes |A x - y|, through the singular value decomposition of A.
 */
public class ZSVD {
	private final ArrayList<double[]> rows = new ArrayList<double[]>();
	private final ArrayList<double[]> values = new ArrayList<double[]>();

	/** ncols unknowns, nrhs right-hand sides per sample */
	public ZSVD(int ncols, int nrhs) {
	}

	public void collect(double[] row, double[] y) {
		rows.add(row.clone());
		values.add(y.clone());
	}

	/** the solution for the first right-hand side */
	public double[] solveVec() {
		Array2DRowRealMatrix a = new Array2DRowRealMatrix(rows.toArray(new double[0][]), false);
		Array2DRowRealMatrix y = new Array2DRowRealMatrix(values.toArray(new double[0][]), false);
		return new SingularValueDecomposition(a).getSolver().solve(y).getColumn(0);
	}
}
