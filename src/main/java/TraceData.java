import ij.IJ;

public class TraceData {

	/* firstFrameId and lastFrameId are the first and last 
	frameId of the spots belonging to the trace */
	private int firstFrameId;
	private int lastFrameId;

	/*  spotId index to the spot info in the spotDataArray 
	in SingletonSpotList. */
	private int[] spotId;

	private int totalNumOfSpots;
	/**
	 * getcX and getcY divide these sums by numOfRealSpots to give the mean position.
	 */
	private double cX; // sum of x of the real spots belonging to trace
	private double cY; // sum of y of the real spots belonging to trace
	private int numOfRealSpots;
	private int maxNumOfConsecutiveSpots;
	private int currentNumOfConsecutiveSpots;
	private SingletonSpotList theGList= SingletonSpotList.getInstance();

	boolean traceWasCompleted=false;

	private double minDist;

	public TraceData() {
		}

	/**
	 * If the first spot has no peak, the trace holds no real spots and spotId stays null, so
	 * addRealSpot rejects everything.
	 */
	public TraceData(SpotData s, double mD) { 

		if (s.peak) {

			minDist=mD;
			spotId= new int[10]; // grows up when necessary
			numOfRealSpots =1;
			cX=s.cX; 
			cY=s.cY;
			currentNumOfConsecutiveSpots=1;
			maxNumOfConsecutiveSpots=1;
			totalNumOfSpots=1;
			firstFrameId = s.frameId;
			lastFrameId = s.frameId;
			spotId[0]= s.spotId;

		} else {
			ij.IJ.log(" Error in TraceData, first spot has peak==false");
			numOfRealSpots=0;
			currentNumOfConsecutiveSpots=0;
			maxNumOfConsecutiveSpots=0;
			totalNumOfSpots=0;
		}
	}
	
	public boolean addRealSpot(SpotData s) {

		if (numOfRealSpots<1) 
			return false; 

		// A spot is accepted only if it lies within minDist of the current mean on each axis, a
		// square test.
		double deltaX= cX/numOfRealSpots - s.cX;
		if ( deltaX > minDist || deltaX < -minDist)  
			return false;

		double deltaY= cY/numOfRealSpots - s.cY;
		if ( deltaY > minDist|| deltaY < -minDist)  
			return false;
	
		cX += s.cX;
		cY += s.cY;
		if (numOfRealSpots<spotId.length) 
			spotId[numOfRealSpots++]= s.spotId;
		else { 
			int[] temp= new int[spotId.length+10]; 
			for (int idx=0; idx<spotId.length; idx++)
				temp[idx] = spotId[idx];
			spotId=temp;
			spotId[numOfRealSpots++]= s.spotId;
				}
	
		// Frames are expected in increasing order.
		if (s.frameId < firstFrameId) {
			ij.IJ.showMessage( " Warning: first frameId out of order, this="
				+s.frameId+", first= "+firstFrameId);
			firstFrameId = s.frameId;
			}

		if (s.frameId > lastFrameId)
			lastFrameId = s.frameId;

		totalNumOfSpots++;
		// Please note that order shoud be guaranteed!

		if (  (getSpot(numOfRealSpots-2).frameId +1) == s.frameId) {
			currentNumOfConsecutiveSpots++;
			if (currentNumOfConsecutiveSpots > maxNumOfConsecutiveSpots)
				maxNumOfConsecutiveSpots=currentNumOfConsecutiveSpots;
		}
		else
			currentNumOfConsecutiveSpots=1;

		return true;
	}


	/**
	 * Afterwards spotId is indexed by frame, slot i holding frame i+1. Real spot frames must lie
	 * in 1..lastFrame or the index is out of bounds. Placeholders sit at the mean of the real
	 * spots and leave that mean unchanged.
	 */
	public void completeTrace(int trNum, int lastFrame) {

	// Completing the trace by adding "dummy" spots with no info
	// for the frames where no fit has been done. 
	/* These spots have peak == false */

	if (traceWasCompleted)
		return;

	firstFrameId=1; // always
	lastFrameId = lastFrame;

	totalNumOfSpots=lastFrameId-firstFrameId+1;

	int[] comSpotIds = new int[totalNumOfSpots]; // completeSpotIds
	
	// initializing all elements to -1
	for (int i=0; i< totalNumOfSpots; i++)
		comSpotIds[i]=-1; 

	// loading indices of real spots
	// in comSpotId, indexed by frame
	for (int i=0; i<numOfRealSpots; i++) {
		SpotData s= getSpot(i);
		comSpotIds[s.frameId-firstFrameId]=s.spotId;
	}

		for (int i=0; i< totalNumOfSpots; i++) 
			if (comSpotIds[i]==-1) {
				SpotData noPeakSpot= new SpotData();	
				noPeakSpot.frameId=firstFrameId+i;	
				noPeakSpot.cX	=(float)getcX();	
				noPeakSpot.cY	=(float)getcY();	
				theGList.addSpot( noPeakSpot ); 
				comSpotIds[i]=theGList.getLastSpotId();
			}
	spotId=comSpotIds;
	comSpotIds=null; //release memory
	traceWasCompleted=true;

	}

	/**
	 * Before completion totalNumOfSpots equals numOfRealSpots, so the inner loop scans the real
	 * spots. Spots of the prey that are too far away are still rejected by addRealSpot.
	 */
	public void eatUp(TraceData prey) {
	// appending the spots of another trace whose frames are not yet present
	if (traceWasCompleted)
		return;

	for (int i=0; i<prey.getTotalNumOfSpots(); i++) {
		int frId= prey.getSpot(i).frameId;
		boolean newFrId= true;

		for (int j=0; j<totalNumOfSpots; j++) {
			if (getSpot(j).frameId == frId) {
				newFrId= false;
		
				/* a spot of this trace already covers the frame:
				the prey's spot is ignored */
				break;

				}

			} // end for j
	
		if (newFrId)
			addRealSpot(prey.getSpot(i)); 

		} // end for i
	}

	/**
	 * Returns a slot index, which after completion is the frame minus 1, or -1 if none is missing.
	 */
	public int getFirstMissingSpotId() {
	for (int i=0; i<totalNumOfSpots; i++) 
		if (!getSpot(i).peak)
			return i;
	return -1;
	}

	public int getNextMissingSpotId(int currentId) {

	for (int i=currentId+1; i<totalNumOfSpots; i++) 
		if (!getSpot(i).peak)
			return i;
	return -1;
	}

	public void setSpotAmplitude(int i, double amplitude) {
		getSpot(i).amplitude = (float)amplitude;
	}

	public SpotData getSpot(int i) {
		return theGList.getSpot(spotId[i]);
	}

	public int getFirstFrameId() {
		return firstFrameId;
	}

	public int getLastFrameId() {
		return lastFrameId;
	}

	public int getTotalNumOfSpots() {
		return totalNumOfSpots;
	}

	public int getMaxNumOfConsecutiveSpots() {
		return maxNumOfConsecutiveSpots;
	}

	/**
	 * Frames outside the trace give 0.
	 */
	public double getAmplitude(int frameId) {

		if (frameId < firstFrameId || frameId > lastFrameId)
			return 0;

		return getSpot(frameId-firstFrameId).amplitude;
	}

	/**
	 * Starts at 0, so negative amplitudes such as the placeholder default are never the maximum.
	 */
	public double getMaxAmplitude() {
		double max=0;
		for (int i=0; i<totalNumOfSpots; i++) {
			double a= getSpot(i).amplitude;
			if (a>max)
				max=a;
		}
		return max;
	}

	public double getcX() {
		if (numOfRealSpots > 0)
			return cX/numOfRealSpots;
		else
			return 0;
	}

	public double getcY() {
		if (numOfRealSpots > 0)
			return cY/numOfRealSpots;
		else
			return 0;
	}
}
