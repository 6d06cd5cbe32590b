import ij.IJ;

/** Implement lowest level spot detection */
public class LowLevelSD
  {
  int        imageWidth, imageHeight, imageSize;
  short      inputPixels[];
  int        spotWindowSize;
  boolean    doit;
  
  public LowLevelSD()
    { }

  public LowLevelSD( short inputPixels[], int imageWidth, int imageHeight, int spotWindowSize)
    { this.inputPixels = inputPixels;
      this.imageWidth = imageWidth; this.imageHeight = imageHeight;
      this.spotWindowSize = spotWindowSize; imageSize = this.imageHeight * this.imageWidth;
    }  

  /** identify spots as local maxima over a window growing in steps of 3. a value of 1 in the
  *   output byte[] s means that this pixel is available as a detected spot position. */
  public boolean detectSpotPixels( byte[] spotImage)
    { int iw = imageWidth;
      int step=1;
      int nsquare = 3;
      // Half window; the window is 2n+1 pixels wide.
      int n = spotWindowSize/2;	/* detect spots with half window size n */
      if ( n<1 || n>100 )
	{ IJ.log(" error - weird radius, ="+n+", can't compute max. (sigma="+(n));
	  return false;
	} 
      short  shortData[][];
      // Works on a copy, because inputPixels is still needed to compare against the window maxima.
      shortData = new short[1][imageSize];
      System.arraycopy( inputPixels, 0, shortData[0], 0, imageSize);

      // find maxima by scaled changing window
      for ( ; ; )
	{ if ( nsquare>n*2+1 ) step = step-(nsquare-(n*2+1))/2;
	  // A pass with step s takes the max over positions -s, 0 and +s, so the widths grow 3, 9, 27.
	  // The last pass shrinks step to land exactly on 2n+1. For n=5: 9 - (27-11)/2 gives step 1,
	  // and 9+2 = 11.
	  if ( !findXMax( shortData[0], step) ) { return false; }
	  if ( !findYMax( shortData[0], step) ) { return false; }
	  if ( nsquare>n*2+1 ) break;
	  step *= 3;
	  nsquare *= 3;
	}
	
      // a spot is a window maximum standing above the noise level and its direct neighbours
      int nextoffset = (iw*n);
      // Offset to the pixel n rows down and n columns right; the loop bounds keep j+offset and
      // j-iw inside the array.
      int offset = (iw+1)*n;
      int noisecorn = getNoiseSaf( inputPixels, offset);
      for ( int j=nextoffset; j<imageSize-offset-1; j++ )
	{ if ( inputPixels[j] == shortData[0][j]
               && ( ((inputPixels[j]&0xffff)-(inputPixels[j+offset]&0xffff)) > noisecorn )
	     && ( (inputPixels[j]&0xffff) > (inputPixels[j+1]&0xffff) )
	     && ( (inputPixels[j]&0xffff) > (inputPixels[j+iw]&0xffff) )
	     && ( ( ( (inputPixels[j]&0xffff) > (inputPixels[j-iw]&0xffff) ) && ( (inputPixels[j]&0xffff) >= (inputPixels[j-1]&0xffff) ) )
	     || ( (inputPixels[j]&0xffff) >= (inputPixels[j-iw]&0xffff) ) && ((inputPixels[j]&0xffff) > (inputPixels[j-1]&0xffff) ) ) )
	    { spotImage[j] = 1; }
	}
      return true;
    }

    boolean findXMax( byte[] s, int step)
      { int kof;
        kof=0;
	for ( int j=0; j<imageHeight; j++ )
	  { for ( int i=0; i+step<imageWidth; i++ )
	      { if ( s[i+kof]<s[i+kof+step] )
		  s[i+kof] = s[i+kof+step];
	      }
	    for ( int i=imageWidth-1; i-step>=0; i-- )
	      { if ( s[i+kof]<s[i+kof-step] )
		  s[i+kof] = s[i+kof-step];
	      }
	    kof+=imageWidth;
	  }
	return true;
      }

    boolean findXMax( short[] s, int step)
      { int kof;
        kof=0;
	for ( int j=0; j<imageHeight; j++ )
	  { for ( int i=0; i+step<imageWidth; i++ )
	      { if ( (s[i+kof]&0xffff)<(s[i+kof+step]&0xffff) )
		  s[i+kof] = s[i+kof+step];
	      }
	    for ( int i=imageWidth-1; i-step>=0; i-- )
	      { if ( (s[i+kof]&0xffff)<(s[i+kof-step]&0xffff) )
		  s[i+kof] = s[i+kof-step];
	      }
	    kof+=imageWidth;
	  }
	return true;
      }

    boolean findYMax( byte[] s, int step)
      { int kofa, kofb, i, j;
        kofa=0; kofb = step*imageWidth;
	for ( j=0; j+step<imageHeight; j++ )
	  { for ( i=0; i<imageWidth; i++ )
	      { if ( s[i+kofa]<s[i+kofb] )
		  s[i+kofa] = s[i+kofb];
	      }
	    kofa+=imageWidth; kofb+=imageWidth;
	  }
	kofa = (imageHeight-1)*imageWidth; kofb = (imageHeight-1-step)*imageWidth;

	for ( j=imageHeight-1; j-step>=0; j-- )
	  { for ( i=0; i<imageWidth; i++ )
	      { if ( s[i+kofa]<s[i+kofb] )
		  s[i+kofa] = s[i+kofb];
	      }
	    kofa-=imageWidth; kofb-=imageWidth;
	  }
	return true;
      }

    boolean findYMax( short[] s, int step)
      { int kofa, kofb, i, j;
        kofa=0; kofb = step*imageWidth;
	for ( j=0; j+step<imageHeight; j++ )
	  { for ( i=0; i<imageWidth; i++ )
	      { if ( (s[i+kofa]&0xffff)<(s[i+kofb]&0xffff) )
		  s[i+kofa] = s[i+kofb];
	      }
	    kofa+=imageWidth; kofb+=imageWidth;
	  }
	kofa = (imageHeight-1)*imageWidth; kofb = (imageHeight-1-step)*imageWidth;

	for ( j=imageHeight-1; j-step>=0; j-- )
	  { for ( i=0; i<imageWidth; i++ )
	      { if ( (s[i+kofa]&0xffff)<(s[i+kofb]&0xffff) )
		  s[i+kofa] = s[i+kofb];
	      }
	    kofa-=imageWidth; kofb-=imageWidth;
	  }
	return true;
      }

    /** twice the median of the absolute pixel differences at the given offset, counting differences from 10 up */
    private int getNoiseSaf( short[] d, int offset)
      { int dhisto[] = new int[65536];
        // Starts at offset so k-offset is never negative.
        for ( int k=offset; k<imageSize; k++)
          {
    	int dd = (d[k]&0xffff)-(d[k-offset]&0xffff);
	  if ( dd<0) dd = -dd;
	  dhisto[ dd ]++;
	  }
	// Differences below 10 are ignored. If none reaches 10, the loop runs out and returns 131072,
	// so no spot passes.
	int imax = 10; int s=0;
	for ( int i=imax; i<dhisto.length; i++)  s+= dhisto[i];
	int sup = s/2; s=0;
	int i;
	for ( i=imax; i<dhisto.length; i++)
	   { s+= dhisto[i];
	     if ( s > sup ) { break; }
	   }
        // E.g. a median difference of 14 gives a noise threshold of 28.
        return i*2;
      }

  }
