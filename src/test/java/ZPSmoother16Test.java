/*
 * Runs ZPSmoother16 through ImageJHost on a three-slice 16-bit quadratic surface and checks the
 * P-Smoothed result with and without a selection, plus the About text and the refusal of other
 * images.
 */
import static org.junit.Assert.*;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.NewImage;

import org.junit.Test;

/** The smoothing job as ImageJ runs it: a quadratic surface comes back unchanged inside the border. */
public class ZPSmoother16Test {

	static int surface(int x, int y, int z) {
		// A quadratic surface, which a parabolic filter should return unchanged; at x = y = 63, z
		// = 3 it reaches 21058, inside the signed short range, and 50*z makes each slice differ.
		return 1000 + 3*x*x + 2*x*y + y + 50*z;
	}

	static ImagePlus quadraticStack() {
		ImageStack stack = new ImageStack(64, 64);
		for (int z=1; z<=3; z++) {
			short[] pixels = new short[64*64];
			for (int i=0; i<pixels.length; i++)
				pixels[i] = (short) surface(i%64, i/64, z);
			stack.addSlice("", pixels);
		}
		return new ImagePlus("quadratic", stack);
	}

	/** smoothed, or 0 in the border of half the filter width that the filter cannot reach */
	static void assertSmoothed(ImagePlus result, int x0, int y0, int width, int height) {
		assertEquals("P-Smoothed", result.getTitle());
		assertEquals(width, result.getWidth());
		assertEquals(height, result.getHeight());
		assertEquals(3, result.getStackSize());
		for (int z=1; z<=3; z++)
			for (int y=0; y<height; y++)
				for (int x=0; x<width; x++) {
					// With filter=5 the border is 2 pixels on each side.
					boolean inside = x >= 2 && x < width-2 && y >= 2 && y < height-2;
					int expected = inside ? surface(x+x0, y+y0, z) : 0;
					assertEquals("x="+x+" y="+y+" z="+z, expected, result.getStack().getProcessor(z).get(x, y));
				}
		// Closing the result lets the next test's lookup of P-Smoothed find only its own window.
		result.close();
	}

	@Test
	public void smoothsTheWholeStack() {
		ImageJHost.run(quadraticStack(), "ZPSmoother16", "filter=5");
		assertSmoothed(WindowManager.getImage("P-Smoothed"), 0, 0, 64, 64);
	}

	@Test
	public void smoothsOnlyTheSelection() {
		ImagePlus imp = quadraticStack();
		imp.setRoi(10, 10, 30, 20);
		ImageJHost.run(imp, "ZPSmoother16", "filter=5");
		assertSmoothed(WindowManager.getImage("P-Smoothed"), 10, 10, 30, 20);
	}

	@Test
	public void aboutNeedsNoImage() {
		assertTrue(ImageJHost.run(null, "ZPSmoother16...", "").contains("Separable parabolic image smoothing"));
	}

	@Test
	public void refusesAnImageThatIsNotA16BitStack() {
		String log = ImageJHost.run(NewImage.createByteImage("bytes", 32, 32, 3, NewImage.FILL_RAMP), "ZPSmoother16", "filter=5")
			+ ImageJHost.run(NewImage.createShortImage("single", 32, 32, 1, NewImage.FILL_RAMP), "ZPSmoother16", "filter=5");
		assertTrue(log, log.contains("16-bit") && log.contains("stack"));
		assertNull(WindowManager.getImage("P-Smoothed"));
	}
}
