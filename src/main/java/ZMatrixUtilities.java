/*
 * Provides small numeric helpers on plain double and float arrays: distances, squared norms,
 * squared correlation, sub-matrix copies, inner, matrix and vector products, transposition, row
 * orthonormalization and comma-separated printing. Matrices are arrays of rows, and shapes are
 * read from the first row, so every row is expected to have that length. The matrix-matrix and
 * matrix-vector products are built on innerProduct; multMatrixByMatrix transposes its right
 * operand so its columns can be read as rows. On mismatched lengths the checking methods show an
 * ImageJ message and return a fallback value (0, or one of the inputs) instead of throwing. The
 * PlugIn entry point does nothing.
 */
import ij.IJ;
import ij.plugin.PlugIn;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class ZMatrixUtilities implements PlugIn{
  
  /**
   * Works in place, row by row: row 0 is normalized, then each later row i has its projection onto
   * every earlier row removed before it is normalized itself, so all earlier rows must already be
   * finished when row i is processed. Because normalizeVector also subtracts the mean, each row
   * ends with zero mean as well as unit length.
   */
  public  void GrammSchmidtOrthogonalize( double[][] A){

    
    // orthnormalize the rows of matrix A
    // final first row normalized, subsequent  rows orthogonal and normalized
    
    
    
    normalizeVector(A[0]);
    
    
    for (int j, i=1; i<A.length; i++){
      for (j= 0; j<i; j++){
        // U is taken after the previous subtractions, so each projection uses the partly reduced
        // row i.
        double U = innerProduct(A[i], A[j]);
        
        for (int k=0; k<A[0].length; k++){
          A[i][k] -=U*A[j][k];
          
        }
      }//j
      normalizeVector(A[i]);
      
    }
    
  }//end Gramm Schmidt
  //........................................................
  
  double  getL2Dist(double[] a, double[] b){
    // Returns the Euclidean distance, the square root of the summed squared differences; for
    // example {0,0} and {3,4} give 5. A length mismatch also gives 0, the same value identical
    // vectors give.
    if(a.length != b.length) {
      IJ.showMessage("unmatched vector lengths in getL2Dist");
      return 0;
    }
    double sumsq = 0;
    for (int i=a.length-1; i>=0; i--){
      double t = a[i]-b[i];
      sumsq += t*t;
    }
    return Math.sqrt(sumsq);
  }
  //..................................
  double  getL2Dist(float[] a, float[] b){
    // Each float difference is widened to double before it is squared and summed.
    if(a.length != b.length) {
      IJ.showMessage("unmatched vector lengths in getL2Dist");
      return 0;
    }
    double sumsq = 0;
    for (int i=a.length-1; i>=0; i--){
      double t = a[i]-b[i];
      sumsq += t*t;
    }
    return Math.sqrt(sumsq);
  }
  //  *****************************  
  double getNormSquare(double[] a){
    // Sum of squares, the squared Euclidean length; an empty array gives 0.
    double normsq = 0;
    for (int i=0; i<a.length; i++) normsq +=a[i]*a[i];
    return normsq;
  }
  double getNormSquare(float[] a){
    double normsq = 0;
    for (int i=0; i<a.length; i++) normsq +=a[i]*a[i];
    return normsq;
  }
  //..................................
  double getR2(double[] a, double[] b){
    // Returns the squared Pearson correlation of a and b from running sums: C is the centred cross
    // sum and L2x, L2y the centred sums of squares. Example: a={1,2,3}, b={2,4,6} give C=28-24=4,
    // L2x=14-12=2 and L2y=56-48=8, so R2=16/16=1.
    if(a.length != b.length) {
      IJ.showMessage("unmatched vector lengths in getL2Dist");
      return 0;
    }
    
    double N = 0;
    double Sx = 0;
    double Sxx = 0;
    double Sy = 0;
    double Syy = 0;
    double Sxy = 0;
    
    for (int i=a.length-1; i>=0; i--){
      N +=1;
      Sx += a[i];
      Sxx +=a[i]*a[i];
      Sy += b[i];
      Syy += b[i]*b[i];
      Sxy += a[i]*b[i];
      
      
    }
    double  C =Sxy-Sx*Sy/N;
    double L2x = Sxx-Sx*Sx/N;
    double L2y = Syy-Sy*Sy/N;
    // A near-constant vector has no spread, so 0 is returned rather than dividing by a value close
    // to zero.
    if((L2x < 0.0000000001)||(L2y < 0.0000000001)) return 0;
    
    double R2 = C*C/(L2x*L2y);
    
    return R2;
   }
  /**
   * Same computation, with each product formed in double so the sums do not lose float precision.
   */
  double getR2(float[] a, float[] b){
    if(a.length != b.length) {
      IJ.showMessage("unmatched vector lengths in getL2Dist");
      return 0;
    }
    
    double N = 0;
    double Sx = 0;
    double Sxx = 0;
    double Sy = 0;
    double Syy = 0;
    double Sxy = 0;
    
    for (int i=a.length-1; i>=0; i--){
      N +=1;
      Sx += a[i];
      Sxx +=(double) a[i]*a[i];
      Sy += b[i];
      Syy += (double) b[i]*b[i];
      Sxy += (double) a[i]*b[i];
      
      
    }
    double  C =Sxy-Sx*Sy/N;
    double L2x = Sxx-Sx*Sx/N;
    double L2y = Syy-Sy*Sy/N;
    if((L2x < 0.0000000001)||(L2y < 0.0000000001)) return 0;
    
    double R2 = C*C/(L2x*L2y);
    // Rounding in the sums can push R2 slightly above 1; such a result is still returned, after
    // the sums and the raw pairs are written out for inspection.
    if( R2<=1) return R2;
    IJ.showMessage("oy vaavoy in getR2");
    
    // dump the sums and the data of the out-of-range case
    PrintWriter out=null;
    try {
      out = new PrintWriter( new FileWriter( "./data/tmptestOrg.csv" ));
      out.println("R2,C,L,L2, S,Sx,Sxx, Sy,Syy,Sxy");
      out.println(""+R2+","+C+","+L2x+","+L2y+","+N+","+Sx+","+Sxx+","+Sy+","+ Syy+","+Sxy);
      
    
      for (int i=0; i<a.length; ++i)    out.println(""+a[i]+","+b[i]);
      
    } catch(  IOException e) {IJ.showMessage( "Can't write file ./data/tmptest.csv ");}
    finally{if( out != null )out.close();}
    
    return R2;
  }
  //.................................
  
  public double[][]  getSubMatrix( double[][] A, int a, int b){
    // Copies the top-left a-by-b block into a new array; a or b at or below 0 means the full row
    // or column count. For a 4x5 A, a=0 and b=2 give a 4x2 copy.
    int nx=A.length;
    int ny=A[0].length;
    if(a<=0) a=nx;
    if(b<=0) b=ny;
    double[][] Sub =new double[a][b];
    for( int i=0; i<a; ++i)  for ( int j=0; j<b; ++j)     Sub[i][j] = A[i][j];
    
    return Sub;
  }
  /**
   * Copies the half-open block of rows a to b-1 and columns c to d-1; a=1, b=3, c=0, d=2 yield a
   * 2x2 array from rows 1-2 and columns 0-1.
   */
  public double[][]  getSubMatrix( double[][] A, int a, int b, int c, int d){
    int nx=A.length;
    int ny=A[0].length;
    
    double[][]  Sub =new   double[b-a][d-c];
       
    for( int i=a; i<b; ++i){
      for ( int j=c; j<d; ++j){
        Sub[i-a][j-c] = A[i][j];
      }
    }
    return Sub;
  }
  public float[][]  getSubMatrix( float[][] A, int a, int b){
    int nx=A.length;
    int ny=A[0].length;
    if(a<=0) a=nx;
    if(b<=0) b=ny;
    float[][] Sub =new float[a][b];
    for( int i=0; i<a; ++i)  for ( int j=0; j<b; ++j)     Sub[i][j] = A[i][j];
    
    return Sub;
  }
  public float[][]  getSubMatrix( float[][] A, int a, int b, int c, int d){
    int nx=A.length;
    int ny=A[0].length;
    
    float[][]  Sub =new   float[b-a][d-c];
       
    for( int i=a; i<b; ++i){
      for ( int j=c; j<d; ++j){
        Sub[i-a][j-c] = A[i][j];
      }
    }
    return Sub;
  }
  //  ********************************************
  public double innerProduct(double[] V1, double[] V2){ 

    // should have the same length

    if( V1.length != V2.length){
      // On mismatch the result is 0, the same value orthogonal vectors give.
      IJ.showMessage( "bad vector length in innerProduct");
      return 0;
    }

    double U=0;
    for ( int i=V2.length-1; i>=0; i--)U+=V1[i]*V2[i];
    return U;
  }//end inner product
  //......................................
  public double[][] multMatrixByMatrix(double[][] A, double[][] B){
    
    // Needs A's column count to equal B's row count; otherwise A itself is returned after the
    // message.
    if(A[0].length != B.length){
      IJ.showMessage("incompatible matrices");
      return A;
    }

    int  M=A.length;
    int  N=B[0].length;

    double[][] C = new double[M][N];
    // Transposing B turns each of its columns into a row, so C[i][j] is the inner product of row i
    // of A with row j of BT.
    double[][] BT =transposeMatrix( B);
    
    for( int i=0; i< M; ++i)  for( int j=0; j<N; ++j){   C[i][j] = innerProduct(A[i], BT[j])  ;} 

    return C;
 
  }

  
  /**
   * Returns a new scaled matrix; A is left unmodified.
   */
  public double[][]  multMatrixByScalar(double[][] A, double b){
    int M=A.length;
    int N=A[0].length;
    
    double[][]B = new double[M][N];
    for( int i=0; i<M;++i) for( int j=0; j<N; ++j)   B[i][j] = A[i][j]*b;
    return B;
  }
  
  public double[] multMatrixByVector(double A[][], double [] v){
  //  multiplies a NxM matrix by  the M-dim column  vector v and returns a N-dim vector
   int N = A.length;
   // On a length mismatch the input v itself is returned, not a new N-dimensional result.
   if( A[0].length  != v.length){
     IJ.showMessage( "bad vector length in innerProduct");
     return v;
    }

    double[] u = new double[N];
    for ( int i= 0; i<N; ++i ) u[i]= innerProduct( A[i], v);
 
    return u;
  }
  //...........
  public void  normalizeVector( double[] V){
    // shifts vector to zero mean, rescales to unit length
    double sum=0;
    // sum and sum2 give both the mean and the centred sum of squares in a single pass.
    double sum2=0;
    int l= V.length;
    for ( int i=0; i<l; ++i){
      sum += V[i];
      sum2 += V[i]*V[i];
    }

    // the inverse of the non-unit SD of V is:

    float Vmean=(float) (sum/l);
    // sum2 - sum*sum/l is the sum of squared deviations, so after centring the vector has unit
    // Euclidean length, not unit standard deviation. Both the mean and the scale are held as
    // float. For a constant vector the root can be zero, giving an infinite scale factor.
    float S = 1.0F / (float) Math.sqrt(  sum2 - sum*sum/l);

    for ( int i=0; i<l; ++i) V[i] = (V[i]- Vmean)  *S;

  }//end normalize Vector

  //..........................................................................................
  
  public void run( String arg ){}
  
  

  
  
  /**
   * Writes one line per row, each value followed by a comma, so lines end in a trailing comma; the
   * column count comes from row 0.
   */
  public  void printMatrix( double[][]  A, PrintWriter out ){

    for (int j, i=0; i<A.length; i++){
      for ( j=0; j<A[0].length; j++){
        out.print ( A[i][j] +  "," );
      }//j
      
      out.println();
    }
  }
  
  //.............................................................................................
  public  void printMatrix( double[][]  A, String fname){
    
    // Writes to fname exactly as given; the writer is closed in finally whether or not printing
    // succeeds, and an open failure only shows a message.
    PrintWriter out=null;
    try {
      out = new PrintWriter( new FileWriter( fname  ));
      printMatrix(A, out);
    } catch(  IOException e) {IJ.showMessage( "Can't write file "+fname);}
    finally{if( out != null )out.close();}
  }

//=================================================================================
//float versions


public   void printMatrix( float[][]  A, PrintWriter out ){

    for (int j, i=0; i<A.length; i++){
      for ( j=0; j<A[0].length; j++){
        out.print ( A[i][j] +  "," );
      }//j
      
      out.println();
    }
  }

  //.............................................................................................
  public  void printMatrix( float[][]  A, String fname){
    
    // Unlike the double version, the name is placed under ./data/ with a .csv suffix.
    PrintWriter out=null;
    try {
      out = new PrintWriter( new FileWriter( "./data/"+fname +".csv"));
      printMatrix(A, out);
    } catch(  IOException e) {IJ.showMessage( "Can't write file "+fname);}
    finally{if( out != null )out.close();}
  }

  
//========================================================================
//vector versions
  public  void printVector(double[]V,PrintWriter out){ for (int  i=0; i<V.length; i++) out.print ( V[i] +","  );  out.println();}

  public  void printVector(float[]V,PrintWriter out){
    for ( int i=0; i<V.length; i++) out.print ( V[i] +","  );
    out.println();
  }
  public  void printVector(int[]V,PrintWriter out) {
    for ( int i=0; i<V.length; i++) out.print ( V[i] +","  );
    out.println();
  }

  //.................................................................
  public double[][]  transposeMatrix( double[][]  A){
    
    // Builds a new ncol-by-nrow array with B[j][i]=A[i][j]; the column count is read from row 0.
    int nrow=A.length;
    int ncol =A[0].length;
    
    double[][]B = new double[ncol][nrow];
    for( int i=0; i<nrow;++i)    for( int j=0; j<ncol; ++j)        B[j][i]= A[i][j] ;
    
    return B;
  }

  
}
