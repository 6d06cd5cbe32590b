/*
 * Groups detected spots into traces, splits traces into donors and acceptors by x position, pairs
 * donors with acceptors whose amplitudes show FRET, and counts and sorts FRET events per pair. All
 * list state is static, so every TraceList instance reads and writes the same arrays and counters.
 * Calls are expected in order: the two-argument constructor, addRealSpot for each spot,
 * compileDandATraces, markDAPair for candidate pairs, then completeTraces or
 * countAndSortFretEvents, and the print methods. Traces, donors, acceptors and pairs are all
 * stored as indices into traceDataArray, so that array must not be reordered once id lists exist.
 */
import ij.IJ;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public final class TraceList {
	private static int numOfTraces = 0;
	/**
	 * Growth step for traceDataArray; set by the two-argument constructor and shared by all
	 * instances.
	 */
	static int chunkSize=1000;
	private static TraceData[] traceDataArray = null;
	/**
	 * Each entry is an index into traceDataArray; only the first numOfDonors entries are valid,
	 * and the array may be longer because it is sized before the amplitude filter.
	 */
	private static int[] donorIdList = null;//pointers to traceDataArray
	private static int[] acceptorIdList=null;
	private static int numOfDonors = 0;
	private static int numOfAcceptors = 0;
	
	/**
	 * Capacity of the three pair arrays; markDAPair stops storing once numOfDAPairs reaches it.
	 */
	private static int maxNumOfDAPairs = 0;//donor-acceptor pairs
	private static int numOfDAPairs = 0;
	/**
	 * Entry k here, with donorPairMembers[k] and DAMaxFretVal[k], describes pair k; the two member
	 * arrays always move together when pairs are removed or sorted.
	 */
	private static int[] acceptorPairMembers = null;//pointers to traceDataArray
	private static int[] donorPairMembers = null;
	private static double[] DAMaxFretVal = null;
	
	/**
	 * Per-instance position tolerance used by mergeTraces, unlike the static list state.
	 */
	private double minDist = 1.0;
	

	/**
	 * Allocates nothing and leaves the shared static state as it is, so it only works after the
	 * two-argument constructor has run.
	 */
	public TraceList() {
	}
	
	/**
	 * Resets the shared counters and allocates an empty trace array of chunkSizeIn slots; the id
	 * lists and pair arrays stay as they were until compileDandATraces replaces them.
	 */
	public TraceList(int chunkSizeIn, double minDistIn) {
		chunkSize=chunkSizeIn;
		minDist=minDistIn;
		traceDataArray = new TraceData[chunkSize];
		
		numOfTraces = 0;
		numOfDonors = 0;
		numOfAcceptors = 0;
		
		maxNumOfDAPairs = 0;
		numOfDAPairs = 0;
	}
	
	/**
	 * Drops every shared array and counter; addRealSpot will fail on the null traceDataArray until
	 * the two-argument constructor runs again.
	 */
	public void cleanup() {
		numOfTraces = 0;
		traceDataArray = null;
		donorIdList = null;
		acceptorIdList = null;
		numOfDonors = 0;
		numOfAcceptors = 0;
		
		maxNumOfDAPairs = 0;
		numOfDAPairs = 0;
		
		acceptorPairMembers = null;
		donorPairMembers = null;
		DAMaxFretVal = null;
		System.gc();
	}
	
	/**
	 * Offers the spot to each existing trace in creation order and stops at the first whose
	 * addRealSpot accepts it; if none accepts, a new trace is started from the spot. Returns false
	 * only when a slot below numOfTraces is null.
	 */
	public boolean addRealSpot(SpotData spot) {
		TraceData td = null;
		int traceId = 0;
		while (traceId < numOfTraces) {
			td = traceDataArray[traceId];
			if (td == null) {
				IJ.log(" Error: td=null in addRealSpot, traceId="+traceId+"numOfTraces="+numOfTraces);
				return false;
			} else {
				if (td.addRealSpot(spot)) {
					return true;
				}
			}
			traceId++;
		}
		
		// Grows by chunkSize when full, e.g. with chunkSize 1000, adding trace number 1001 copies
		// the 1000 entries into a 2000-slot array.
		if (numOfTraces >= traceDataArray.length) {
			TraceData[] bigger = new TraceData[traceDataArray.length+chunkSize];
			if (bigger == null) {
				IJ.showMessage(" TaceList: oy vaavoy.... bigger == null!!");
				return false;
			}
			System.arraycopy(traceDataArray, 0, bigger, 0, traceDataArray.length);
			traceDataArray = bigger;
		}
		//new trace
		td = new TraceData(spot, minDist);
		traceDataArray[numOfTraces++] = td;
		
		return true;
	}
	
	/**
	 * Runs two passes over the traces: the first counts traces with enough consecutive spots so
	 * the id lists can be sized, and the second fills them, also requiring the trace's peak
	 * amplitude to exceed the side's threshold. Traces with cX below splitCenter are acceptors,
	 * the rest donors. Pair capacity becomes twice the kept donors plus acceptors with a floor of
	 * 1000, e.g. 300 acceptors and 400 donors give 1400.
	 */
	public void compileDandATraces(int tracesMinNumOfSpots, int splitCenter, double donorMinAmplitude, double acceptorMinAmplitude) {
		int i = 0;
		int numOfAcceptorsTmp = 0;
		int numOfDonorsTmp = 0;
		TraceData td = null;
		
		while (i < numOfTraces) {
			td = traceDataArray[i];
			if (td.getMaxNumOfConsecutiveSpots() >= tracesMinNumOfSpots) {
				if (td.getcX() < splitCenter) {
					numOfAcceptorsTmp++;
				} else {
					numOfDonorsTmp++;
				}
			}
			i++;
		}
		
		donorIdList=new int[numOfDonorsTmp];
		acceptorIdList=new int[numOfAcceptorsTmp];
		
		numOfAcceptors = 0;
		numOfDonors = 0;
		i = 0;
		// The second pass can keep fewer traces than the first counted, so the id lists may have
		// unused tail entries.
		while (i < numOfTraces) {
			td = traceDataArray[i];
			if (td.getMaxNumOfConsecutiveSpots() >= tracesMinNumOfSpots) {
				double traceMaxAmplitude = td.getMaxAmplitude();
				if (td.getcX() < splitCenter) {//acceptor
					if (traceMaxAmplitude > acceptorMinAmplitude) {
						acceptorIdList[numOfAcceptors++]=i;
					}
				} else {
					if (traceMaxAmplitude > donorMinAmplitude) {
						donorIdList[numOfDonors++] = i;
					}
				}
			}
			i++;
		}
		if (numOfAcceptors > numOfDonors) {
			IJ.log(" warning: more acceptors than donors");
			maxNumOfDAPairs=numOfDonors;
		}
		
		maxNumOfDAPairs=2*(numOfAcceptors+numOfDonors);
		if (maxNumOfDAPairs < 1000) maxNumOfDAPairs=1000;
		
		acceptorPairMembers = new int[maxNumOfDAPairs];//pointers to traceDataArray
		donorPairMembers = new int[maxNumOfDAPairs];
		DAMaxFretVal = new double[maxNumOfDAPairs];
	}
	
	/**
	 * Walks both traces frame by frame, as in a merge, which relies on spots being ordered by
	 * ascending frameId; both traces need at least one spot since spot 0 is read before any bounds
	 * check. Each flag stays true once set, so the donor, acceptor and FRET conditions may be met
	 * in different frames; the method returns true as soon as all four flags are set.
	 */
	public boolean passDATest(int D_pointer, int A_pointer, double minDcounts, double minAcounts, double minFret) {
		TraceData DTD=getDonor(D_pointer);
		TraceData ATD=getAcceptor(A_pointer);
		int D_i = 0;
		int A_i = 0;
		boolean sufficientDon=false;
		boolean sufficientAcc=false;
		boolean checkFurther=false;
		boolean sufficientFRET=false;
		
		do {
			//1.) is FRET in this frame significant?
			double DAmplitude=DTD.getSpot(D_i).amplitude;
			int D_FrameId = DTD.getSpot(D_i).frameId;
			if (DAmplitude > minDcounts){
				sufficientDon=true;
			}
			
			double AAmplitude=ATD.getSpot(A_i).amplitude;
			int A_FrameId = ATD.getSpot(A_i).frameId;
			if (D_FrameId == A_FrameId) {
				checkFurther=true;
				if (AAmplitude > minAcounts) {
					sufficientAcc=true;
				}
				// FRET ratio acceptor/(acceptor+donor), e.g. A=300, D=100 gives 0.75.
				if ((AAmplitude/(AAmplitude+DAmplitude)) > minFret) {
					sufficientFRET=true;
				}
			}
			
			if (sufficientDon && sufficientAcc && checkFurther && sufficientFRET) {
				return true;
			}
			
			// raise pointer in trace that is at an earlier frame.
			if (D_FrameId < A_FrameId) {
				D_i++;
			} else {
				A_i++;
			}
		} while((D_i < DTD.getTotalNumOfSpots()) && (A_i < ATD.getTotalNumOfSpots()));
		
		return false;
	}
	
	/**
	 * Same merge walk as passDATest; true if the donor and acceptor share at least one frameId.
	 */
	public boolean coincide(int D_pointer, int A_pointer) {
		TraceData DTD=getDonor(D_pointer);
		TraceData ATD=getAcceptor(A_pointer);
		int D_i = 0;
		int A_i = 0;
		
		do {
			int D_FrameId = DTD.getSpot(D_i).frameId;
			int A_FrameId = ATD.getSpot(A_i).frameId;
			if (D_FrameId == A_FrameId) {
				return true;
			}
			
			// raise pointer in trace that is at an earlier frame.
			if (D_FrameId < A_FrameId) {
				D_i++;
			} else {
				A_i++;
			}
		} while ((D_i < DTD.getTotalNumOfSpots()) && (A_i < ATD.getTotalNumOfSpots()));
		
		return false;
	}
	/*
	 * if DA pair is valid, mark it in the list..
	 */
	public void markDAPair(int D_pointer, int A_pointer, double minFret, double minDonAmplitude, double minAccAmplitude) {
		double val=0.;

		if (getMaxAmplitude(getDonor(D_pointer)) < minDonAmplitude) {
			return;
		}
		if (getMaxAmplitude(getAcceptor(A_pointer)) < minAccAmplitude) {
			return;
		}
		
		val = getMaxFretVal(getDonor(D_pointer),getAcceptor(A_pointer));
		if (val < minFret) {
			return;
		}
		if (numOfDAPairs >= maxNumOfDAPairs) {
			return;
		}
		DAMaxFretVal[numOfDAPairs]=val;
		
		acceptorPairMembers[numOfDAPairs]=acceptorIdList[A_pointer];
		donorPairMembers[numOfDAPairs]=donorIdList[D_pointer];
		numOfDAPairs++;
		if (numOfDAPairs >= maxNumOfDAPairs) {
			IJ.log(" DAPair overflow (="+numOfDAPairs+", storing no more");
			return;
		}

		return;
	}
	
	/**
	 * Starts at 0, so a trace with no spots or only non-positive amplitudes yields 0.
	 */
	private double getMaxAmplitude(TraceData td) {
		double max=0;
		for (int ii=0; ii < td.getTotalNumOfSpots(); ii++) {
			double amplitude=td.getSpot(ii).amplitude;
			if (amplitude > max) {
				max=amplitude;
			}
		}
		return max;
	}
	
	/**
	 * Merge walk over shared frames returning the largest A/(D+A); on a shared frame both indices
	 * advance. Returns 0 if no frame is shared.
	 */
	private double getMaxFretVal(TraceData DTD, TraceData ATD) {
		double val=0.0;
		int D_i =0;
		int A_i =0;
		
		double AA = 0.;
		do {
			int D_FrameId = DTD.getSpot(D_i).frameId;
			int A_FrameId = ATD.getSpot(A_i).frameId;
			
			if ( D_FrameId == A_FrameId ) {
				double DD = DTD.getSpot(D_i).amplitude;
				AA = ATD.getSpot(A_i).amplitude;
				double fret = AA/(DD+AA);
				if (fret > val) {
					val=fret;
				}
				D_i++;
				A_i++;
			} else if ( D_FrameId < A_FrameId ) {
				D_i++;
			} else { 
				A_i++;
			}
		} while (D_i < DTD.getTotalNumOfSpots() && A_i < ATD.getTotalNumOfSpots());
		
		return val;
	}

	/*start_frame and end_frame should denote the start and end of 
	 * the whole time represented by traces stored in this traceList
	 * lowest and highest frame number (e.g.)
	*/
	public void completeTraces(int start_frame, int end_frame) {
		int  i = 0;
		int  j = 0;
		boolean merged = false;
		
		//1)remove double entries, starting from the oldest trace.
		while (i < numOfDAPairs) {
			j=i+1;
			while (j < numOfDAPairs) {
				merged = mergeTraces(i,j);
				if (merged == true) {
					// Shifts later pairs down over slot j; DAMaxFretVal is not shifted here.
					for (int k=j; k < numOfDAPairs-1; k++) {
						acceptorPairMembers[k]=acceptorPairMembers[k+1];
						donorPairMembers[k]=donorPairMembers[k+1];
					}
					numOfDAPairs--;
					// Undoing the j++ below makes the pair just shifted into slot j get compared
					// to pair i as well.
					j--;
				}
				j++;
			}
			i++;
		}
			
		//2)for all pairs in list, fill up to start and end frames
		for (i=0; i < numOfDAPairs; i++) {
			TraceData D_trace = getDonorPairMember(i);
			TraceData A_trace = getAcceptorPairMember(i);
			D_trace.completeTrace(start_frame, end_frame);
			A_trace.completeTrace(start_frame, end_frame);
		}
	}
	
	/**
	 * Compares two pairs by summing donor and acceptor absolute offsets separately per axis, e.g.
	 * donor dx 0.3 and acceptor dx 0.5 give 0.8, which passes with minDist 1.0. On a match the
	 * first pair's traces call eatUp with the second's and true is returned so the caller drops
	 * the second entry.
	 */
	private boolean mergeTraces(int idx1In, int idx2In) {
		double diffx_D = 0.;
		double diffy_D = 0.;
		double diffx_A = 0.;
		double diffy_A = 0.;
		TraceData D_class1 = getDonorPairMember(idx1In);
		TraceData A_class1 = getAcceptorPairMember(idx1In);
		
		TraceData D_class2 = getDonorPairMember(idx2In);
		TraceData A_class2 = getAcceptorPairMember(idx2In);
		
		diffx_D = D_class1.getcX()-D_class2.getcX();
		if (diffx_D < 0.) diffx_D = -diffx_D;
		
		diffy_D = D_class1.getcY()-D_class2.getcY();
		if (diffy_D < 0.) diffy_D = -diffy_D;
		
		diffx_A = A_class1.getcX()-A_class2.getcX();
		if (diffx_A < 0.) diffx_A = -diffx_A;
		
		diffy_A = A_class1.getcY()-A_class2.getcY();
		if (diffy_A < 0.) diffy_A = -diffy_A;
	
		if (diffx_D+diffx_A > minDist) {
			return false;
		}
		if (diffy_D+diffy_A > minDist) {
			return false;
		}
		
		D_class1.eatUp(D_class2);
		A_class1.eatUp(A_class2);
		return true;
	}
	
	public int getNumOfTraces() {
		return numOfTraces;
	}
	
	public int getNumOfDonors() {
		return numOfDonors;
	}
	
	public int getNumOfAcceptors() {
		return numOfAcceptors;
	}
	
	public TraceData getDonor(int nn) {
		return traceDataArray[donorIdList[nn]];
	}
	public TraceData getAcceptor(int nn) {
		return traceDataArray[acceptorIdList[nn]];
	}
	
	public TraceData getTrace(int ii) {
		return traceDataArray[ii];
	}
	
	/**
	 * With no traces this reads index -1 and throws.
	 */
	public TraceData getLastTrace() {
		return traceDataArray[numOfTraces-1];
	}
	
	public int getNumOfDAPairs() {
		return numOfDAPairs;
	}
	
	public TraceData getDonorPairMember(int ii) {
		return traceDataArray[donorPairMembers[ii]];
	}
	public TraceData getAcceptorPairMember(int ii) {
		return traceDataArray[acceptorPairMembers[ii]];
	}
	
	public void logTraces() {
		IJ.log("trace list data");
		for (int ii=0; ii < numOfTraces; ii++) {
			TraceData td=traceDataArray[ii];
			IJ.log(""+td.getcX()+", "+td.getcY()+", "+td.getTotalNumOfSpots()+", "+td.getMaxNumOfConsecutiveSpots());
		}
	}
	
	/**
	 * For each pair, counts FRET events over the donor's frame span, sorts pairs by count in
	 * descending order, removes later pairs lying near an earlier one, and returns a removal count
	 * plus a histogram of counts.
	 */
	public String countAndSortFretEvents() {
		int[] fretEvents=new int[numOfDAPairs];
		TraceData DTD,ATD;
		for (int ii=0; ii < numOfDAPairs; ii++) {
			DTD = getDonorPairMember(ii);
			ATD = getAcceptorPairMember(ii);
			int startFrameId=DTD.getFirstFrameId();
			int endFrameId=DTD.getLastFrameId();
			
			// Arrays are indexed by frameId, so frames before startFrameId stay 0; acceptor
			// amplitudes are read over the donor's frame range.
			double[] A=new double[endFrameId+1];
			double[] D=new double[endFrameId+1];
			for (int jj=startFrameId; jj <= endFrameId; jj++) {
				D[jj] =DTD.getAmplitude(jj);
				A[jj]=ATD.getAmplitude(jj);
			}
			
			fretEvents[ii]=findFretEvents(D,A);
		}
		// Each new entry is swapped into the first slot holding a smaller count, and the displaced
		// value keeps moving down, so the prefix stays in descending order; equal counts keep
		// their order.
		for (int ii=0; ii < numOfDAPairs; ii++) {
			for (int jj=0; jj < ii; jj++) {																							
				if (fretEvents[ii] > fretEvents[jj]) {
					int Dmemb=donorPairMembers[ii];
					donorPairMembers[ii]=donorPairMembers[jj];
					donorPairMembers[jj]=Dmemb;					
					int Amemb=acceptorPairMembers[ii];
					acceptorPairMembers[ii]=acceptorPairMembers[jj];
					acceptorPairMembers[jj]=Amemb;
					int fe=fretEvents[ii];
					fretEvents[ii]=fretEvents[jj];
					fretEvents[jj]=fe;
				}
			}
		}
		
		//throw out double entries..
		int numDeleted=0;
		for (int ii=0; ii < numOfDAPairs; ii++) {
			DTD = getDonorPairMember(ii);
			double DTDcx=DTD.getcX();
			double DTDcy=DTD.getcY();
			ATD = getAcceptorPairMember(ii);
			double ATDcx=ATD.getcX();
			double ATDcy=ATD.getcY();
			
			for (int jj=ii+1; jj < numOfDAPairs; jj++) {
				DTD = getDonorPairMember(jj);
				double DTDcx2=DTD.getcX();
				double DTDcy2=DTD.getcY();
				ATD = getAcceptorPairMember(jj);
				double ATDcx2=ATD.getcX();
				double ATDcy2=ATD.getcY();
				
				double diffXD=(DTDcx-DTDcx2)*(DTDcx-DTDcx2);
				double diffYD=(DTDcy-DTDcy2)*(DTDcy-DTDcy2);
				double diffXA=(ATDcx-ATDcx2)*(ATDcx-ATDcx2);
				double diffYA=(ATDcy-ATDcy2)*(ATDcy-ATDcy2);
				// Squared distance below 3 for either the donors or the acceptors marks a
				// duplicate; because of the sort, the kept pair is the one with more events.
				if (diffXD+diffYD < 3 || diffXA+diffYA < 3) {
					for (int kk=jj; kk < numOfDAPairs-1; kk++) {
						donorPairMembers[kk]=donorPairMembers[kk+1];
						acceptorPairMembers[kk]=acceptorPairMembers[kk+1];
						fretEvents[kk]=fretEvents[kk+1];
					}
					numOfDAPairs--;
					numDeleted++;
					// Re-examines slot jj, which now holds the next pair.
					jj--;
				}
			}
		}
		String retStr=""+numDeleted+" multiple pairs removed\n";
		int[] binSize=new int[11];
		for (int ii=0; ii < numOfDAPairs; ii++) {
			int currFret=fretEvents[ii];
			// Counts above 10 go into the last bin, e.g. 14 events land in bin 10.
			if (currFret > 10) currFret=10;
			binSize[currFret]++;
		}
		retStr+="Fret Event Histogram: ";
		for (int ii=0; ii <= 10; ii++) {
			retStr+=""+ii+": "+binSize[ii]+", ";
		}
		
		return retStr;
	}

	/**
	 * Writes one CSV row of donor and acceptor centres per stored pair; an IOException is reported
	 * in a dialog and the writer is closed in finally.
	 */
	public void printDAData(String filePathStr) {
		PrintWriter printOut = null;
				
		try {
			printOut = new PrintWriter(new FileWriter(filePathStr));
			if(printOut == null){
				IJ.showMessage(" printOut = null?? cannot write DAData on "+filePathStr);
				return;
			}			
			printOut.println("donorX, donorY, acceptorX, acceptorY");
			for (int jj=0; jj < this.getNumOfDAPairs(); jj++) {
				TraceData don = this.getDonorPairMember(jj);
				TraceData acc = this.getAcceptorPairMember(jj);				
		
				printOut.println(""+don.getcX()+", "+don.getcY()+", "+acc.getcX()+", "+acc.getcY());
			}
		} catch (IOException e) {
			IJ.showMessage("Can't write file " + filePathStr);
		}finally{
			if(printOut != null){
				printOut.close();
			}
		}
		
	}
	
	/**
	 * Writes donors and acceptors to two files named by appending suffixes to filePathStr; a
	 * failure on the donor file is reported and the acceptor file is still attempted.
	 */
	public void printAllDonorsAndAcceptors(String filePathStr) {
				
		//donors		
		String filePathStrD = filePathStr+".donors.csv";
		PrintWriter printOut = null;
		try {
			printOut = new PrintWriter(new FileWriter(filePathStrD));
			if(printOut == null){
				IJ.showMessage(" printOut = null?? cannot write "+filePathStrD);
				return;
			}			
			printOut.println("donorX, donorY, startFrame, endFrame");
			for (int jj=0; jj < this.getNumOfDonors(); jj++) {
				TraceData tmp = this.getDonor(jj);	
		
				printOut.println(""+tmp.getcX()+", "+tmp.getcY()+", "+tmp.getFirstFrameId()+", "+tmp.getLastFrameId());
			}
		} catch (IOException e) {
			IJ.showMessage("Can't write file " + filePathStrD);
		}finally{
			if(printOut != null){
				printOut.close();
			}
		}
		
		//acceptors
		String filePathStrA = filePathStr+".acceptors.csv";
		try {
			printOut = new PrintWriter(new FileWriter(filePathStrA));
			if(printOut == null){
				IJ.showMessage(" printOut = null?? cannot write "+filePathStrA);
				return;
			}			
			printOut.println("acceptorX, acceptorY, startFrame, endFrame");
			for (int jj=0; jj < this.getNumOfAcceptors(); jj++) {
				TraceData tmp = this.getAcceptor(jj);	
		
				printOut.println(""+tmp.getcX()+", "+tmp.getcY()+", "+tmp.getFirstFrameId()+", "+tmp.getLastFrameId());
			}
		} catch (IOException e) {
			IJ.showMessage("Can't write file " + filePathStrA);
		}finally{
			if(printOut != null){
				printOut.close();
			}
		}
		
	}

	/**
	 * Slides two adjacent 8-sample windows over the donor series, left ending at ii and right
	 * starting at ii+1, and marks ii when the donor means differ, the acceptor shifts the opposite
	 * way by a similar amount, and the acceptor means also differ. D must hold at least 2*window
	 * values or the initialisation reads past its end. Returns the number of strict local minima
	 * in the marked probabilities.
	 */
	private int findFretEvents(double[] D, double[] A) {
		int window=8;//spots to consider rising and falling, independently each
		double tprobCutoff=0.005;
		
		int mySeriesLength=D.length;
		
		double leftDSum=0.;  double leftDSumSq = 0.;
		double rightDSum=0.;  double rightDSumSq = 0.;
		
		//first, recalculate high and low mean excursions using FRET partner
		double[] tprob=new double[mySeriesLength];
		
		// Donor and acceptor values are pooled so one step threshold applies to both channels.
		double[] pooledAmplitudes=new double[mySeriesLength*2];
		for (int ii=0; ii < mySeriesLength; ii++) {
			tprob[ii]=1.;
			
			pooledAmplitudes[ii]=D[ii];
			pooledAmplitudes[ii+mySeriesLength]=A[ii];
		}
		findKthLargest kthLargest=new findKthLargest();
		//minimum step: a tenth of the spread between the 1% and 99% values of donor and acceptor amplitudes
		double fretDistanceStep=(kthLargest.findKthLargestVal(pooledAmplitudes, 0.01)-kthLargest.findKthLargestVal(pooledAmplitudes, 0.99))/10.;
		// Initialises left over D[0..7] and right over D[8..15].
		for (int outerLoop=0; outerLoop < window; outerLoop++) {	//initialize
			int ii=outerLoop;
			double currDl=D[ii];
			double currDr=D[ii+window];
			leftDSum+=currDl;
			rightDSum+=currDr;
			leftDSumSq+=currDl*currDl;
			rightDSumSq+=currDr*currDr;
		}
		//fret BW rising will occur if T-probability rises once, and stays there long.
		//fret BW falling will occur if T-prob becomes small once and stays there long.
		for (int ii=window; ii < mySeriesLength-window; ii++) {	//loop goes over largest windows possible
			// Slides both windows by one, e.g. at ii=8 left covers D[1..8] and right D[9..16];
			// sums of squares are updated the same way for getTprob.
			leftDSum+=D[ii]-D[ii-window];
			rightDSum+=D[ii+window]-D[ii];
			leftDSumSq+=D[ii]*D[ii] - D[ii-window]*D[ii-window];
			rightDSumSq+=D[ii+window]*D[ii+window]-D[ii]*D[ii];
			double donorTprob=getTprob(leftDSum, rightDSum, leftDSumSq, rightDSumSq, window);
			if (donorTprob < tprobCutoff) { //low t-prob: there is evidence for there to be a color change.
				//compare 1st half of accWindow with 2nd half!
				double leftSum=0;
				double rightSum=0;
				double csqLeftSum=0;
				double csqRightSum=0;
				for (int jj=0; jj < window; jj++) {
					double currAl=A[ii-jj];//this goes left
					double currAr=A[ii+1+jj];//this goes right
					leftSum+=currAl;
					rightSum+=currAr;
					csqLeftSum+=currAl*currAl;
					csqRightSum+=currAr*currAr;
				}
				//second test: is leftDSum-rightDSum correlated with leftSum-rightSum?
				boolean correl=(leftDSum-rightDSum)*(leftSum-rightSum)>0;//could be anti-correlated...!!
				if (!correl) {
					double donorShift=(rightDSum-leftDSum)/window;
					double acceptorShift=(leftSum-rightSum)/window;
					
					// Flipping both signs keeps donor and acceptor changes comparable;
					// acceptorShift then becomes positive whenever the signs were opposite.
					if (donorShift < 0) {
						donorShift=-donorShift;
						acceptorShift=-acceptorShift;
					}
					// Both shifts must reach fretDistanceStep and be within a factor of 2 of each
					// other, e.g. 40 and 25 pass but 40 and 15 do not.
					if (!(donorShift < fretDistanceStep || acceptorShift < fretDistanceStep)) {
						if (!(donorShift > 2*acceptorShift || acceptorShift > 2*donorShift)) {
							double acceptorTprob= getTprob(leftSum, rightSum, csqLeftSum, csqRightSum, window);	
			
							if (!(acceptorTprob > tprobCutoff)) {//success: both left-right and FRET distribution are significantly unequal!
								// Frames failing any test keep tprob 1, so only marked frames can
								// form minima.
								tprob[ii]=acceptorTprob*donorTprob;
							}
						}
					}
				}
			}
		}
		
		//count all minima
		int numEvents=0;
		for (int ii = window; ii < mySeriesLength-window; ii++) {
			// Strict inequality counts each dip once, e.g. tprob 1, 0.001, 0.0005, 0.002, 1 gives
			// one event; a flat bottom of equal values gives none.
			if (tprob[ii] < tprob[ii-1] && tprob[ii] < tprob[ii+1])  {
				numEvents++;
			}
		}

		return numEvents;
	}
	
	/**
	 * Computes a t statistic for two windows of equal size from their sums and sums of squares,
	 * using each window's sample variance, then passes dofs and t to betai in the form of the
	 * two-tailed Student's t significance, so small results mean the means differ. Example: means
	 * 10 and 6 with variance 4 each give t=(10-6)/sqrt((4+4)/8)=4 with 14 degrees of freedom.
	 */
	private double getTprob(double summ1, double summ2, double sqsum1, double sqsum2, int window) {
		specialFunctions fct=new specialFunctions();
		double mean1=summ1/window;
		double mean2=summ2/window;
		//assume same length!!!
		double tt=(mean1-mean2)/Math.sqrt(((sqsum1-window*mean1*mean1)/(window-1) + ((sqsum2-window*mean2*mean2)/(window-1)))/window);
		
		int dofs=window*2-2;
		return fct.betai(0.5*dofs,0.5,(dofs/(dofs+tt*tt)));
	}
}
