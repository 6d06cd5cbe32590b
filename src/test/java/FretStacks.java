import ij.ImagePlus;
import ij.ImageStack;

import java.util.Random;

/**
 * Test helper: 16-bit stacks of Gaussian spots (sigma 1.5) on a noisy background of 200. The
 * acceptor channel is the left half; each donor sits half the width to the right of its acceptor,
 * that channel turned by angle about the image centre as MatchMaker models it.
 */
class FretStacks {
	static final int W = 256, H = 128, FRAMES = 20;
	/** donor x, y; the first pair swaps donor and acceptor intensity at frame 11 */
	static final double[][] DONORS = {{160.3, 30.6}, {221.7, 95.2}, {150.4, 101.5}, {234.6, 42.8}};
	static final double[] LONE = {200.5, 64.4};

	static double[] acceptorOf(double[] d, double angle) {
		return new double[] {d[0] - angle*(d[1] - H/2) - W/2, d[1] + angle*(d[0] - W/2)};
	}

	static ImagePlus stack(double angle) {
		return stack(angle, 0);
	}

	/** the first donor also moves by shift pixels in x as it swaps, and from frame 16 by shift in y instead */
	static ImagePlus stack(double angle, double shift) {
		Random random = new Random(7);
		ImageStack stack = new ImageStack(W, H);
		for (int z=1; z<=FRAMES; z++) {
			double[] image = new double[W*H];
			for (int p=0; p<DONORS.length; p++) {
				boolean high = p == 0 && z > 10;
				addSpot(image, high ? (z > 15 ? new double[] {DONORS[p][0], DONORS[p][1]+shift} : new double[] {DONORS[p][0]+shift, DONORS[p][1]}) : DONORS[p], p == 0 ? (high ? 300 : 1000) : 700);
				addSpot(image, acceptorOf(DONORS[p], angle), p == 0 ? (high ? 1000 : 300) : 500);
			}
			addSpot(image, LONE, 800);
			short[] pixels = new short[W*H];
			for (int i=0; i<W*H; i++)
				pixels[i] = (short) Math.round(200 + image[i] + 10*random.nextGaussian());
			stack.addSlice("frame "+z, pixels);
		}
		return new ImagePlus("fret", stack);
	}

	static void addSpot(double[] image, double[] c, double amplitude) {
		for (int y=0; y<H; y++)
			for (int x=0; x<W; x++)
				image[y*W+x] += amplitude*Math.exp(-((x-c[0])*(x-c[0]) + (y-c[1])*(y-c[1]))/(2*1.5*1.5));
	}
}
