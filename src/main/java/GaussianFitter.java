import ij.IJ;

/** Fitter of a set of pixels in an image to compute the subpixel maximum
  * assuming a symetrical gaussian shape. */
public class GaussianFitter
  {
  int        imageWidth, imageHeight, imageSize;
  double     sigma=0;
  int        integrationSideLen;
  int        integrationHalfSide;
  int        slilData[][];  /* side length integration lookup data */
  static boolean doComputeSigma = false;

  double     filterA[], filterB[], filterC[]; /* the quadratic surrogate filters */

  public GaussianFitter()
    { // empty ctor to call routines without constructing entire class
    }

  public GaussianFitter( double sigma, int integrationSideLen, int imagewidth, int imageheight)
    { this.sigma = sigma; this.integrationSideLen = integrationSideLen;
      this.imageWidth = imagewidth; this.imageHeight= imageheight;
      imageSize = imageHeight * imageWidth;
      integrationHalfSide = integrationSideLen/2;
      // Forces an odd side length so the window centres on the pixel, e.g. 6 gives half side 3 and
      // side 7.
      this.integrationSideLen = integrationHalfSide*2+1;
      buildSlilData();      
      getFilters();
    }

  /** build up a sorted lookup array slilData[] of the triple points (dy, dx, dindex)
      of integration around a given spot */
  private void buildSlilData()
    {
    // Each entry is (dy, dx, index offset from the centre pixel in the row-major image).
    slilData = new int[ integrationSideLen*integrationSideLen ][3];
    int  dsqrtable[] = new int[integrationSideLen*integrationSideLen];
    int k=0;
    for ( int dy = -integrationHalfSide; dy<=integrationHalfSide; dy++)
      {
      for ( int dx = -integrationHalfSide; dx<=integrationHalfSide; dx++)
        {
        slilData[k][0] = dy;
        slilData[k][1] = dx;
        slilData[k][2] = dy*imageWidth + dx;
        dsqrtable[k] = dy*dy+dx*dx;
        k++;
        }
      }
    /* sort slilData[] (dy, dx, dindex) in order of increasing squared distance */
    for ( int i=1; i<integrationSideLen*integrationSideLen; i++)
      {
      for ( int j=0; j<i; j++)
        {
        // Swap sort, quadratic in the entry count. Nearest-first order is what lets gethAvA stop
        // at the first pixel at or below the baseline.
        if ( dsqrtable[i] < dsqrtable[j] )
          { int t = dsqrtable[i];
            dsqrtable[i] = dsqrtable[j]; dsqrtable[j] = t;
            for ( int s=0; s<3; s++)
              { t = slilData[i][s]; slilData[i][s] = slilData[j][s];
                slilData[j][s] = t;
              }
          }
        }
      }
    }
    
  /** fit a spot with elementary least-squares quadratic surrogate */
  float[] fitGaussian( short data[], int xori, int yori)
    {  /* data already in short */ 
    double dx, h, hA, hB, hC;
    double v, vA, vB, vC;
    double distA, distC;
    // Layout: x, y, two curvatures, exponent factor, amplitude, baseline, mean window value.
    // Amplitude -1 with the rest zero marks a rejected spot.
    float  result[] = new float[8];
    double spotampl = -1;
    float  bgmean;
    boolean debug = false;
    
    result[5] = (float) spotampl;
    // The whole integration window must lie inside the image.
    if ( yori<integrationHalfSide || yori>=(imageHeight-integrationHalfSide))
      return result;
    if ( xori<integrationHalfSide || xori>=(imageWidth-integrationHalfSide))
      return result;        
    if ( debug) IJ.log(" new point ");
    /* get mean bg */
    int ic, ic1, ic2, m1, m2;
    double bsum=0;
    int bgMin = 1000000;
    int bgMax = 0;
    ic = (yori-integrationHalfSide)*imageWidth+xori-integrationHalfSide;
    ic1 = ic;
    ic2 = ic1+integrationSideLen;
    m1 = yori-integrationHalfSide;
    m2 = m1+integrationSideLen;    
    for ( int ys = m1; ys<m2; ys++)
      {
	for ( int j = ic1; j<ic2; j++)
	  { int val = 0xffff & data[j];
	    if ( val<bgMin) bgMin = val;
	    if ( val>bgMax) bgMax = val;
	    bsum += val;
	  }
	ic1 += imageWidth; ic2 += imageWidth;
      }
    // Both spans still equal the side length here, so this is the plain window mean.
    bgmean = (float) (bsum/( (m2-m1)*(ic2-ic1) ));
    
    /* get h */
    double vsum[] = new double[integrationSideLen];
    // Sums rows yori-1 to yori+1 per column; the later division by 3 turns them back into a mean
    // row.
    m1 = yori-1;
    m2 = m1+2;
    ic1 = (yori-1)*imageWidth+xori-integrationHalfSide;
    ic2 = ic1+integrationSideLen;
    for ( int ys = m1; ys<=m2; ys++)
      { 
      int j=0;
      for ( int i = ic1; i<ic2; i++)
        { int val = 0xffff & data[i];
          vsum[j] += val; j++;
        }
      ic1 += imageWidth; ic2 += imageWidth;
      }
    // apply the quadratic surrogate filters to the log of the row vector
    hA=0.0; hB=0.0; hC=0.0;
    for ( int i = 0; i<integrationSideLen; i++ )
      { double cf = vsum[i]/3.0 - bgMin; // in row scaled by 3 rows
        // Log needs a positive argument; values at or below the window minimum count as 0.
        if ( cf > 1) 
          cf = Math.log(cf);
	else
          cf = 0;
	hA += cf*filterA[i];
	hB += cf*filterB[i];
	hC += cf*filterC[i];
      }
    
    if ( debug) IJ.log("hA="+hA+" hB ="+hB+" dx = "+(-hB/(2*hA)));
    
    // A non-negative quadratic term has no maximum, so there is no peak.
    if ( hA>=0) return result;
    // Vertex of the parabola, e.g. hA=-0.5, hB=0.4 gives dx=0.4.
    dx = -hB/(2*hA);
    // Peaks more than 2 pixels from the seed are rejected.
    if ( dx>2 || dx<-2 ) return result;
    h = xori + dx;
    
    /* get v */
    for ( int i=0; i<vsum.length; i++) vsum[i] = 0;
    // Sums columns xori-1 to xori+1 per row.
    ic = (yori-integrationHalfSide)*imageWidth+xori-1;
    for ( int ys = 0; ys<integrationSideLen; ys++)
      {
      int j = ic;
      for ( int i = 0; i<3; i++ )
	{ int val = 0xffff & data[j]; j++;
	  vsum[ys] += val;
	}
      ic += imageWidth; 
      }
    // apply the quadratic surrogate filters to the log of vsum

    vA = vB = vC = 0;
    for ( int i = 0; i<integrationSideLen; i++ )
      {
      double cf = vsum[i]/3.0 - bgMin; // in column, scaled by 3 columns
      if ( cf > 1) cf = Math.log(cf); else cf = 0;
      vA += cf*filterA[i];
      vB += cf*filterB[i];
      vC += cf*filterC[i];
      }

    if ( debug)  IJ.log("vA="+vA+" vB ="+vB+" dy = "+(-vB/(2*vA)));
    if ( vA>=0 ) return result;
    double dy = -vB/(2*vA);
    if ( dy>2 || dy<-2 ) return result;
    v = yori + dy;

    // Relative difference of the curvatures; hA=-0.4, vA=-0.6 gives 0.2, which passes. A larger
    // value means an elongated spot, which is rejected.
    distA = Math.abs( (hA-vA)/(hA+vA) );
    distC = Math.abs( (hC-vC)/(hC+vC) );
    if ( debug) IJ.log("distA="+distA+" distC="+distC);
    if ( distA > 0.3 )  { 
      return result; 
    }
    if ( distC > 0.1 )  { 
      return result; 
    }

    // exponent factor -1/(2 sigma^2) of the configured sigma
    double fixedFactor = -1.0/(2.0*sigma*sigma);
    double expFactor;
    if ( doComputeSigma)
      { 
      // Uses the mean measured curvature in place of the configured sigma.
      expFactor = (hA+vA)/2.0; 
      }
    else
      { expFactor = fixedFactor;
      }

    double pars[] = getAmplitudeAndBaseline( data, h, v, expFactor);
    spotampl = pars[0];
    double bln = pars[1];
    // also get surrogate scaled h and Av
    double surrsc[] = gethAvA( data, h, v, spotampl, bln);
    // fixedFactor is negative, so this keeps curvatures within a factor 3 of it. For sigma=1.5,
    // fixedFactor is about -0.222 and the range is -0.667 to -0.074. The 1e100 from a failed
    // gethAvA falls outside the range.
    if ( ! ( surrsc[0] > 3*fixedFactor && surrsc[0] < fixedFactor/3 && surrsc[1] > 3*fixedFactor && surrsc[1] < fixedFactor/3) )
      { hA = fixedFactor; hC = fixedFactor;
      }
    else
      { hA = surrsc[0]; hC = surrsc[1]; }
    
    result[0] = (float) h; result[1] = (float) v;
    result[2] = (float) hA; result[3] = (float) hC;
    result[4] = (float) expFactor;
    result[5] = (float) spotampl;
    result[6] = (float) bln;
    result[7] = bgmean;
    
    return result;
    }

    
    /** Least-squares amplitude and baseline of a Gaussian with the given exponent
     *  factor centred at (xf, yf), over the square integration area.
     *  Returns {amplitude, baseline}, or {-1, -1} if out of bounds or singular. */
    public double[] getAmplitudeAndBaseline( short data[], double xf, double yf, double doubleSigmaSquare)
      { double A0 = 0, B0 = 0, A1 = 0, A2 = 0, A3v = 0;
        double r[] = new double[2]; r[0] = r[1] = -1;
        // Rounds to the nearest pixel for non-negative coordinates.
        int xi = (int) (xf+0.5); int yi = (int) (yf+0.5);
	// Needs a 2-pixel margin beyond the half side; otherwise {-1,-1} is returned.
	if ( yi<integrationHalfSide+2 || yi>=(imageHeight-integrationHalfSide-2) )
	  return r;
	if ( xi<integrationHalfSide+2 || xi>=(imageWidth-integrationHalfSide-2) )
	  return r;
	double fx = xf - xi; double fy = yf - yi;
	
	for ( int j=-integrationHalfSide; j<=integrationHalfSide; j++)
	  { int ic = (j+yi)*imageWidth + xi;
	    for ( int i=-integrationHalfSide; i<=integrationHalfSide; i++ )
	      { double g = Math.exp( (( (i-fx)*(i-fx) + (j-fy)*(j-fy) )*doubleSigmaSquare) );
	        double val = 0xffff & data[ic+i]; // int pixels
	        A0 += 1; // per pixel
	        A1 += g;
	        A2 += g*g;
	        B0 += val;
	        A3v += g*val;
	      }
	  }
	// Normal equations of val = A*g + B, solved by Cramer's rule. detA is near zero only when g
	// hardly varies over the window.
	double detA = A2*A0-A1*A1;
	if ( detA<0.000001 && detA>-0.000001 )
	  { return r; }
	double A = (A3v*A0-B0*A1)/detA;
	double B = (-A3v*A1+B0*A2)/detA;
	r[0] = A; r[1] = B;
	return r;
      }
      
      private void getFilters()
        {
        filterA = new double[integrationSideLen];
        filterB = new double[integrationSideLen];
        filterC = new double[integrationSideLen];
        ZPSmoother16.getFilter( filterA, filterB, filterC, integrationSideLen);
        }
        
      /** get scaled surrogate parameters from a fit of log(data - B) around (xf, yf) */
      private double[] gethAvA( short data[], double xf, double yf, 
                                double A, double B )
      { double g, val, h;
        int i;
        int xi = (int) (xf+0.5); int yi = (int) (yf+0.5);
        double result[] = new double[3];
        // 1e100 signals failure to the range test in fitGaussian.
        result[0] = 1e100;
	if ( yi<integrationHalfSide+2 || yi>=(imageHeight-integrationHalfSide-2) )
	  { return result; }
	if ( xi<integrationHalfSide+2 || xi>=(imageWidth-integrationHalfSide-2) )
	  { return result; }
	/* least-squares fit of log(val-B) to a quadratic in the offsets, nearest pixels first */
	double fx = xf - xi;
	double fy = yf - yi;
	int xi0 = xi;
	int yi0 = yi;
	int ic0 = yi0*imageWidth+xi0;

	ZSVD   svd = new ZSVD(3,1);
	double row[] = new double[3];
	double y[]  = new double[1];
	int np = slilData.length; int n;
	for ( i=0, val = 0; i<np; i++ )
	  { int p = slilData[i][2];
	    val = 0xffff&data[ic0+p];
	    // The log needs val > B, so sampling stops at the first pixel that is not.
	    if ( val<=B )
	      { break; }
	    g = slilData[i][0] - fy;
	    h = slilData[i][1] - fx;
	    row[0] = g*g;
	    row[1] = h*h;
	    row[2] = 1.0;
	    y[0] = Math.log( val - B );
	    svd.collect( row, y);
	  }
	n = i;
	// Fewer than 12 usable pixels is too few for a stable fit.
	if ( n<12 )
	  { return result; }
	return svd.solveVec();
      }
      
}
