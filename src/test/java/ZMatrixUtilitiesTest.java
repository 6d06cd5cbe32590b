/*
 * Checks ZMatrixUtilities on small worked cases: Gram-Schmidt rows whose product with the
 * transpose is the identity, vector rules and sub-matrix bounds.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ZMatrixUtilitiesTest {
	ZMatrixUtilities mu = new ZMatrixUtilities();

	@Test
	public void orthonormalizesTheRows() {
		double[][] a = {{1, 2, 3, 4, 5}, {2, 1, 0, 5, 3}, {9, 4, 1, 1, 2}};
		mu.GrammSchmidtOrthogonalize(a);
		double[][] product = mu.multMatrixByMatrix(a, mu.transposeMatrix(a));
		for (int i=0; i<3; i++)
			for (int j=0; j<3; j++)
				assertEquals(i == j ? 1 : 0, product[i][j], 1e-6);
	}

	@Test
	public void vectorRules() {
		// For (1,2,3) against (1,3,2) the correlation is 1/2, squared 0.25; a constant vector
		// gives 0.
		assertEquals(0.25, mu.getR2(new double[] {1, 2, 3}, new double[] {1, 3, 2}), 1e-12);
		assertEquals(0, mu.getR2(new double[] {2, 2, 2}, new double[] {5, 5, 5}), 0);
		assertEquals(5, mu.getL2Dist(new double[] {0, 0}, new double[] {3, 4}), 0);
		assertArrayEquals(new double[] {5, 11}, mu.multMatrixByVector(new double[][] {{1, 2}, {3, 4}}, new double[] {1, 2}), 0);
		double[] v = {1, 2, 3};
		mu.normalizeVector(v);
		// Centred on the mean 2 and scaled to unit length: (-1,0,1)/sqrt 2.
		assertArrayEquals(new double[] {-Math.sqrt(0.5), 0, Math.sqrt(0.5)}, v, 1e-6);
	}

	@Test
	public void subMatrices() {
		double[][] a = {{1, 2, 3}, {4, 5, 6}, {7, 8, 9}};
		assertArrayEquals(a, mu.getSubMatrix(a, 0, 0));
		// The second index of each pair acts as an exclusive end, and 0, 0 returns the whole
		// matrix.
		assertArrayEquals(new double[][] {{1, 2}, {4, 5}}, mu.getSubMatrix(a, 2, 2));
		assertArrayEquals(new double[][] {{4, 5}, {7, 8}}, mu.getSubMatrix(a, 1, 3, 0, 2));
	}
}
