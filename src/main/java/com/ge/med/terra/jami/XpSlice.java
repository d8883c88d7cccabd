package com.ge.med.terra.jami;

import com.ge.med.idc.XjDicomObject;
import com.ge.med.idc.XjSlice;
import com.ge.med.idc.XjTagValue;

import java.awt.geom.Point2D;
import java.awt.image.RenderedImage;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * The XjSlice interface methods near the end expose the same geometry as arrays. Those arrays are
 * filled in place when the caller supplies one.
 */
public class XpSlice implements XjSlice {

    /**
     * Each corner is a CPoint tagged with coordinate-system code 2. setCorners copies into these
     * objects rather than replacing them, so any reference a getter handed out keeps tracking
     * later changes.
     */
    public CPoint ul = new CPoint((byte) 2);
    public CPoint ur = new CPoint((byte) 2);
    public CPoint br = new CPoint((byte) 2);
    public CPoint bl = new CPoint((byte) 2);
    
    public CPoint I = new CPoint((byte) 2);
    public CPoint J = new CPoint((byte) 2);
    public CPoint N = new CPoint((byte) 2);

    public CTransform imageToRas = new CTransform();
    public CTransform rasToImage = new CTransform();

    public double pixelSizeX = 0;
    public double pixelSizeY = 0;
    
    public int width = 0;
    public int height = 0;
    
    /**
     * Indexes into dcm. The constructors fill each slot with its DICOM tag: image position, image
     * orientation, rows, columns and pixel spacing.
     */
    static final private int ULHC = 0; 
    static final private int URBRHC = 1; 
    static final private int ROWS = 2;
    static final private int COLUMNS = 3;
    static final private int PIXELSPACING = 4;
    private XpDicomElement[] dcm=null;
    
    /**
     * Every public constructor except the XjDicomObject one chains here, so dcm is built before
     * loadMedicalImage reads it.
     */
    private XpSlice() {
	// Init dcm tags
	dcm = new XpDicomElement[5];
	dcm[ULHC] = new XpDicomElement( 0x0020, 0x0032 );
	dcm[URBRHC] = new XpDicomElement( 0x0020, 0x0037 );
	dcm[ROWS] = new XpDicomElement( 0x0028, 0x0010 );
	dcm[COLUMNS] = new XpDicomElement( 0x0028, 0x0011 );
	dcm[PIXELSPACING] = new XpDicomElement( 0x0028, 0x0030 );

	pixelSizeY = 1;
	pixelSizeX = 1;
    }
    
    /**
     * Uses a default size of 2 x 2. The pixel size then equals the full edge length, because the
     * divisor is size minus one.
     */
    public XpSlice( CPoint ul, CPoint ur, CPoint br ) {
	this( ul, ur, br, 2, 2 );
    }

    public XpSlice( CPoint ul, CPoint ur, CPoint br, int width, int height ) {
	this();
	// This early bl and the pixel sizes computed below are all overwritten by setCorners at the
	// end. The corners are copied first, so the slice never shares the caller's CPoint objects.
	bl = new CPoint(ur, br);
	bl.add(ul);
	this.width = width;
	this.height = height;
	double vx = ul.x-bl.x;
	double vy = ul.y-bl.y;
	double vz = ul.z-bl.z;
	double lv = Math.sqrt( vx*vx + vy*vy + vz*vz );
	pixelSizeY = lv/(height-1);
	double hx = ul.x-ur.x;
	double hy = ul.y-ur.y;
	double hz = ul.z-ur.z;
	double lh = Math.sqrt( hx*hx + hy*hy + hz*hz );
	pixelSizeX = lh/(width-1);
	setCorners(new CPoint(ul), new CPoint(ur), new CPoint(br));
    } 

    public XpSlice( XpDicomObject image ) {
	this();
	loadMedicalImage( image );
    }

    public XpSlice( int w, int h ) {
	this();
	makeDefaultSlice( w, h, 0.0 );
    }

    /**
     * Skips the private constructor and leaves dcm null. loadXjImage works only with its own local
     * tag array.
     */
    public XpSlice( XjDicomObject image ) {
	loadXjImage( image );
    }

	
    /**
     * Make default slice of size (w,h) lying at z position zval.
     **/
    private void makeDefaultSlice( int w, int h, double zval ) {
	// setCorners reads width and height, so they are set first.
	width = w;
	height = h;
        // The corners are fixed at 0 and 511 whatever w and h are. After setCorners runs, both
        // pixel sizes are forced back to 1.
        setCorners(
		new CPoint( 0.0, 0.0, zval, (byte) 2 ), 
		new CPoint( 511.0, 0, zval, (byte) 2 ), 
		new CPoint( 511.0, 511.0, zval, (byte) 2 ) 
		);
	pixelSizeX = pixelSizeY = 1;
    }

    public void loadMedicalImage(XpDicomObject image) {

	double ulhc[] = null;
        double urbrhc[] = null;
	double spacing[] = null;

	// When getValues returns nonzero, only the size is taken from the tags, and the geometry falls
	// back to an axis-aligned slice at the origin with unit spacing. When it returns zero, the tag
	// values are used directly.
	if ( 0 != image.getValues(dcm) ) {

	    int w = 0;
	    int h = 0;

	    try {
		// Concatenating with an empty string turns a null value into the text null. Integer then
		// rejects it, so w and h stay 0 and the log line is written.
		Integer iW = new Integer( "" + dcm[COLUMNS].value );
		Integer iH = new Integer( "" + dcm[ROWS].value );
		w = iW.intValue();
		h = iH.intValue();
	    } catch (NumberFormatException nfe) {
		XpLog.logger().fine( 
			    "Row/Column Info broken: cols="+dcm[COLUMNS].value+
			    " rows="+dcm[ROWS].value);
	    }
	    
            // A missing or zero size is taken from the rendered pixel data, but only when the
            // object is an XpImage.
            if ((w == 0 || h == 0) && image instanceof XpImage) {
                RenderedImage ri = ((XpImage)image).getPixelData();
                w = ri.getWidth();
                h = ri.getHeight();
            }

	    width = w;
	    height = h;
	    spacing = new double[]{1.0, 1.0};
	    ulhc =  new double[]{0.0, 0.0, 0.0};
	    urbrhc = new double[]{1.0, 0.0, 0.0, 0.0, 1.0, 0.0};

	} else {
	    ulhc = dcm[ULHC].getDoubleArrayValue();
	    urbrhc = dcm[URBRHC].getDoubleArrayValue();
	    width = dcm[COLUMNS].getIntValue();
	    height = dcm[ROWS].getIntValue();
	    spacing = dcm[PIXELSPACING].getDoubleArrayValue();
	}
        initSlice(ulhc, urbrhc, spacing);
    }
    
    /**
     * Turns the raw tag arrays into corners. If the position or orientation arrays are missing or
     * too short, the slice falls back to ul at the origin with row and column directions along x
     * and y. Missing spacing becomes 1 x 1.
     */
    private void initSlice(double  ulhc[], double urbrhc[], double[] spacing) {
	CPoint ul,dur,dbr;
	if ( ulhc==null || ulhc.length < 3  || 
	     urbrhc==null || urbrhc.length < 6 ) {
            ul = new CPoint();
	    dur = new CPoint( 1.0, 0.0, 0.0, (byte) 2 );
	    dbr = new CPoint( 0.0, 1.0, 0.0, (byte) 2 );
	} else {	
	    ul = new CPoint( ulhc, (byte) 2);
	    // RAS->LPS conversion
	    ul.x *= -1.0;
	    ul.y *= -1.0;
	    
	    dur = new CPoint( urbrhc, (byte) 2 );
	    // RAS->LPS conversion
	    dur.x *= -1.0;
	    dur.y *= -1.0;
	    double[] brhc = new double[3];
	    // The orientation tag holds the row direction in its first three values and the column
	    // direction in the last three. The column direction is copied out so it can become its own
	    // CPoint.
	    System.arraycopy(urbrhc, 3, brhc, 0, 3);
	    dbr = new CPoint( brhc, (byte) 2 );
	    // RAS->LPS conversion
	    dbr.x *= -1.0;
	    dbr.y *= -1.0;
	}
	if ( spacing == null || spacing.length < 2 ) {
	    spacing = new double[2];
	    spacing[1]=1.0;
	    spacing[0]=1.0;
	}
	// ur lies W column steps from ul, and br lies H row steps from ur. For example, width 512 with
	// spacing[1] = 0.5 puts ur 255.5 units from ul along dur. spacing[1] is the column spacing and
	// spacing[0] the row spacing, in DICOM order.
	int W = width-1;
	int H = height-1;
	CPoint ur = new CPoint( dur );
	ur.multiplyBy( spacing[1]*W );
	ur.add(ul);
	CPoint br = new CPoint( dbr );
	br.multiplyBy( spacing[0]*H );
	br.add(ur);

	pixelSizeX = spacing[1];
	pixelSizeY = spacing[0];
	setCorners( ul, ur, br );
        // setCorners recomputes the pixel sizes from corner distances divided by size minus one.
        // This step restores the tag spacing whenever both values are positive.
        if ( spacing[0]>0 && spacing[1]>0 ) {
            pixelSizeX=spacing[1];
            pixelSizeY=spacing[0];
        }
    }

    private void setXjTag(XjTagValue value, int group, int element) {
        value.group = group;
        value.element = element;
    }

    /**
     * Splits on space, comma, backslash, tab and newline, so a backslash-separated DICOM
     * multi-value such as 0.5\0.5 gives {0.5, 0.5}. One token that is not a number makes the whole
     * result null, as does a null value.
     */
    private double[] getDoubleArrayValue(XjTagValue tag) {
        String s = (String) tag.value;
        if (s != null) {
            ArrayList l = new ArrayList();

            for (StringTokenizer st =
                         new StringTokenizer(s, " ,\\\t\n"); st.hasMoreTokens();) {
                l.add(st.nextToken());
            }

            double[] result = new double[l.size()];
            try {

                for (int i = 0; i < l.size(); i++) {
                    result[i] = Double.parseDouble((String)l.get(i));
                }
            } catch (NumberFormatException nfe) {
                return null;
            }
            return result;
        }
        return null;
    }

    /**
     * Accepts either an Integer or a numeric String. Anything else, including null or unparseable
     * text, yields 0.
     */
    private int getIntValue(XjTagValue tag) {
        Object value = tag.value;
        if (value instanceof Integer) {
            return ((Integer)value).intValue();
        } else if (value instanceof String) {
            try {
                return Integer.parseInt((String)value);
            } catch (NumberFormatException nfe) {
                return 0;
            }
        } else
            return 0;
    }

    /**
     * Mirrors loadMedicalImage for the XjDicomObject interface, using freshly built tag holders
     * and this class's own parsers. It resets the pixel size to 1 before loading, because this
     * path can run without the private constructor.
     */
    public void loadXjImage(XjDicomObject image) {
        final int ULHC = 0;
        final int URBRHC = 1;
        final int ROWS = 2;
        final int COLUMNS = 3;
        final int PIXELSPACING = 4;
        XjTagValue[] dcm = new XjTagValue[5];
        for (int i = 0; i < dcm.length; i++)
            dcm[i] = new XjTagValue();
        setXjTag(dcm[ULHC], 0x0020, 0x0032);
        setXjTag(dcm[URBRHC], 0x0020, 0x0037);
        setXjTag(dcm[ROWS], 0x0028, 0x0010);
        setXjTag(dcm[COLUMNS], 0x0028, 0x0011);
        setXjTag(dcm[PIXELSPACING], 0x0028, 0x0030);

        pixelSizeY = 1;
        pixelSizeX = 1;

        double[] ulhc = null;
        double[] urbrhc = null;
        double[] spacing = null;

        // Here a positive result from getValues is what selects the parsed tag values. Zero or
        // less takes the size-only fallback.
        if (0 < image.getValues(dcm)) {
            ulhc = getDoubleArrayValue(dcm[ULHC]);
            urbrhc = getDoubleArrayValue(dcm[URBRHC]);
            width = getIntValue(dcm[COLUMNS]);
            height = getIntValue(dcm[ROWS]);
            spacing = getDoubleArrayValue(dcm[PIXELSPACING]);

        } else {
            int w = 0;
            int h = 0;

            try {
                Integer iW = new Integer("" + dcm[COLUMNS].value);
                Integer iH = new Integer("" + dcm[ROWS].value);
                w = iW.intValue();
                h = iH.intValue();
            } catch (NumberFormatException nfe) {
                XpLog.logger().fine("Row/Column Info broken: cols=" +
                                    dcm[COLUMNS].value + " rows=" +
                                    dcm[ROWS].value);
            }

            if ((w == 0 || h == 0) && image instanceof XpImage) {
                RenderedImage ri = ((XpImage)image).getPixelData();
                w = ri.getWidth();
                h = ri.getHeight();
            }

            width = w;
            height = h;
            spacing = new double[] { 1.0, 1.0 };
            ulhc = new double[] { 0.0, 0.0, 0.0 };
            urbrhc = new double[] { 1.0, 0.0, 0.0, 0.0, 1.0, 0.0 };
        }

        initSlice(ulhc, urbrhc, spacing);

    }

   
    /**
     * Goes through the corner constructor, which recomputes the pixel sizes from the corners. The
     * originals are then copied over so the clone keeps any tag-derived spacing.
     */
    public Object clone() {
	XpSlice newSlice = new XpSlice( ul, ur, br, width, height);
	newSlice.pixelSizeX = pixelSizeX;
	newSlice.pixelSizeY = pixelSizeY;
	return(newSlice); 
    }

    public final CTransform getImageToRasTransform() {
	return imageToRas;
    }
    
    public final CTransform getRasToImageTransform() {
	return rasToImage;
    }

    /**
     * Corners tagged with system code 4 have x and y negated before storing. Any other code is
     * copied as is.
     */
    public final void setCorners(CPoint ul, CPoint ur, CPoint br) {
	if ( ul.csystem == 4 )
	    this.ul.set(-ul.x, -ul.y, ul.z);
	else 
	    this.ul.set( ul );
	
	if ( ur.csystem == 4 )
	    this.ur.set(-ur.x, -ur.y, ur.z);
	else
	    this.ur.set( ur );
	
	if ( br.csystem == 4 )
	    this.br.set(-br.x, -br.y, br.z);
	else 
	    this.br.set( br );
	
	// bl is built from br, ur and ul so the four corners form a parallelogram. Nothing is passed
	// in for it.
	bl.sub(br, ur);
	bl.add(ul);
	
	I.sub(ur, ul);
	J.sub(br, ur);
	double iLength = I.magnitude();
	I.multiplyBy(1.0 / iLength);
	double jLength = J.magnitude();
	J.multiplyBy(1.0 / jLength);
	I.cross(J, N);
	
	double vx = ul.x - bl.x;
	double vy = ul.y - bl.y;
	double vz = ul.z - bl.z;
	double lv = Math.sqrt(vx * vx + vy * vy + vz * vz);
	// The spacing is the edge length over the gaps between pixel centres. For example, ul (0,0,0)
	// and ur (511,0,0) with width 512 give pixelSizeX = 511 / 511 = 1.
	pixelSizeY = lv / (height - 1);
	double hx = ul.x - ur.x;
	double hy = ul.y - ur.y;
	double hz = ul.z - ur.z;
	double lh = Math.sqrt(hx * hx + hy * hy + hz * hz);
	pixelSizeX = lh / (width - 1);
	
	imageToRas.loadIdentity();
	// The array is filled so that the first three columns are I*pixelSizeX, J*pixelSizeY and N,
	// and m[3], m[7] and m[11] hold the translation.
	double[] m = imageToRas.getElements();
	
	m[0] = I.x * pixelSizeX;
	m[4] = I.y * pixelSizeX;
	m[8] = I.z * pixelSizeX;
	
	m[1] = J.x * pixelSizeY;
	m[5] = J.y * pixelSizeY;
	m[9] = J.z * pixelSizeY;
	
	m[2] = N.x;
	m[6] = N.y;
	m[10] = N.z;
	
	double hpx = pixelSizeX * 0.5;
	double hpy = pixelSizeY * 0.5;
	
	m[3] = ul.x - I.x * hpx - J.x * hpy;
	m[7] = ul.y - I.y * hpx - J.y * hpy;
	m[11] = ul.z - I.z * hpx - J.z * hpy;
	
	// rasToImage is kept as the inverse of imageToRas, so the two transforms always change
	// together.
	imageToRas.inverse(rasToImage);
    }
    
    public final CPoint getUpperLeft() {
	return ul;
    }
    
    public final CPoint getUpperRight() {
	return ur;
    }
    
    public final CPoint getBottomRight() {
	return br;
    }
    
    public final CPoint getBottomLeft() {
	return bl;
    }
    
    public final void getSliceCenter(CPoint center) {
	center.csystem = 2;
	center.x = (ul.x+ur.x+br.x+bl.x)/4.0;
	center.y = (ul.y+ur.y+br.y+bl.y)/4.0;
    	center.z = (ul.z+ur.z+br.z+bl.z)/4.0;
    }
    
    /**
     * Uses the full pixel count, so the result is one pixel longer than the ul-to-ur edge.
     */
    public final double getSliceDimensionX() {
	return pixelSizeX * width;
    }
    
    public final double getSliceDimensionY() {
	return pixelSizeY * height;
    }
    
    public final boolean isInsideSlice(CPoint p) {
	CPoint AP = new CPoint( ul, p);
	double dist = N.dot(AP);
	if (dist < -0.01 || dist > 0.01)
	    return false;
	double Xp = I.dot(AP);
	double Yp = J.dot(AP);
	
	if ( Xp > getSliceDimensionX() || Xp < 0 || Yp > getSliceDimensionY() || Yp < 0 )
	    return false;
	
	return true;
    }
    
    /**
     * The point is mapped through rasToImage and the out-of-plane coordinate is discarded.
     */
    public final Point2D transformToSlice(CPoint P) {
	CPoint imgPt = new CPoint((byte) 0);
	rasToImage.transform(P, imgPt);
	return new Point2D.Double(imgPt.x, imgPt.y);
    }
    
    private final void segment( CPoint start, CPoint end, Point2D[] result) {
	result[0] = transformToSlice(start);
	result[1] = transformToSlice(end);
    }
    
    private final Point2D[] segment( CPoint start, CPoint end ) {
	Point2D[] result = new Point2D.Double[2];
	segment(start, end, result);
	return result;
    }
    
    private final Point2D[] solve2InsideConfiguration( XpSlice s, double nA, double nB, double nC, double nD) {
	Point2D[] result = new Point2D.Double[2];
	solve2InsideConfiguration( s, nA, nB, nC, nD, result);
	return result;
    }
    
    /**
     * Used when exactly two corners of s lie on this plane. The checks pick the first on-plane
     * corner in the order ul, ur, bl, then the second, and return the edge or diagonal between
     * them.
     */
    private final void solve2InsideConfiguration( XpSlice s, double nA, double nB, double nC, double nD, Point2D result[]) {
	CPoint X, Y;
	if ( nA == 0 ) {
	    X = s.getUpperLeft();
	    if ( nB == 0 ) Y = s.getUpperRight();
	    else if ( nC == 0 ) Y = s.getBottomLeft();
	    else Y = s.getBottomRight();
	}
	else if ( nB == 0 ) {
	    X = s.getUpperRight();
	    if ( nC == 0 ) Y = s.getBottomLeft();
	    else Y = s.getBottomRight();
	} else {
	    X = s.getBottomLeft();
	    Y = s.getBottomRight();
	}
	
	segment( X, Y, result);
	
    }
    
    private Point2D[] solve2x2Configuration( XpSlice s, double nA, double nB, double nC, double nD) {
	Point2D[] result = new Point2D.Double[2];
	solve2x2Configuration( s, nA , nB, nC, nD, result);
	return result;
    }
    
    /**
     * Used when exactly two corners of s are on the positive side. If ul and ur share a side, the
     * plane cuts the left and right edges. If ul and bl share a side, it cuts the top and bottom
     * edges. Otherwise a degenerate segment at the origin is returned.
     */
    private void solve2x2Configuration( XpSlice s, double nA, double nB, double nC, double nD, Point2D result[] ) {
	CPoint X,Y;
	
	if ( nA>= 0.0 && nB >=0 || 
	     nA < 0.0 && nB <=0 ) { 
	    X = pointIntersection( s.getUpperLeft(), s.getBottomLeft() );
	    Y = pointIntersection( s.getUpperRight(), s.getBottomRight() );
	    segment(X, Y, result);
	    return;
	}
	
	if ( nA >= 0.0 && nC >= 0.0 ||
	     nA < 0.0 && nC <= 0 ) {
	    X = pointIntersection( s.getUpperLeft(), s.getUpperRight() );
	    Y = pointIntersection( s.getBottomLeft(), s.getBottomRight() );
	    segment(X, Y, result);
	    return;
	}
	X = Y = new CPoint();
	segment(X, Y, result);
    }
    
    private Point2D[] solve3x1Configuration( XpSlice s, double nA, double nB, double nC, double nD) {
	Point2D[] result = new Point2D.Double[2];
	solve3x1Configuration( s, nA , nB, nC, nD, result);
	return result;
    }
    
    /**
     * Used when one corner sits alone on its side. The intersection runs between the two edges
     * that meet at that corner. For example, only nB > 0 gives the points on ur-br and ur-ul.
     */
    private void solve3x1Configuration( XpSlice s, double nA, double nB, double nC, double nD, Point2D result[] ) {
	CPoint X,Y;
	int pointsAbove=0;
	if ( nA > 0 ) pointsAbove++;
	if ( nB > 0 ) pointsAbove++;
	if ( nC > 0 ) pointsAbove++;
	if ( nD > 0 ) pointsAbove++;
	
	if ( ( pointsAbove == 1 && nA > 0 ) || 
	     ( pointsAbove == 3 && nA < 0 ) ) {
	    X = pointIntersection( s.getUpperLeft() , s.getUpperRight() );
	    Y = pointIntersection( s.getUpperLeft() , s.getBottomLeft() );
	} else if ( ( pointsAbove == 1 && nB > 0 ) || 
		    ( pointsAbove == 3 && nB < 0 ) ) {
	    X = pointIntersection( s.getUpperRight(), s.getBottomRight() );
	    Y = pointIntersection( s.getUpperRight(), s.getUpperLeft() );  
	} else if ( ( pointsAbove == 1 && nC > 0 ) || 
		    ( pointsAbove == 3 && nC < 0 ) ) {
	    X = pointIntersection( s.getBottomLeft(), s.getUpperLeft() );
	    Y = pointIntersection(s.getBottomLeft(), s.getBottomRight() );
	} else {
	    X = pointIntersection( s.getBottomRight(), s.getUpperRight() );
	    Y = pointIntersection( s.getBottomRight() , s.getBottomLeft() );
        }
	segment( X, Y, result);
    }
    
    /**
     * nA to nD are the signed distances of the other slice's corners from this plane, measured
     * from ul along N. The counts of positive and zero distances choose the solver. Every corner
     * on one side gives a degenerate segment, from the origin to itself.
     */
    public final void getIntersection(XpSlice s, Point2D[] result){
	OA.setPoint( ul, s.getUpperLeft() );
	OB.setPoint( ul, s.getUpperRight() );
	OC.setPoint( ul, s.getBottomLeft() );
	OD.setPoint( ul, s.getBottomRight() );
	
	double nA = N.dot(OA);
	double nB = N.dot(OB);
	double nC = N.dot(OC);
	double nD = N.dot(OD);
	
	int pointsAbove = 0;
	int pointsInside = 0;
	
	if ( nA > 0 ) pointsAbove++;
	if ( nB > 0 ) pointsAbove++;
	if ( nC > 0 ) pointsAbove++;
	if ( nD > 0 ) pointsAbove++;
	
	if ( nA == 0 ) pointsInside++; 
	if ( nB == 0 ) pointsInside++; 
	if ( nC == 0 ) pointsInside++; 
	if ( nD == 0 ) pointsInside++; 
	
	if ( pointsInside == 2 ) {
	    solve2InsideConfiguration( s, nA, nB, nC, nD, result );
	    return;
	}
	
	if ( pointsAbove == 2 ){
	    solve2x2Configuration( s, nA, nB, nC, nD, result);
	    return;
	}
	if ( pointsAbove == 1 || pointsAbove == 3 ) {
	    solve3x1Configuration( s, nA, nB, nC, nD, result);
	    return;
	}
	
	CPoint zero = new CPoint((byte) 2);
	segment(zero, zero, result);
    }
    
    public final Point2D[] getIntersection(XpSlice s ) {
	Point2D[] result = new Point2D.Double[2];
	getIntersection(s, result);
	return result;
    }
    
    /**
     * dA is A's signed distance to the plane and dNJ is how fast that distance changes from A to
     * B. x = -dA / dNJ is therefore the fraction along AB where the distance reaches zero. For
     * example, dA = 2 and dNJ = -8 give x = 0.25.
     */
    private static void compute_crossing(final CPoint N, final double dA, final CPoint A, final CPoint B, final ArrayList crossing ) {
	CPoint J = new CPoint(A,B);
	double dNJ = N.dot(J);
	if ( dNJ != 0 ) {
	    double x = -dA / dNJ;
	    if ( x >= 0 && x < 1 ) {		
		CPoint p = new CPoint(J);
		p.multiplyBy(x);
		p.add(A);
		crossing.add(p);
	    }
	}
    }
    
    
    /**
     * Cuts this slice's own four edges, in ring order, with the other slice's unbounded plane.
     * Only edges whose end corners lie strictly on opposite sides are tested. The first two
     * crossings found form the segment.
     */
    public final Point2D[] getIntersectionWithInfinite( XpSlice other )
    {
	OA.setPoint( other.ul, ul );
	OB.setPoint( other.ul, ur );
	OC.setPoint( other.ul, bl );
	OD.setPoint( other.ul, br );
	
	double dA = other.N.dot(OA);
	double dB = other.N.dot(OB);
	double dC = other.N.dot(OC);
	double dD = other.N.dot(OD);
	
	ArrayList crossing = new ArrayList();
	if ( dA * dB < 0 ) compute_crossing(other.N, dA, ul, ur, crossing);
	if ( dB * dD < 0 ) compute_crossing(other.N, dB, ur, br, crossing);
	if ( dD * dC < 0 ) compute_crossing(other.N, dD, br, bl, crossing);
	if ( dC * dA < 0 ) compute_crossing(other.N, dC, bl, ul, crossing);
	
	// Fewer than two crossings means the plane misses this slice, or only touches a corner or an
	// edge. A zero-length segment from the origin is returned.
	if ( crossing.size()>1 )
	    return segment( (CPoint)crossing.get(0), (CPoint)crossing.get(1));
	else {
	    CPoint zero = new CPoint((byte) 2);
	    return segment(zero, zero);
	}	
    }
    
    /**
     * Finds where segment X to Y meets this plane by linear interpolation of the signed distances.
     * For example, nX = 2 and nY = -6 give nXY = -8 and lambda = 0.25. An endpoint already on the
     * plane is returned itself. A parallel segment, or one with both ends on the same side, yields
     * the origin.
     */
    CPoint pointIntersection( CPoint X, CPoint Y ) {
	CPoint OX = new CPoint(ul, X);
	CPoint OY = new CPoint(ul, Y);
	CPoint XY = new CPoint(X, Y);
	
	double nX = N.dot(OX);
	double nY = N.dot(OY);
	double nXY = N.dot(XY);
	
	boolean signX = nX>=0;
	boolean signY = nY>=0;
	
	if ( nXY == 0 ) {
	    if ( nX==0 ) return X;
	    return new CPoint(0.0, 0.0, 0.0, X.csystem);
	}

	if ( nX == 0 ) return X;
	if ( nY == 0 ) return Y;
	
	if ( signX  != signY ) {
	    double lambda = -1.0 *(nX/nXY);
	    CPoint a = new CPoint(XY);
	    a.multiplyBy(lambda);
	    a.add(X);
	    return a;
	}
	return new CPoint( 0.0, 0.0, 0.0, X.csystem );

    }
    
    /**
     * The signed offset of p from the plane through ul, measured along N. A positive result means
     * p is on the side N points to.
     */
    public final double getPointToSliceDistance(CPoint p) {
	return N.dot(p)-N.dot(ul);
    }
    
    public String toString() {
	return "Slice("+ul+","+ur+","+br+")"+width+"x"+height+" PixDim("+pixelSizeX+","+pixelSizeY+")";
    }
    

// Interface XjSlice
    public double[] getNormalRAS(double[] ras_normal) {
        double[] arr = ras_normal;
        if( arr == null ) {
            arr = new double[3];
        }
        arr[0] = N.x;
        arr[1] = N.y;
        arr[2] = N.z;
        return arr;
    }

    public double[] getRASOfOrigin(double[] ras_ulc) {
        double[] arr = ras_ulc;
        if( arr == null ) {
            arr = new double[3];
        }
        arr[0] = ul.x;
        arr[1] = ul.y;
        arr[2] = ul.z;
        return arr;
    }

    public int getSliceColumns() {
        return width;
    }

    public int getSliceRows() {
        return height;
    }

    public double[] getXDirectionRAS(double[] ras_dx) {
        double[] arr = ras_dx;
        if( arr == null ) {
            arr = new double[3];
        }
        // Returns one pixel's step along the rows, that is the unit row direction scaled by the
        // pixel size. A null argument gets a new array.
        arr[0] = I.x*pixelSizeX;
        arr[1] = I.y*pixelSizeX;
        arr[2] = I.z*pixelSizeX;
        return arr;
    }

    public double[] getYDirectionRAS(double[] ras_dy) {
        double[] arr = ras_dy;
        if( arr == null ) {
            arr = new double[3];
        }
        arr[0] = J.x*pixelSizeY;
        arr[1] = J.y*pixelSizeY;
        arr[2] = J.z*pixelSizeY;
        return arr;
    }

    
    
    /**
     * Scratch vectors reused by both intersection methods to avoid allocating on each call. Every
     * call overwrites them, so their values only mean something during that call.
     */
    private CPoint OA = new CPoint(), OB = new CPoint(), OC = new CPoint(), OD = new CPoint();
}
