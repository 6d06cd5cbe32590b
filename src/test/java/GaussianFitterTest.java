import static org.junit.Assert.*;

import org.junit.Test;

/** fitGaussian on synthetic spots of sigma 1.5 on a flat background of 200 (its surrogate fit runs through ZSVD). */
public class GaussianFitterTest {
	static final int W = 40, H = 30;

	static short[] image(double x, double y, double sigmaX, double sigmaY, double amplitude) {
		short[] pixels = new short[W*H];
		for (int i=0; i<pixels.length; i++) {
			double dx = (i%W - x)/sigmaX, dy = (i/W - y)/sigmaY;
			pixels[i] = (short) Math.round(200 + amplitude*Math.exp(-(dx*dx + dy*dy)/2));
		}
		return pixels;
	}

	@Test
	public void recoversSubPixelCentreAndAmplitude() {
		GaussianFitter fitter = new GaussianFitter(1.5, 7, W, H);
		float[] result = fitter.fitGaussian(image(20.3, 14.6, 1.5, 1.5, 800), 20, 15);
		assertEquals(20.3, result[0], 0.05);
		assertEquals(14.6, result[1], 0.05);
		assertEquals(800, result[5], 10);
		assertEquals(200, result[6], 5);
		// the surrogate curvatures of a round spot of the configured sigma are -1/(2 sigma^2)
		assertEquals(-1/(2*1.5*1.5), result[2], 0.03);
		assertEquals(-1/(2*1.5*1.5), result[3], 0.03);
	}

	@Test
	public void rejectsBorderOffCentreAndElongatedSeeds() {
		GaussianFitter fitter = new GaussianFitter(1.5, 7, W, H);
		assertEquals(-1, fitter.fitGaussian(image(2.2, 15, 1.5, 1.5, 800), 2, 15)[5], 0);
		assertEquals(-1, fitter.fitGaussian(image(20, 15, 1.5, 1.5, 800), 23, 15)[5], 0);
		assertEquals(-1, fitter.fitGaussian(image(20, 15, 3, 1.2, 800), 20, 15)[5], 0);
	}
}
