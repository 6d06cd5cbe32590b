/*
 * Runs FretPairFinder through ImageJHost on FretStacks images and checks the written csv files and
 * log lines. It covers a turned acceptor channel, spots brighter than the short range, repeated
 * pairing, and settings that make the job report failure.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The donor-acceptor job as ImageJ runs it, on FretStacks' four pairs and one lone donor. */
public class FretPairFinderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Every run writes to the same base path, fret, in the temporary folder, so csv() reads the
	 * files of the latest run.
	 */
	String run(double angle, String options) {
		return ImageJHost.run(FretStacks.stack(angle), "FretPairFinder",
			options+" results=["+new File(folder.getRoot(), "fret").getPath()+"]");
	}

	List<String> csv(String suffix) throws Exception {
		List<String> lines = Files.readAllLines(new File(folder.getRoot(), "fret"+suffix).toPath());
		return lines.subList(1, lines.size());
	}

	/** each planted pair once, at its positions within 0.1 pixel, and not the lone donor */
	void assertPlantedPairs(double angle) throws Exception {
		List<String> pairs = csv(".pairs.csv");
		assertEquals(FretStacks.DONORS.length, pairs.size());
		for (double[] d : FretStacks.DONORS) {
			double[] a = FretStacks.acceptorOf(d, angle);
			int found = 0;
			for (String line : pairs) {
				// Columns 0 and 1 are donor x and y, columns 2 and 3 acceptor x and y, separated
				// by a comma and a space.
				String[] v = line.split(", ");
				if (Math.abs(Double.parseDouble(v[0])-d[0]) < 0.1 && Math.abs(Double.parseDouble(v[1])-d[1]) < 0.1
						&& Math.abs(Double.parseDouble(v[2])-a[0]) < 0.1 && Math.abs(Double.parseDouble(v[3])-a[1]) < 0.1)
					found++;
			}
			assertEquals(d[0]+", "+d[1], 1, found);
		}
	}

	@Test
	public void findsThePairsAndOneFretEvent() throws Exception {
		String log = run(0, "");
		assertTrue(log, log.contains("dx =128.0"));
		assertPlantedPairs(0);
		// the swapping pair gives one event, the three steady pairs none
		assertTrue(log, log.contains("Fret Event Histogram: 0: 3, 1: 1, 2: 0,"));
		// The lone donor is listed among the donors as the third data row, but no acceptor is
		// listed for it.
		assertEquals(FretStacks.DONORS.length+1, csv(".donors.csv").size());
		assertTrue(csv(".donors.csv").get(2).startsWith("200.5"));
		assertEquals(FretStacks.DONORS.length, csv(".acceptors.csv").size());
	}

	@Test
	public void pairsATurnedAcceptorChannel() throws Exception {
		String log = run(0.02, "rotation_factor=0.02");
		assertTrue(log, log.contains("rotationFactor =0.0200"));
		// A fresh MatchMaker still reports the last run's rotation factor, so the results outlive
		// each instance.
		assertEquals(0.02, new MatchMaker().getResults()[0], 0);
		assertPlantedPairs(0.02);
		// Small angle correction alone, with the rotation factor left at 0, must also recover the
		// turned pairs.
		run(0.02, "small_angle_correction");
		assertPlantedPairs(0.02);
	}

	@Test
	public void detectsSpotsBrighterThan32767() {
		short[] pixels = GaussianFitterTest.image(20.3, 14.6, 1.5, 1.5, 40000);
		byte[] spotImage = new byte[pixels.length];
		assertTrue(new LowLevelSD(pixels, GaussianFitterTest.W, GaussianFitterTest.H, 5).detectSpotPixels(spotImage));
		int spots = 0;
		for (byte b : spotImage)
			spots += b;
		assertEquals(1, spots);
		// At amplitude 40000 the peak exceeds the signed short range; the single marked pixel is
		// the one nearest the centre (20.3, 14.6), index 15*W+20.
		assertEquals(1, spotImage[15*GaussianFitterTest.W+20]);
	}

	@Test
	public void pairsAgainFromAFreshList() {
		SingletonSpotList.getInstance().cleanup();
		TraceList tl = new TraceList(1000, 1.0);
		for (int z=1; z<=3; z++) {
			tl.addRealSpot(TraceListTest.spot(z, 200, 50, 700));
			tl.addRealSpot(TraceListTest.spot(z, 72, 50, 300));
		}
		tl.compileDandATraces(3, 128, 0, 0);
		MatchMaker mm = new MatchMaker(128, 0, 5, 5, 128, 64, 0, 1.5);
		mm.findDonorAcceptorPairs(tl, 0.2, 100, 100, false);
		// A second call on the same list must still report the expected dx of 128.
		mm.findDonorAcceptorPairs(tl, 0.2, 100, 100, false);
		assertEquals(128, mm.getResults()[1], 1e-9);
		tl.cleanup();
		SingletonSpotList.getInstance().cleanup();
	}

	@Test
	public void reportsWhatItCannotDo() throws Exception {
		assertTrue(run(0, "spot_window_size=1").contains("weird radius"));
		assertFalse(new File(folder.getRoot(), "fret.pairs.csv").exists());
		assertTrue(run(0, "expected_dx=30 small_angle_correction").contains("Rotation finding unsuccessful"));
		assertTrue(run(0, "rotation_factor=0.1").contains("UNRELIABLE HOUGH SCORE"));
	}
}
