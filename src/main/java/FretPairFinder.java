/*
 * Finds donor-acceptor pairs in a 16-bit stack: LowLevelSD marks candidate pixels in each frame,
 * GaussianFitter fits them, and accepted fits go to the shared SingletonSpotList and to a
 * TraceList. The traces are then split into donor and acceptor traces at half the width and paired
 * by MatchMaker. They are completed over frames 1 to n, their placeholder gaps are measured by
 * measureMissingSpots, and the FRET events are written out. Both lists are cleared in the finally
 * block however the run ends.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.io.FileInfo;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

/**
 * Finds the donor-acceptor pairs of a 16-bit stack and their FRET events. Slice z is frame z; the
 * left half of a frame is the acceptor channel, the right half the donor channel.
 */
public class FretPairFinder implements PlugInFilter {
	ImagePlus imp;

	public int setup(String arg, ImagePlus imp) {
		this.imp = imp;
		// ImageJ calls setup before run, and with these flags it only hands 16-bit stacks to run.
		return DOES_16+STACK_REQUIRED;
	}

	public void run(ImageProcessor ip) {
		ImageStack stack = imp.getStack();
		int w = stack.getWidth();
		int h = stack.getHeight();
		int n = stack.getSize();
		FileInfo fi = imp.getOriginalFileInfo();
		// Results default to the folder the image was opened from, or to ImageJ's temp folder when
		// the image has no such folder.
		String dir = (fi != null && fi.directory != null && fi.directory.length() > 0) ? fi.directory : IJ.getDirectory("temp");

		GenericDialog gd = new GenericDialog("FRET pairs");
		gd.addNumericField("Spot_window_size:", 5, 0);
		gd.addNumericField("Sigma:", 1.5, 2);
		gd.addNumericField("Integration_side_length:", 7, 0);
		gd.addCheckbox("Compute_sigma", false);
		gd.addNumericField("Trace_distance:", 1.0, 2);
		gd.addNumericField("Min_consecutive_spots:", 3, 0);
		gd.addNumericField("Donor_min_amplitude:", 100, 0);
		gd.addNumericField("Acceptor_min_amplitude:", 100, 0);
		gd.addNumericField("Expected_dx:", w/2, 0);
		gd.addNumericField("Expected_dy:", 0, 0);
		gd.addNumericField("Max_offset_x:", 5, 0);
		gd.addNumericField("Max_offset_y:", 5, 0);
		gd.addNumericField("Rotation_center_x:", w/2, 1);
		gd.addNumericField("Rotation_center_y:", h/2, 1);
		gd.addNumericField("Rotation_factor:", 0, 3);
		gd.addNumericField("Max_pair_distance:", 1.5, 2);
		gd.addCheckbox("Small_angle_correction", true);
		gd.addNumericField("Min_FRET:", 0.2, 2);
		gd.addNumericField("Min_donor_counts:", 100, 0);
		gd.addNumericField("Min_acceptor_counts:", 100, 0);
		gd.addStringField("Results:", dir+imp.getShortTitle(), 40);
		gd.showDialog();
		if (gd.wasCanceled())
			return;
		int spotWindowSize = (int) gd.getNextNumber();
		double sigma = gd.getNextNumber();
		int integrationSideLen = (int) gd.getNextNumber();
		GaussianFitter.doComputeSigma = gd.getNextBoolean();
		double traceDistance = gd.getNextNumber();
		int minSpots = (int) gd.getNextNumber();
		double donorMinAmplitude = gd.getNextNumber();
		double acceptorMinAmplitude = gd.getNextNumber();
		// Java evaluates arguments left to right, so these take expected dx and dy, max offsets x
		// and y, rotation centre x and y, rotation factor and max pair distance in dialog order.
		MatchMaker mm = new MatchMaker((int) gd.getNextNumber(), (int) gd.getNextNumber(),
			(int) gd.getNextNumber(), (int) gd.getNextNumber(), gd.getNextNumber(),
			gd.getNextNumber(), gd.getNextNumber(), gd.getNextNumber());
		boolean smallAngleCorr = gd.getNextBoolean();
		double minFret = gd.getNextNumber();
		double minDonorCounts = gd.getNextNumber();
		double minAcceptorCounts = gd.getNextNumber();
		String results = gd.getNextString();

		SingletonSpotList spots = SingletonSpotList.getInstance();
		TraceList tl = new TraceList(1000, traceDistance);
		GaussianFitter fitter = new GaussianFitter(sigma, integrationSideLen, w, h);
		try {
			for (int z=1; z<=n; z++) {
				IJ.showStatus(" finding spots: "+z+"/"+n);
				IJ.showProgress(z, n);
				short[] pixels = (short[]) stack.getPixels(z);
				byte[] spotImage = new byte[w*h];
				// When detection fails the method returns at once, with no output written; the
				// finally block still clears both lists.
				if (!new LowLevelSD(pixels, w, h, spotWindowSize).detectSpotPixels(spotImage))
					return;
				// Pixel j lies at x = j%w, y = j/w; with w = 256, j = 3900 gives x = 60, y = 15.
				for (int j=0; j<w*h; j++) {
					if (spotImage[j] != 1)
						continue;
					float[] result = fitter.fitGaussian(pixels, j%w, j/w);
					// A rejected fit has amplitude result[5] = -1, so only positive-amplitude fits
					// that the spot list accepts reach the traces.
					if (result[5] > 0 && spots.addSpot(z, result))
						tl.addRealSpot(spots.getLastSpot());
				}
			}
			tl.compileDandATraces(minSpots, w/2, donorMinAmplitude, acceptorMinAmplitude);
			mm.findDonorAcceptorPairs(tl, minFret, minDonorCounts, minAcceptorCounts, smallAngleCorr);
			tl.completeTraces(1, n);
			// The exponent factor per squared distance: sigma 1.5 gives -1/4.5, about -0.222.
			double expFactor = -1.0/(2.0*sigma*sigma);
			for (int i=0; i<tl.getNumOfDAPairs(); i++) {
				measureMissingSpots(tl.getDonorPairMember(i), stack, fitter, expFactor);
				measureMissingSpots(tl.getAcceptorPairMember(i), stack, fitter, expFactor);
			}
			IJ.log(tl.countAndSortFretEvents());
			tl.printDAData(results+".pairs.csv");
			tl.printAllDonorsAndAcceptors(results);
		} finally {
			tl.cleanup();
			spots.cleanup();
			IJ.showProgress(1.0);
		}
	}

	/** placeholder spot i of a completed trace stands for frame i+1, at the trace's position */
	static void measureMissingSpots(TraceData td, ImageStack stack, GaussianFitter fitter, double expFactor) {
		for (int i=td.getFirstMissingSpotId(); i>=0; i=td.getNextMissingSpotId(i)) {
			short[] pixels = (short[]) stack.getPixels(i+1);
			td.setSpotAmplitude(i, fitter.getAmplitudeAndBaseline(pixels, td.getcX(), td.getcY(), expFactor)[0]);
		}
	}
}
