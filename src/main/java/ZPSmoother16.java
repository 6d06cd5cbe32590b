/*
 * Smooths every slice of a 16-bit stack inside the ROI rectangle with a separable parabolic
 * least-squares filter and shows the result as a new stack. setup stores the stack, run asks for a
 * filter width and makes it odd, getFilter builds and self-tests the filter taps, and smoothImage
 * applies the centre-value taps first along rows into a whole-image workspace and then along
 * columns into an ROI-sized output slice. The workspace is shared across slices, and the new stack
 * takes its display range from the first input slice.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.gui.NewImage;
import ij.gui.Roi;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

public  class ZPSmoother16 implements PlugInFilter {
  protected ImageStack  stack;
  protected Roi roi;
  /**
   * Fills F1, F2 and F3 with taps that recover A, B and C of A*t^2+B*t+C fitted by least squares
   * over t=-fSize/2..fSize/2; each array must hold fSize values. For fSize=5, t^2 is {4,1,0,1,4}
   * with mean 2, so F1={2,-1,-2,-1,2}/14, F2=t/10 and F3=1/5-2*F1={-3,12,17,12,-3}/35. Even widths
   * are rejected.
   */
  public static boolean getFilter (double[]F1, double[]F2,  double[]F3, int fSize){
    
    if(  ( fSize &1) == 0){
      IJ.showMessage( "bad len");
      return false;
    }
    
    
    
    // compute filters
    int halfsize =fSize/2;
    
    
    
    
    double sym  =0;
    double asym=-halfsize;
    double N=0;
    for( int i=0; i<fSize; ++i){
      
      F1[i]= asym*asym;
      F2[i]= asym;
      sym += F1[i];
      asym +=1;
      N +=1;
    }
   
  
    // normalize filters
    double asymfact = 0;
    // symfact is the mean of t^2; centring F1 on it makes the curvature tap blind to a constant
    // offset.
    double  symfact =sym/N;
    for( int i=0; i<fSize; ++i){
      
      
      F1[i] -=symfact;
      // sym is the sum of t^2, so F2 becomes t divided by the sum of t^2, the least-squares slope
      // tap.
      F2[i] /= sym;
      asymfact += F1[i]*F1[i];
    }
    
    for( int i=0; i<fSize; ++i){
      
      F1[i] /= asymfact;
      // F3 removes the part of the plain mean explained by curvature, leaving the fitted value at
      // t=0.
      F3[i]=1/N - symfact*F1[i];
    }
    
    
    String s="Afilter: ";   for( int i=0; i<fSize; ++i){  s+= IJ.d2s(F1[i], 4)+",";} s+="\n";
    String t="Bfliter: ";   for( int i=0; i<fSize; ++i){  t+= IJ.d2s(F2[i], 4)+",";} t+="\n";
    String u="Cfliter: ";   for( int i=0; i<fSize; ++i){  u+= IJ.d2s(F3[i], 4)+",";} u+="\n";
    
        
    // test the filters on a known parabola
    double A=3.4567;
    double B=7.6543;
    double C=9.87654;
    
    double t0=-halfsize;
    double Merit1=0;
    double Merit2=0;
    double Merit3=0;
    // The taps are applied to exact samples of a known parabola; each recovered coefficient must
    // match within a relative 1e-5.
    for( int i=0; i<fSize; ++i){
      
      double v =A*t0*t0+B*t0+C;
     
      Merit1 +=v*F1[i];
      Merit2 +=v*F2[i];
      Merit3 +=v*F3[i];
      
      t0 +=1;
    }
    
    boolean good=true;
    double diff =(Merit1-A)/(Merit1+A);
    if (diff< -0.00001)  good=false;
    if (diff> 0.00001)  good=false;
    
    
    diff =(Merit2-B)/(Merit2+B);
    if (diff< -0.00001 )  good=false;
    if (diff>  0.00001  ) good=false;
    
    diff =(Merit3-C)/(Merit3+C);
    if (diff< -0.00001) good=false;
    if (diff> 0.00001 ) good=false;
    
    // A width of 1 leaves sum(t^2) at 0, so the filters are NaN, which no range check above catches.
    if( Double.isNaN(Merit1+Merit2+Merit3))  good=false;
    if( good)   return true;
    IJ.showMessage( " bad merit, bad filter, bad life ");
    return false;
  }
  public void run(ImageProcessor ip) {
    int fSize= 5;
    GenericDialog gd1 = new GenericDialog("Enter filter width");
    gd1.addNumericField("filter width:", fSize , 0);
    gd1.showDialog();
    
    if (gd1.wasCanceled())return;
    
    // The cast applies before the division, so widths are made odd: 4 and 5 both give 5, 0 gives
    // 1, and a negative entry such as -3 gives -1 and ends the run.
    fSize= (int) gd1.getNextNumber()/2;
    fSize=2*fSize+1;
    if( fSize<1) return;
    
        
    double [] Afilter=new   double  [fSize];
    double [] Bfilter=new   double  [fSize];
    double [] Cfilter=new   double  [fSize];
    
    
    // Only Cfilter, the centre-value taps, is used for smoothing; the other two arrays serve the
    // self-test.
    if( ! getFilter(Afilter, Bfilter, Cfilter,  fSize) ) return;  
    
    int nslices = stack.getSize();
    int nx =stack.getWidth();
    
    Rectangle roiRect= ip.getRoi();
    // A single whole-image workspace is shared by all slices; every slice overwrites it.
    ImagePlus imp0 =NewImage.createShortImage("tmp", nx, stack.getHeight(), 1, NewImage.FILL_BLACK);  
    ImageProcessor orip = imp0.getProcessor();
    orip.setRoi(roiRect);
    short[] ptmp=(short[]) orip.getPixels();
    
    
          
    ImageStack imstack =new ImageStack(roiRect.width, roiRect.height);
    // Slices are 1-based in ImageStack; each gets a fresh black ROI-sized output array that the
    // new stack keeps.
    for(int z=1; z<=nslices; ++z){
      //get processor for added image and its pixel array    
      ImagePlus imp1 =NewImage.createShortImage("detected", roiRect.width, roiRect.height, 1, NewImage.FILL_BLACK);  
      ImageProcessor sip = imp1.getProcessor();
      sip.setRoi(roiRect);
      short[] psic=(short[]) sip.getPixels();    
      
      
      
      short[] inpixels= (short []) stack.getPixels(z);
      smoothImage(inpixels, ptmp, psic, roiRect,  nx,  Cfilter,  fSize);
      imstack.addSlice( "PSmoothed"+IJ.d2s(z,0) ,  psic);
    }
    ImageProcessor ipsc = stack.getProcessor(1);
    double minss = ipsc.getMin();
    double maxss = ipsc.getMax();
    ImagePlus imps =new ImagePlus("P-Smoothed", imstack);
    imps.getProcessor().setMinAndMax(minss,maxss);
    imps.show();
        

  }
  

  
  public int setup(String arg, ImagePlus imp) {
    if (arg.equals("about"))
      {showAbout(); return DONE;}
    // With no image, ImageJ reports it from the flags.
    if (imp!=null)
      {stack = imp.getStack(); roi =imp.getRoi();}
    return DOES_16+SUPPORTS_MASKING+STACK_REQUIRED;

  }
  
  void showAbout() {
    IJ.showMessage("About ZPSmoother_...",
                   "Separable parabolic image smoothing"
                   );
  }
  
   /**
    * Rows are filtered from S into P, then columns from P into B, each sum rounded and clamped to
    * 0..65535. The row pass writes P only from fs2 inside the ROI's left edge to fs2 inside its
    * right edge, and the column pass writes B only for rows fs2 below the top to fs2 above the
    * bottom, so B's top and bottom margin rows keep their initial value. The column pass also
    * reads P in the left and right margins, which this call does not write.
    */
   void smoothImage(short[] S , short[] P, short[] B, Rectangle roiRect,
                    int nx, double [] Cfilter, int fSize){
    
    // S= source pixels
    // P= preconvolved workspace
    // B = blurred destination pixels
    // roiRect defines the region of interest boundaries
    // Cfilter is the filter
    // fSize = length of the filter (odd)
    // 
    
    
    int     max16=  65535 ;
    int fs2=fSize/2;
    // Example: nx=100, ROI x=10, y=20, width 30 and fSize=5 give r0=2012 and r0e=2038, so row 20
    // writes x=12 to 37.
    int r0 =roiRect.y*nx+roiRect.x+fs2;
    int r0e =r0+roiRect.width -fSize+1;
    
    int isrc;
    
    for( int jr=roiRect.y; jr<roiRect.y+roiRect.height; ++jr){
      for(int idst=r0; idst<r0e; ++idst){ 
        double psum=0;
        isrc =idst-fs2;        
        // max16&S[isrc] reads the signed short as its unsigned 16-bit value.
        for (int filt=0; filt<fSize; ++filt, ++isrc)  psum +=  ( Cfilter[filt]*(max16&S[isrc])  ) ;
        
        int  v =(int) (Math.round(psum )  ) ; 
        
        if( v>max16) v=max16;
        // F3 has negative taps, so the sum can fall below 0 or exceed 65535; clamping keeps it in
        // the unsigned short range.
        if( v<0) v=0;
        P[idst]=(short) (v);
      }
      r0  +=nx;
      r0e +=nx;
    }
    
    // convolve along column
    int firstRow= roiRect.y+fs2;
    int firstIndex=firstRow*nx+roiRect.x ;
    int lastIndexPlus=firstIndex+roiRect.width;
    int ninc= nx*fs2;   
  
    
    for( int jr=roiRect.y+fs2; jr<roiRect.y+roiRect.height-fs2; ++jr){
      for(int idst=firstIndex; idst<lastIndexPlus; ++idst){
        double psum=0;
        // Starting fs2 rows up and stepping by nx walks down the column through the fSize rows
        // centred on jr.
        isrc =idst-ninc;
        for (int filt=0; filt<fSize; ++filt, isrc +=nx)  psum +=  ( Cfilter[filt]*(max16&P[isrc]) ) ;
        
        int v =(int)( Math.round(psum )); 
        
        if( v>max16) v=max16;
        if( v<0) v=0;
        // B is the size of the ROI, so the whole-image index is taken back to the ROI's origin.
        B[(jr-roiRect.y)*roiRect.width+idst-firstIndex]= (short) (v);
      }
      firstIndex +=nx;
      lastIndexPlus += nx;
    }
    
  }  
  
}
