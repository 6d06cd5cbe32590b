/*
 * Checks TraceList and TraceData directly on spots made by spot(), which go into the shared
 * SingletonSpotList; tests that build spots clear that list first so earlier spots do not leak in.
 */
import static org.junit.Assert.*;

import ij.ImageStack;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The trace rules that the donor-acceptor job rests on. */
public class TraceListTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static SpotData spot(int frame, double x, double y, double amplitude) {
		SingletonSpotList spots = SingletonSpotList.getInstance();
		// Same layout as a fitGaussian result: x and y at 0 and 1, amplitude at 5, background at
		// 6.
		spots.addSpot(frame, new float[] {(float) x, (float) y, 0, 0, 1.5f, (float) amplitude, 200});
		return spots.getLastSpot();
	}

	@Test
	public void passDATestNeedsDonorAcceptorAndFretAboveTheirThresholdsInSharedFrames() {
		SingletonSpotList.getInstance().cleanup();
		TraceList tl = new TraceList(1000, 1.0);
		for (int z=1; z<=3; z++) {
			tl.addRealSpot(spot(z, 200, 50, 700));
			// The first acceptor runs in frames 2 to 4 and the second in frames 6 to 8, so only
			// the first shares frames (2 and 3) with the donor's frames 1 to 3.
			tl.addRealSpot(spot(z+1, 50, 50, 300));
			tl.addRealSpot(spot(z+5, 60, 80, 300));
		}
		tl.compileDandATraces(3, 128, 0, 0);
		assertEquals(1, tl.getNumOfDonors());
		assertEquals(2, tl.getNumOfAcceptors());
		// FRET is 300/(300+700) = 0.3 in frames 2 and 3
		assertTrue(tl.passDATest(0, 0, 650, 250, 0.25));
		// Each failing case raises one threshold above its value: donor 700, acceptor 300, FRET
		// 0.3.
		assertFalse(tl.passDATest(0, 0, 750, 250, 0.25));
		assertFalse(tl.passDATest(0, 0, 650, 350, 0.25));
		assertFalse(tl.passDATest(0, 0, 650, 250, 0.35));
		// the second acceptor shares no frame with the donor
		assertFalse(tl.passDATest(0, 1, 0, 0, 0));
		tl.cleanup();
		SingletonSpotList.getInstance().cleanup();
	}

	@Test
	public void placeholderAmplitudesAreMeasuredInTheirFrame() {
		SingletonSpotList.getInstance().cleanup();
		ImageStack stack = new ImageStack(GaussianFitterTest.W, GaussianFitterTest.H);
		for (int z=1; z<=4; z++)
			stack.addSlice("", GaussianFitterTest.image(20.3, 14.6, 1.5, 1.5, 200*z));
		TraceData td = new TraceData(spot(1, 20.3, 14.6, 200), 1.0);
		td.addRealSpot(spot(2, 20.3, 14.6, 400));
		td.addRealSpot(spot(4, 20.3, 14.6, 800));
		td.completeTrace(1, 4);
		// Real spots in frames 1, 2 and 4 leave id 2, frame 3, as the placeholder.
		assertEquals(2, td.getFirstMissingSpotId());
		FretPairFinder.measureMissingSpots(td, stack, new GaussianFitter(1.5, 7, stack.getWidth(), stack.getHeight()), -1/(2*1.5*1.5));
		// Frame 3 was drawn with amplitude 600, while the real spot of frame 2 keeps its 400.
		assertEquals(600, td.getAmplitude(3), 10);
		assertEquals(400, td.getAmplitude(2), 0);
		SingletonSpotList.getInstance().cleanup();
	}

	@Test
	public void aTraceCannotStartWithoutAPeak() {
		SingletonSpotList.getInstance().cleanup();
		TraceData[] td = new TraceData[1];
		assertTrue(ImageJHost.log(() -> td[0] = new TraceData(new SpotData(), 1.0)).contains("first spot has peak==false"));
		// A trace whose first spot has no peak refuses further spots.
		assertFalse(td[0].addRealSpot(spot(1, 20, 20, 500)));
		SingletonSpotList.getInstance().cleanup();
	}

	@Test
	public void doublePairsAreRemovedWithTheirFretEvents() {
		// the swapping donor moves 1.3 pixels twice, so its trace splits in three and the pair is found three times
		String log = ImageJHost.run(FretStacks.stack(0, 1.3), "FretPairFinder", "results=["+new File(folder.getRoot(), "fret").getPath()+"]");
		// The three finds of one pair leave two to remove.
		assertTrue(log, log.contains("2 multiple pairs removed"));
		assertTrue(log, log.contains("Fret Event Histogram: 0: 3, 1: 1, 2: 0,"));
	}
}
