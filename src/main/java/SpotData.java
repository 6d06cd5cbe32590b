/**
 * -1 ids mean not yet assigned; a placeholder spot keeps amplitude -100 unless it is set later.
 */
public class SpotData {

	/* SpotData elements used by TraceData elements.
	The SpotData array is a member of SingletonSpotList;
	TraceData keeps only indices 
	for the spots belonging to each trace.
	Spots with peak == false are placeholders for frames without a fit. */

	int frameId = -1;
	int spotId = -1;
	float amplitude= -100;
	float baseline;
	float cX; // fitted center x and y
	float cY; // fitted center x and y
	float sigma;
	boolean peak = false;
}
