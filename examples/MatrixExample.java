import java.io.PrintWriter;

/**
 * Example of ZMatrixUtilities: the rows of a 3x5 matrix made orthonormal, times their transpose,
 * print the 3x3 identity (to the float precision of normalizeVector).
 */
public class MatrixExample {
	public static void main(String[] args) {
		ZMatrixUtilities mu = new ZMatrixUtilities();
		double[][] a = {{1, 2, 3, 4, 5}, {2, 1, 0, 5, 3}, {9, 4, 1, 1, 2}};
		mu.GrammSchmidtOrthogonalize(a);
		PrintWriter out = new PrintWriter(System.out, true);
		mu.printMatrix(mu.multMatrixByMatrix(a, mu.transposeMatrix(a)), out);
		out.flush();
	}
}
