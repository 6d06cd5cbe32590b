/*
 * Keeps every fitted spot in one growable static array shared through getInstance, and gives each
 * added spot its array index as spotId, so getSpot can look it up by that id directly. cleanup
 * drops both the array and the instance, so the next getInstance starts an empty list.
 */
import ij.IJ;

public final class SingletonSpotList {

	/* Spot info is saved in a single global array of SpotData,
	shared through the singleton pattern; each TraceData keeps
	only indices into it.
	*/
	private static int numOfSpots = 0; // global index
	private static SpotData[] spotDataArray;
	private static final int arrayChunkSize = 1000; 
	private static SingletonSpotList instance = null;

	private SingletonSpotList() {
		spotDataArray= new SpotData[arrayChunkSize];
	}

	/**
	 * Reads the center from results[0] and results[1], and sigma, amplitude and baseline from
	 * results[4] to results[6], so results needs at least seven entries.
	 */
	public boolean addSpot(
			int fId,
			float [] results
			) {

		SpotData s = new SpotData();

		s.frameId = fId;
		s.cX= results[0];
		s.cY= results[1];	
		s.sigma= results[4];	
		s.amplitude = results[5];
		s.baseline= results[6];
		s.peak = true;

		return addSpot(s);
	}


	/**
	 * spotId is set before storing, so it always equals the slot index; a full array grows by
	 * 1000, e.g. length 1000 becomes 2000 and the spot lands in slot 1000.
	 */
	public boolean addSpot(SpotData s) {
	// trigger array resize when full to hold a given chunk size
		s.spotId = numOfSpots;
		if (numOfSpots < spotDataArray.length)
			spotDataArray[numOfSpots++] = s;
		else  {
			SpotData [] bigger= new SpotData[spotDataArray.length+arrayChunkSize];
						
			if (bigger==null) {
				ij.IJ.showMessage(" oy vaavoy.... bigger == null!!");
				return false;
							}
			System.arraycopy ( spotDataArray, 0, bigger, 
						0, spotDataArray.length );
			spotDataArray = bigger;
			spotDataArray[numOfSpots++] = s; 
				}

		return true;
	}

	public void cleanup() {
		spotDataArray=null;
		instance=null;
		java.lang.System.gc();
		numOfSpots=0;
	}

	public static SingletonSpotList getInstance() {
		if (instance== null)
			instance= new SingletonSpotList();
		return instance;
	}

	/**
	 * Expects at least one spot; on an empty list the index is -1.
	 */
	public SpotData getLastSpot() { 
		return spotDataArray[numOfSpots-1];
		}

	public int getLastSpotId() { 
		return numOfSpots-1;
		}

	public int getListSize() {
		return  numOfSpots; 
		}

	public SpotData getSpot(int id) { 
		return spotDataArray[id];
		}


	public void logList() {
	for (int idx=0; idx<numOfSpots; idx++) {
		SpotData currentS = spotDataArray[idx];
		ij.IJ.log(new StringBuffer(
			""+currentS.frameId).append(
			", "+currentS.cX).append(
			", "+currentS.cY).append(
			", "+currentS.amplitude).toString());
	}
	}
}
