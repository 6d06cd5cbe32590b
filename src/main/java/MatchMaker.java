import ij.IJ;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * All algorithm state is static, so every instance shares the last constructor's settings and the
 * last fit; results read through one instance reflect whichever run finished last.
 */
public final class MatchMaker {
	// static variables used by the algorithm
	private static int numOfPotentialPairs;
	private static double[] donorX;
	private static double[] donorY;
	private static double[] acceptorX;
	private static double[] acceptorY;
	private final static int chunkSize=1000;

	private static int expectedDx;
	private static int expectedDy;
	private static int maxOffsetX;
	private static int maxOffsetY;
	private static double rotationCenterX;
	private static double rotationCenterY;
	private static double rotationCorrectionX;
	private static double rotationCorrectionY;
	private static double rotationFactor;
	/**
	 * Clustering radius squared: a translation vector joins a cluster only if it lies strictly
	 * within 1 pixel of that cluster's mean.
	 */
	private final static double minDistSquare=1.0;
	private static double maxDonorAcceptorDist;
	static double bestRotation;
	static double bestDx;
	static double bestDy;
	String logString;
/////////////////////
	public MatchMaker() {
	}

	public MatchMaker(
		int dx, // expected X offset (donor-acceptor)
		int dy, // expected Y offset (donor-acceptor)
		int mOX, // max allowed offset from expected dx
		int mOY, // max allowed offset from expected dy
		double centerX, // rotation center X
		double centerY, // rotation center Y
		double factor, // rotation factor
		double maxDA) { // maximum distance between paired spots after alignment

		MatchMaker.expectedDx = dx;
		MatchMaker.expectedDy = dy;
		MatchMaker.maxOffsetX = mOX;
		MatchMaker.maxOffsetY = mOY;
		MatchMaker.rotationCenterX = centerX;
		MatchMaker.rotationCenterY = centerY;
		MatchMaker.rotationFactor = factor;
		MatchMaker.maxDonorAcceptorDist = maxDA;
		// preparePairList resets the pair count again with its fresh arrays.
		MatchMaker.numOfPotentialPairs =0;
	}

	/**
	 * Small-angle rotation about the center: x' = x - f*y + f*centerY, y' = y + f*x - f*centerX.
	 * For center (256,256) and f = 0.01 the corrections are (-2.56, 2.56).
	 */
	private void computeRotationCorrection(double angle) {
		rotationCorrectionX= (-rotationCenterY*angle);
		rotationCorrectionY= (rotationCenterX*angle);
	}

	private double[] doHoughTransform(double curRotFactor, boolean howVerbose) {
		/* ad-hoc Hough transform for pattern recognition.

		For the given rotation factor f, every potential donor/acceptor pair
		gives a residual translation vector:
			dx = donorX - f*donorY - rotationCorrectionX - acceptorX
			dy = f*donorX + donorY - rotationCorrectionY - acceptorY
		where
			(rotationCorrectionX, rotationCorrectionY) = (-rotationCenterY*f, rotationCenterX*f)
		accounts for rotating around the rotation center instead of the origin.

		A vector closer than 1 pixel to the running mean of an existing cluster
		is accumulated into every such cluster; if none is close enough it
		starts a new cluster. When the angle is right, the true pairs pile up
		in one cluster.

		Returns {bestScore, secondBestScore, meanDx, meanDy}, where the
		second best score is the largest cluster further than 2 pixels
		from the best one.
		*/

		double[] maxHoughResult = new double[4];
		// At most 10000 clusters; on overflow the remaining pairs are not processed for this
		// angle.
		int arraySize=10000; 
		double[] dx= new double[arraySize];
		double[] dy= new double[arraySize];
		int[] pairCount= new int[arraySize];
		int numOfHoughVectors=0;
		double maxScore=0;
		double secondBest=0;	
		computeRotationCorrection( curRotFactor );
		
		for (int j=0; j<numOfPotentialPairs; j++) {

			double vectorDx = donorX[j] - curRotFactor * donorY[j]
						 - rotationCorrectionX 
						  	- acceptorX[j];

			double vectorDy = curRotFactor * donorX[j] 
						+ donorY[j]  - rotationCorrectionY 
						 -acceptorY[j];

			// Stays at this value only if the vector joined no cluster, which makes it start a new
			// one below.
			double minDistSq= 1e100;
			for (int i=0; i<numOfHoughVectors; i++) {

				// dx[i] and dy[i] hold sums, so dividing by pairCount[i] gives the running mean.
				double xDiff = vectorDx - dx[i] / pairCount[i]; 
				double yDiff = vectorDy - dy[i] / pairCount[i];

				double distSq = xDiff*xDiff + yDiff*yDiff;
				// A vector is added to every cluster within range, not just the nearest, so one
				// pair can raise several scores.
				if (distSq < minDistSquare) {
					dx[i] += vectorDx; // adding delta, not ratio
					dy[i] += vectorDy; // adding delta, not ratio					
					pairCount[i] ++;
					if (distSq < minDistSq ) {
						minDistSq = distSq ; }
								}
				}

			if (minDistSq > minDistSquare) {
			if (numOfHoughVectors<arraySize) {
				dx[numOfHoughVectors]=vectorDx;
 				dy[numOfHoughVectors]= vectorDy;
				pairCount[numOfHoughVectors]=1;
				numOfHoughVectors++;
				} 
			else {
				IJ.showMessage("MatchVecIndex overflow ");
				break;
				}
			}
		}

		// Now we process the filled hough arrays. We save the best cluster and its mean
		double bDx=0;
		double bDy=0;
		for (int k=0; k<numOfHoughVectors; k++) {
			// Strict comparison: on a tie the earliest cluster wins. With no pairs the result is
			// score 0 and translation (0,0).
			if ( maxScore < pairCount[k]) {
				maxScore = pairCount[k];
				bDx=dx[k] / pairCount[k];
				bDy=dy[k] / pairCount[k];
										}
	
		}

	// We search for other local maxima, excluding a circle of radius 2
	// around the best maximum (and the best maximum itself)
		
		double exclusionRadiusSq=4;
		// A cluster counts as second best only if its mean lies more than 2 pixels (squared
		// distance over 4) from the best mean.
		for (int k=0; k<numOfHoughVectors; k++) {
			double del_dx= bDx - dx[k] / pairCount[k];
			double del_dy= bDy - dy[k] / pairCount[k];
			double delsquared= del_dx*del_dx + del_dy * del_dy;
			if (delsquared > exclusionRadiusSq &&  secondBest < pairCount[k])
				secondBest = pairCount[k];
						}
		maxHoughResult[0] =maxScore;
		maxHoughResult[1] =secondBest;	
		maxHoughResult[2] =bDx;
		maxHoughResult[3] =bDy;

		return maxHoughResult;
	}

	/**
	 * Coarse scan over rotationFactor +/-0.1 in 0.01 steps, then fine scan over bestRotation
	 * +/-0.01 in 0.001 steps, about 21 Hough runs each. A fine angle replaces the coarse one only
	 * with a strictly higher score.
	 */
	private void findBestAngleAndTranslation() {

		double maxScore=0;
		double tempScore=0;

		IJ.showStatus(" finding the best rotation and translation...");

		double[] maxHoughResult=null;
		double[] currentHoughResult=null;
		/* The expected angle is scanned within
		+/- 0.1 with a coarse (1e-2) resolution.
		The bestRotation value is then refined with 
		a fine phase (i.e. in a smaller angle range)
		with a finer resolution (1e-3). */

		double start = rotationFactor - 0.1;
		double stop = rotationFactor + 0.1;
		double step = 0.01;

		double curRotFactor=0;
		int phase1steps = (int)(0.5+(stop-start)/step);
		for (curRotFactor= start; curRotFactor <= stop; curRotFactor = curRotFactor+step) {
			int coarseProgress =(int)(0.5+(curRotFactor-start)/step);
			IJ.showProgress( (double)coarseProgress/phase1steps);
			IJ.showStatus(
				new StringBuffer( " finding rotation - coarse phase: ").append(
				coarseProgress).append( "/" ).append( phase1steps).toString());
			currentHoughResult = doHoughTransform(curRotFactor, false);
			tempScore =currentHoughResult[0];
			if (tempScore > maxScore) {
				maxScore = tempScore;
				bestRotation = curRotFactor;
				maxHoughResult = currentHoughResult;
			}
		}

		start = bestRotation - 0.01;
		stop = bestRotation + 0.01;
		step = 0.001;
		for (curRotFactor= start; curRotFactor <= stop; curRotFactor = curRotFactor+step) {
			int fineProgress =(int)(0.5+(curRotFactor-start)/step);
			IJ.showProgress( (double)fineProgress/phase1steps);
			IJ.showStatus(
				new StringBuffer( " finding rotation - fine phase: ").append(
				fineProgress).append( "/" ).append( phase1steps).toString());
			currentHoughResult = doHoughTransform(curRotFactor, false);
			tempScore =currentHoughResult[0];
			if (tempScore > maxScore) {
				maxScore = tempScore;
				bestRotation = curRotFactor;
				maxHoughResult = currentHoughResult;
			}
		}

		// Null only if every angle scored 0, which happens when no potential pairs were collected.
		if (maxHoughResult==null) {
			IJ.showMessage(" Rotation finding unsuccessful ");
			return;
		}
		// The last Hough call left the correction for the last scanned angle; markPairsInTL and
		// getResults need it for bestRotation.
		computeRotationCorrection(bestRotation);
		bestDx = maxHoughResult[2];
		bestDy = maxHoughResult[3];

		NumberFormat fmt= new DecimalFormat("#0.0000");
		String bRS = fmt.format(bestRotation);
		String bDxS = fmt.format(bestDx);
		String bDyS = fmt.format(bestDy);

		myLog(new StringBuffer("Alignment: rotationFactor =").append(
			 bRS ).append(
				", dx =").append(
			 bDxS ).append(
				", dy=").append(
			 bDyS ).toString());


		myLog(
			new StringBuffer( "Hough: bestScore:").append(
				maxHoughResult[0]).append(", nextScore:").append(
				maxHoughResult[1]).toString());
		// The best score should be at least twice the runner-up. Example: best 30, next 18 is
		// suspicious (30 < 36) but not unreliable (30 >= 27).
		if  (maxHoughResult[0]  < (2*maxHoughResult[1])) {

			if (maxHoughResult[0] < (1.5*maxHoughResult[1])) {
		 	myLog(" WARNING: UNRELIABLE HOUGH SCORE ");
			IJ.showMessage(" WARNING: UNRELIABLE HOUGH SCORE ");
			} else
		 	myLog(" Warning: suspicious Hough score ");
		}
	}

	/**
	 * Uses the constructor's rotationFactor as given, and keeps it as bestRotation for
	 * markPairsInTL and getResults.
	 */
	private void findBestTranslation() {
		// angle is known, only need to fit translation
		IJ.showStatus(" finding the best translation...");
		bestRotation=rotationFactor;
		double[] maxHoughResult = doHoughTransform(bestRotation, false);
		computeRotationCorrection(bestRotation);
		bestDx = maxHoughResult[2];
		bestDy = maxHoughResult[3];
		NumberFormat fmt= new DecimalFormat("#0.0000");
		String bRS = fmt.format(bestRotation);
		String bDxS = fmt.format(bestDx);
		String bDyS = fmt.format(bestDy);
		myLog(new StringBuffer("Alignment: rotationFactor =").append(
			 bRS ).append(
				", dx =").append(
			 bDxS ).append(
				", dy=").append(
			 bDyS ).toString());
		myLog(new StringBuffer( " Hough: bestScore:").append(
				maxHoughResult[0]).append(", nextScore:").append(
				maxHoughResult[1]).toString());

		if  (maxHoughResult[0] < 2*maxHoughResult[1]) {
			if (maxHoughResult[0] < 1.5*maxHoughResult[1]) {
		 		myLog(" WARNING: UNRELIABLE HOUGH SCORE ");
				IJ.showMessage(" WARNING: UNRELIABLE HOUGH SCORE ");
			} else
		 		myLog(" Warning: suspicious Hough score ");
						}
	}

	/**
	 * Order matters: preparePairList fills the arrays the Hough reads, and the fit sets the
	 * translation and correction that markPairsInTL applies. Returns only this run's log.
	 */
	public String findDonorAcceptorPairs(
						TraceList tl, 
						double minFret,
						double minDonorCounts,
						double minAcceptorCounts,
						boolean smallAngleCorr) {

		logString="";
		preparePairList(tl, minFret, minDonorCounts, minAcceptorCounts);
		if(smallAngleCorr)
			findBestAngleAndTranslation();
		else
			findBestTranslation();

		markPairsInTL(tl, minFret, minDonorCounts, minAcceptorCounts);
		return logString;
	}

	/**
	 * Layout: {rotation, dx, dy, rotationCorrectionX, rotationCorrectionY}.
	 */
	public double [] getResults(){
		double [] results = new double [5];
		results[0]=bestRotation;
		results[1]=bestDx;
		results[2]=bestDy;
		results[3]=rotationCorrectionX;
		results[4]=rotationCorrectionY;
		return results;
	}

	/**
	 * Acceptance region is a square of half-width maxDonorAcceptorDist set by the constructor, not
	 * a circle; the minFret argument is only passed on to markDAPair. Cost is donors times
	 * acceptors.
	 */
	private void markPairsInTL(
						TraceList tl, 
						double minFret,
						double minDonorCounts,
						double minAcceptorCounts) {

		// propagates matching to TraceList, marking DA traces
		int numOfDonors=tl.getNumOfDonors();
		int numOfAcceptors=tl.getNumOfAcceptors(); 

		for (int d=0; d<numOfDonors; d++) {
			double dX=tl.getDonor(d).getcX();
			double dY=tl.getDonor(d).getcY();
			for (int a=0; a<numOfAcceptors; a++) {
				double aX=tl.getAcceptor(a).getcX();
				double aY=tl.getAcceptor(a).getcY();
				double deltaDx= (dX)	
						- bestRotation  * (dY)
						- rotationCorrectionX 
						- (aX) 
						- bestDx;

				if ( deltaDx > maxDonorAcceptorDist 
				|| ( deltaDx < -maxDonorAcceptorDist))
					continue;

				double deltaDy= bestRotation  * (dX)	
					+ (dY) 
					- rotationCorrectionY
					- (aY)	
					- bestDy;

				if ( deltaDy > maxDonorAcceptorDist 
				|| deltaDy < -maxDonorAcceptorDist)
					continue;

				if (tl.coincide(d,a))
					tl.markDAPair(d, a, minFret, minDonorCounts, minAcceptorCounts); 
			}
		}
	}

	private void myLog(String s) {

		IJ.log(s);
	 	logString +=s;
	 	logString +="\n";
	}

	/**
	 * Keeps pairs whose raw offset lies within +/-maxOffset of the expected offset on each axis
	 * and that pass passDATest.
	 */
	private void preparePairList(
			TraceList tl, 
			double minFret,
			double minDonorCounts,
			double minAcceptorCounts) {

		// collects the donor/acceptor pairs within the expected offset
		donorX = new double[chunkSize];
		donorY = new double[chunkSize];
		acceptorX = new double[chunkSize];
		acceptorY = new double[chunkSize];
		numOfPotentialPairs = 0;


		int numOfDonors=tl.getNumOfDonors();
		int numOfAcceptors=tl.getNumOfAcceptors();

		for (int d=0; d<numOfDonors; d++) {
			for (int a=0; a<numOfAcceptors; a++) {
				double deltaX= tl.getDonor(d).getcX() - tl.getAcceptor(a).getcX()
							- expectedDx; 
				if ( deltaX > maxOffsetX || deltaX < -maxOffsetX)
					continue;
				double deltaY= tl.getDonor(d).getcY() - tl.getAcceptor(a).getcY()
							- expectedDy; 
				if ( deltaY > maxOffsetY || deltaY < -maxOffsetY)
					continue;
				if (tl.passDATest(d, a, minDonorCounts, minAcceptorCounts, minFret)) {

					donorX[ numOfPotentialPairs] = tl.getDonor(d).getcX();
					donorY[ numOfPotentialPairs] = tl.getDonor(d).getcY();
					acceptorX[ numOfPotentialPairs] = tl.getAcceptor(a).getcX();
					acceptorY[ numOfPotentialPairs] = tl.getAcceptor(a).getcY();
					numOfPotentialPairs++;
					// Grows right after a write, so a free slot always exists for the next one;
					// for example, 1000 pairs grow the arrays to 2000.
					if (numOfPotentialPairs >= donorX.length) {
						int size=donorX.length + chunkSize;	
						double[] tempDX = new double[size]; 
						double[] tempDY= new double[size];
						double[] tempAX= new double[size];
						double[] tempAY= new double[size];
						for (int i=0; i<donorX.length; i++) {
							tempDX[i]=donorX[i];
							tempDY[i]=donorY[i];
							tempAX[i]=acceptorX[i];
							tempAY[i]=acceptorY[i];
						}
						donorX=tempDX; tempDX=null;
						donorY=tempDY; tempDY=null;
						acceptorX=tempAX; tempAX=null;
						acceptorY=tempAY; tempAY=null;
					}
				}
			}
		}
	}

////////
}
