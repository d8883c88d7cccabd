package com.ge.med.cse.cvf.roi;

import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DefaultHandleFactory;
import com.ge.med.cse.cvf.util.HandleFactory;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpAppContext;
import com.ge.med.terra.jami.XpHandle;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.roi.XpRoiHandleContainer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;

import javax.swing.SwingUtilities;

/**
 * ROI handle container that draws a millimetre grid, centre axes, tick marks and labels over an
 * image port. Its centre can be dragged by an optional handle.
 */
public class CvImageGrid extends XpRoiHandleContainer 
{	
	private static final String DOTTEDLINE = "DOTTED";
	/**
	 * These settings are static, so a setter changes every grid from its next paint.
	 */
	private static double    GRIDSPACING     = 30.0;
	private static double    TICKSPACING     = 10.0;
	private static double    TICKLENGTH      = 5.0;
	private static boolean   GRIDLINES_ON    = true;
	private static String 	 LINESTYLE 		 = DOTTEDLINE;
	private int      _numberOfTickLines  = 0, _numberOfPolyLines  = 0, _numberOfAxis = 0, _numberOfTexts = 0;
	private double      _centerX = 0, _centerY = 0;	
	private int 	    _rectWidth = 0, _rectHeight = 0;
	private double      _zoom = 0, _pixelSizeX = 0, _pixelSizeY = 0;
	private int			_xTextOffset = 0, _yTextOffset = 0;
	
	private XpSingularPort vp = null;
	private CPoint        _polyLine[]       = null;
	private CPoint        _axis[]           = null;
	private CPoint        _text[]           = null;	
    private CPoint        _tickLine[]       = null;
    private String        _textValue[]      = null;
   	

    
    private CPoint  centerImagePoint = new CPoint((byte)0);  
    private CPoint  imCenterPoint    = new CPoint((byte)0);    
    private CPoint  oneImageTick     = new CPoint((byte)0);     
    private CPoint  oneImageGrid     = new CPoint((byte)0);       
    private CPoint  imageTickDelta   = new CPoint((byte)0);  
    
    private CPoint  centerPoint = new CPoint((byte)1);  
    private CPoint  oneTick     = new CPoint((byte)1);     
    private CPoint  oneGrid     = new CPoint((byte)1);   
    private CPoint  tickDelta   = new CPoint((byte)1);     
    
    private CPoint p1 = new CPoint((byte)1), p2 = new CPoint((byte)1), p3 = new CPoint((byte)1), p4 = new CPoint((byte)1);
    private Color col = Color.WHITE;  
    /**
     * Grid axis labels are formatted using this format.
     */
    private static final DecimalFormat df = new DecimalFormat("0.0");
    
    
    private boolean initPaint = true ;
    private CPoint disp = new CPoint((byte)1);
    private CPoint imp  = new CPoint((byte)0);

    private XpHandle moveHandle = null;
    private static Shape MOVE_HANDLE_SHAPE    = null;
    private static Shape CONTAINMENT_SHAPE    = null;
    private boolean selected = true;
    private double cmWidth , cmHeight;
    private int nbOfCmW, nbOfCmH;
    private double zoom;
    private double cmWidth_o, cmHeight_o;
    private double cmTHeight, cmTWidth;
    private double tickDeltaX, tickDeltaY;
    private int nbOfCmTH, nbOfCmTW;
    private double height_2, width_2;
    private boolean showHandle = false;

    private float dashPattern[] = new float[4];
    private BasicStroke dottedStrk;
    private Rectangle viewport;

    /**
     * Constructor for this class.
     * 
     * @param port this is the XpSingularPort on which to draw the grid.
     */
    public CvImageGrid(XpSingularPort port)
    {
    	super();  
        //call the init method to determine model and viewport sizes    	
    	dashPattern[0] = 2;
    	dashPattern[1] = 1;
    	dashPattern[2] = 2;
    	dashPattern[3] = 1;
    	// Dash pattern is 2 pixels on, 1 off, starting at phase 0.
    	dottedStrk = new  BasicStroke(1,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,10,dashPattern,0  );
    	viewport = new java.awt.Rectangle();
        
        vp = port;
        
        init(); 
    }
    
    /**
     * Constructor for this class.
     * 
     * @param port this is the XpSingularPort on which to draw the grid.
     * @param show true to show the center move handle, false otherwise
     */
    public CvImageGrid(XpSingularPort port, boolean show)
    {
    	super();  
        //call the init method to determine model and viewport sizes    	
    	 showHandle = show;
        vp = port;
    	dashPattern[0] = 2;
    	dashPattern[1] = 1;
    	dashPattern[2] = 2;
    	dashPattern[3] = 1;
    	dottedStrk = new  BasicStroke(1,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,10,dashPattern,0  );
    	viewport = new java.awt.Rectangle();        
        
        init();
        if (showHandle)
        {
        	//create center handle
            moveHandle   = new XpHandle(this, 0, 16);
            moveHandle.setShape(MOVE_HANDLE_SHAPE, CONTAINMENT_SHAPE);
            moveHandle.setFilled(true);
            add(moveHandle);
        }
    }
    

    /**
     * Calculate parameters once at start.
     */
    private void init()
    { 
        //if the port is null the we cant determine image size, tick marks, grid spacing and lots more things, so don't continue.
        if(vp == null || vp.getMedicalImageVc().getImageVc().getImage() == null)
        {
        	System.err.println("Viewport is null.");
        	return;
        }
        
        //we got our port, and is has an image, so lets calculate the parameters needed for the grid sizing and positioning.
           
			vp_w       = vp.getMedicalImageVc().getWidth();
			vp_h        = vp.getMedicalImageVc().getHeight();
			
			_rectWidth = vp_w;
			_rectHeight = vp_h;
			// Integer division before widening: a width of 511 gives 255.0.
			_centerX = _rectWidth/2; 
			_centerY = _rectHeight/2;
			
                    
    }

    private static void createHandleShape()
    {
      //initialize the draw attributes based on factory
        final String val = CvPropertiesManager.getProperty("cvf.Handle.Factory");
        HandleFactory factory = null;
        
        // Falls back to DefaultHandleFactory when the property is missing or no factory can be
        // built from it.
        if(val != null)
        {
            factory = CvUtils.createHandleFactory(val);
            if(factory == null)
                factory = new DefaultHandleFactory();
        }
        else
            factory = new DefaultHandleFactory();
        
        XpHandle.setHandleColor(factory.getHandleColor());
        XpAppContext.setSelectedColor(factory.getHandleSelectedColor());
        XpAppContext.setUnSelectedColor(factory.getHandleUnSelectedColor());
        // These are global settings and affect every handle, not only this grid's.
        XpAppContext.setShadowed(true);
        //the shapes are created once and shared by all grids
        MOVE_HANDLE_SHAPE         = factory.getMoveHandleShape(HandleFactory.HandleStyle.CROSSHAIR);
        CONTAINMENT_SHAPE         = factory.getContainmentShape();
         
    }

    private XpSingularPort parentVp = null;
    private XpImageRenderAttributes orgattr = null;
    private int vp_w = 512;
    private int vp_h = 512;
    private int w = 256;
    private int h = 256;

    /**
     * Runs once at class load, so the shared handle shapes exist before any constructor uses them.
     */
    static
    {
        createHandleShape();
    }

    public void initPaint(XpVisualComponent vc)
    {
        //if the port is null for this object, or its is not null and the image is null, then use the viewport parent instead.
        if (vp != null && vp.getMedicalImageVc().getImageVc().getImage() != null )
        {
            //try to get viewport bounds
            orgattr = vp.getImageRenderAttributes();
            vp.getBounds(viewport);
            w = vp.getMedicalImageVc().getImageVc().getImage().getWidth();
            h = vp.getMedicalImageVc().getImageVc().getImage().getHeight();
            vp_w  = vp.getMedicalImageVc().getWidth();
    		vp_h  = vp.getMedicalImageVc().getHeight();
    		_pixelSizeX= vp.getMedicalImageVc().getImageVc().getFrame().getPixelDimensionX();
    		_pixelSizeY= vp.getMedicalImageVc().getImageVc().getFrame().getPixelDimensionY();
        }
        else if(SwingUtilities.getAncestorOfClass(XpSingularPort.class, vc) != null)
        {
        	parentVp  = (XpSingularPort) SwingUtilities.getAncestorOfClass(XpSingularPort.class, vc);
        	// a grid made without a port takes the port it is painted in, centres on it and
        	// transforms its points through it
        	if (vp == null)
        	{
        		vp = parentVp;
        		init();
        	}
            orgattr = parentVp.getImageRenderAttributes();
            parentVp.getBounds(viewport);
            w = parentVp.getMedicalImageVc().getImageVc().getImage().getWidth();
            h = parentVp.getMedicalImageVc().getImageVc().getImage().getHeight();
            vp_w  = parentVp.getMedicalImageVc().getWidth();
    		vp_h  = parentVp.getMedicalImageVc().getHeight();
    		_pixelSizeX= parentVp.getMedicalImageVc().getImageVc().getFrame().getPixelDimensionX();
    		_pixelSizeY= parentVp.getMedicalImageVc().getImageVc().getFrame().getPixelDimensionY();
        }
        
        _rectWidth = vp_w;
        _rectHeight = vp_h;
        
        _yTextOffset =0;
        _xTextOffset =0;

        // Without vp, none of the transformed points below are updated, so they keep earlier
        // values.
        if(vp != null)
        {
        	// The first paint records the viewport centre in image coordinates. Later paints map
        	// that stored image point back to the display, so the grid follows pan and zoom of the
        	// image.
        	if(initPaint)
			{
        		//paint first time, get image coordinate of center
        		disp.setLocation(_centerX, _centerY, 0.0d);
	
		        vp.getMedicalImageVc().getImageVc().transform(disp, imp, (byte)0);
		        // imCenterPoint and imp are now the same object, so any later transform into
		        // either one changes both.
		        this.imCenterPoint = imp;
		        initPaint = false;
			
			}
        	else
        	{
        		//get current paint position
        		imp.setLocation(imCenterPoint.x, imCenterPoint.y, 0.0d);
        	
		        vp.getMedicalImageVc().getImageVc().transform(imp, disp, (byte)1);
		        this._centerX = disp.x;
		        this._centerY = disp.y;
        	}
		        centerImagePoint.setLocation(0d, 0d, 0d);
		        
		        vp.getMedicalImageVc().getImageVc().transform(centerImagePoint, centerPoint, (byte)1);
		        

		        // Millimetres divided by pixel size give image pixels, e.g. 10 mm / 0.5 mm = 20.
		        // After the transform, the distance from the display position of the image origin
		        // gives the display length.
		        oneImageTick.setLocation(TICKSPACING/_pixelSizeX, TICKSPACING/_pixelSizeY, 0.0d);
		        vp.getMedicalImageVc().getImageVc().transform(oneImageTick, oneTick, (byte)1);
		        
		        
		        oneImageGrid.setLocation(GRIDSPACING/_pixelSizeX,GRIDSPACING/_pixelSizeY,0.0d);
		        vp.getMedicalImageVc().getImageVc().transform(oneImageGrid, oneGrid, (byte)1);

		        imageTickDelta.setLocation(TICKLENGTH/2.0d/_pixelSizeX,TICKLENGTH/2.0d/_pixelSizeY,0.0d);
		        
		        vp.getMedicalImageVc().getImageVc().transform(imageTickDelta, tickDelta, (byte)1);
		             
        }
        // Display pixels covered by one GRIDSPACING step, before the zoom divisor is applied.
        this.cmWidth_o = Math.abs(oneGrid.x - centerPoint.x);
        this.cmHeight_o = Math.abs(oneGrid.y - centerPoint.y);
        
      //calculate width and height of a screen cm in pixels
		
		
		cmTHeight = Math.abs(oneTick.y - centerPoint.y);
		cmTWidth = Math.abs(oneTick.x - centerPoint.x);
		
		tickDeltaX = Math.abs(tickDelta.x - centerPoint.x);
		tickDeltaY = Math.abs(tickDelta.y - centerPoint.y);
		

		// Display pixels per image pixel along x. For example, 30 mm at 0.5 mm per pixel is 60
		// image pixels; if that spans 120 display pixels, _zoom is 2.
		_zoom = cmWidth_o/oneImageGrid.x;
		   
			//pick a label scale so the grid spacing stays readable at the current zoom
			if (_zoom + 0.01 < 1.0)
			{
				zoom = 1.0/(Math.floor(2.0d/_zoom) +1.0);
			}
			else
			{
		
				zoom= Math.floor(_zoom/4) + 1.0d;
			}
		cmWidth =  cmWidth_o/zoom;
	    // Whole cells across the viewport; the loops place floor(n/2) of them on each side of the
	    // centre.
	    nbOfCmW = (int)Math.floor(_rectWidth / cmWidth);
		
	    cmHeight = cmHeight_o/zoom;
	    nbOfCmH = (int)Math.floor(_rectHeight / cmHeight);

	    nbOfCmTH = (int)Math.floor(_rectHeight / this.cmTHeight);
	    nbOfCmTW = (int)Math.floor(_rectWidth / this.cmTWidth);

	    height_2 = _rectHeight/2.0d;
	    width_2 = _rectWidth/2.0d;
	    
	    // Reallocates every point array and resets the counters, so it must run before any array
	    // below is filled.
	    this.initLines(nbOfCmW,nbOfCmH,nbOfCmTW,nbOfCmTH);
		
		    //Draw center axes
		
		double    x1 = _centerX;
		double    y1 = _centerY - height_2;
	
		double 	  x2 =_centerX;
		double    y2 =_centerY + height_2 ;
		
		p1.setLocation(x1,y1, 0.0d);
	    p2.setLocation(x2,y2, 0.0d);
	    
	    // The axis slots now hold the shared p1..p4 fields, which replace the points initLines
	    // created there.
	    _axis[0] = p1;
		_axis[1] = p2;
		
		_numberOfAxis ++;
		
		x1 =  _centerX - width_2 ;
		y1 =  _centerY;
		
	    x2 =  _centerX+width_2;
	    y2 =  _centerY;
	   
	    p3.setLocation(x1,y1, 0.0d);
	    p4.setLocation(x2,y2, 0.0d);
		_axis[2] = p3;
		_axis[3] = p4;
		
		_numberOfAxis ++;
		
		for (int i = 1; i <= (int)Math.floor(nbOfCmW / 2d) ; i++) 
		{
			x1 = _centerX + i * cmWidth;
			x2 = _centerX - i * cmWidth;

			//Right Lines
			y1 =	_centerY - height_2;
			y2 =   _centerY + height_2;

			_polyLine[_numberOfPolyLines].setLocation(x1,	y1, 0.0d);
			_polyLine[_numberOfPolyLines + 1].setLocation(x1,y2, 0.0d);

			_numberOfPolyLines += 2;

			// Tag right lines.

			double value = (GRIDSPACING * i) / (10d * zoom);
			_textValue[ _numberOfTexts] = df.format(value);
			_text[_numberOfTexts].setLocation(doubleToint(x1) + _xTextOffset,doubleToint(_centerY) - _yTextOffset, 0.0d );
			_numberOfTexts++;

			// LeftLines
		
			_polyLine[ _numberOfPolyLines].setLocation(x2,	y1, 0.0d);
			_polyLine[ _numberOfPolyLines + 1].setLocation(x2,y2, 0.0d);
			_numberOfPolyLines += 2;

			double negValue = (GRIDSPACING * i) / (-10d * zoom);
			_textValue[ _numberOfTexts] = df.format(negValue);
			_text[_numberOfTexts].setLocation(doubleToint(x2) + _xTextOffset,doubleToint(_centerY) - _yTextOffset,0.0d);
			_numberOfTexts++;

		}

		for (int i = 1; i <= (int)Math.floor(nbOfCmH / 2d); i++) 
		{

			x1 = _centerX - width_2;
			x2 = _centerX + width_2;

			// Upper lines
			y1 = _centerY + i * cmHeight;
			y2 = _centerY - i * cmHeight;

			_polyLine[_numberOfPolyLines].setLocation(x1, y1, 0.0d);
			_polyLine[_numberOfPolyLines + 1].setLocation(x2, y1, 0.0d);
			_numberOfPolyLines += 2;
	
			// Labels

			double yNegValue = (GRIDSPACING * i) / (-10d * zoom);
			_textValue[ _numberOfTexts] = df.format(yNegValue);
			_text[_numberOfTexts].setLocation(doubleToint(_centerX) + _xTextOffset,doubleToint(y1) - _yTextOffset,0.0d);
			_numberOfTexts++;

			
			//Lower Lines

			_polyLine[_numberOfPolyLines].setLocation(x1,  y2, 0.0d);
			_polyLine[_numberOfPolyLines + 1].setLocation(x2,y2, 0.0d);
			_numberOfPolyLines += 2;

			double yPosValue = (GRIDSPACING * i) / (10d * zoom);
			_textValue[ _numberOfTexts] = df.format(yPosValue);
			_text[_numberOfTexts].setLocation(doubleToint(_centerX) + _xTextOffset,doubleToint(y2) - _yTextOffset,0.0d);
			_numberOfTexts++;

		}

	// Each tick is a short segment 2*tickDelta long, centred on an axis, repeated every
	// TICKSPACING on both sides of the centre.
	for (int i = 1; i <=(int) Math.floor(nbOfCmTH/2.0d) ; i++) 
	{
		x1 =_centerX - this.tickDeltaX;
		x2 =_centerX + this.tickDeltaX;
	
		// ticks on the vertical axis
		y1 = _centerY + i * cmTHeight;
		y2 = _centerY - i * cmTHeight;
		
		_tickLine[ _numberOfTickLines].setLocation(x1,      y1, 0.0d);
		_tickLine[ _numberOfTickLines + 1].setLocation(x2, y1, 0.0d);
		_numberOfTickLines +=2;

		_tickLine[ _numberOfTickLines].setLocation(x1,      y2, 0.0d);
		_tickLine[ _numberOfTickLines + 1].setLocation(x2, y2, 0.0d);
		_numberOfTickLines +=2;

		
	}

	for (int i = 1; i <= (int) Math.floor(nbOfCmTW / 2d) ; i++) 
	{
		y1 =_centerY - this.tickDeltaY;
		y2 =_centerY + this.tickDeltaY;
		
		x1= _centerX +i * cmTWidth; //right
		x2 = _centerX -i * cmTWidth; //Left
		
		_tickLine[ _numberOfTickLines].setLocation(x1, y1, 0.0d);
		_tickLine[ _numberOfTickLines + 1].setLocation(x1, y2, 0.0d);
		_numberOfTickLines += 2;

		_tickLine[ _numberOfTickLines].setLocation(x2, y1, 0.0d);
		_tickLine[ _numberOfTickLines + 1].setLocation(x2, y2, 0.0d);
		_numberOfTickLines += 2;

		
	}
		
    }
    public void initLines( int nbOfCmW, int nbOfCmH, int nbOfCmTW,int nbOfCmTH)
    {
    		
    	  //clear first.
    	_polyLine = null;
    	_text = null;
    	_axis = null;
    	_tickLine = null;
    	_numberOfPolyLines =0;
    	_numberOfTickLines =0;
    	_numberOfTexts =0;
    	_numberOfAxis = 0;
    	// Sized for two lines per half-cell on each axis plus two more. For nbOfCmW 7 and nbOfCmH
    	// 5 this is (6+4+2)*2 = 24 points, of which the loops below fill 20.
    	_polyLine = new CPoint[(
    	                        (int)(Math.floor(nbOfCmW /2d)* 2d) 
    	                         + (int) (Math.floor(nbOfCmH /2d)* 2d)+ 2)* 2];
		for (int i = 0; i < _polyLine.length; i++) 
        {
            _polyLine[i] = new CPoint((byte)1);
        }
 
    	_axis = new CPoint[4];
		for (int i = 0; i < _axis.length; i++) 
        {
            _axis[i] = new CPoint((byte)1);
        }
		    	
		_text = new CPoint[(int)(Math.floor(nbOfCmW /2d)* 2d) 
		                   + (int) (Math.floor(nbOfCmH /2d)* 2d) + 2];
		
		_textValue = new String[(int)(Math.floor(nbOfCmW /2d)* 2d) 
		                   + (int) (Math.floor(nbOfCmH /2d)* 2d) + 2];
		for (int i = 0; i < _text.length; i++) 
        {
            _text[i] = new CPoint((byte)1);
            // Every label slot holds a string from the start, so drawString never receives null
            // for slots the loops leave unfilled.
            _textValue[i] = new String();
        }

		_tickLine = new CPoint[((int)(Math.floor(nbOfCmTW /2d)* 2d) 
				+  (int)(Math.floor(nbOfCmTH /2d)* 2d)+2)* 2];
		
		
		for (int i = 0; i < _tickLine.length; i++) 
        {
            _tickLine[i] = new CPoint((byte)1);
        }
    	
    }
    
    public void paintShape(XpVisualComponent vc, Graphics2D g) 
    {
    	 final Graphics2D g2 = g;
         g2.setColor(col);
         
         
         // Rebuilds all lines, ticks and labels on every paint from the stored image centre. This
         // replaces the offsets anchorDragged applied.
         this.initPaint(vc);
	
			// Only the grid lines can be hidden; the axes, ticks and labels are always drawn.
			if (GRIDLINES_ON)
			{
				for (int i = 0; i < _polyLine.length; i+=2) 
				{
					drawLine(g2, _polyLine[i], _polyLine[i + 1],0);
				}
			}
			
			for (int i = 0; i <= _axis.length-2; i += 2) 
			{
				drawLine(g2, _axis[i], _axis[i + 1], 0);
			}
			
			// Stops before the last pair of tick points, the same bound anchorDragged uses.
			for (int i = 0; i < _tickLine.length-2; i += 2) 
			{
				drawLine(g2, _tickLine[i], _tickLine[i + 1], 0);
			}
			for (int i = 0; i < _text.length; i ++) 
			{
				g.drawString(_textValue[i], (int)_text[i].x, (int)_text[i].y);  
			}
			if (showHandle)
	        	this.setAnchorPoint();
		
    }
    /**
     * This returns int value of double .
     * 
     * @param x The double.
     * @return int floor value of x + 0.5.
     */
    private int doubleToint(double x)
    {
        return (int)Math.floor(x + 0.5d);
    }

    /**
     * Set the line style to Dotted or Solid.
     * @param style "DOTTED" for dotted lines, anything else for solid lines
     */
    public static void setLineStyle(String style)
    {
        CvImageGrid.LINESTYLE = style;
    }

    /**
     * Allows grid lines to be turned on or off
     * @param gridON true to show the lines on, false to hide them.
     */
    public static void setGridLinesOn(boolean gridON)
    {
        CvImageGrid.GRIDLINES_ON = gridON;
    }

    /**
     * @param grSpacing The double value for the grid spacing in mm.
     */
    public static void setGridSpacing(double grSpacing)
    {
        CvImageGrid.GRIDSPACING = grSpacing;
    }

    /**
     * @param tkSpacing The double value for the tick spacing in mm.
     */
    public static void setTickSpacing(double tkSpacing)
    {
        CvImageGrid.TICKSPACING = tkSpacing;
    }

    /**
     * @param tkLength The double value for the tick mark length in mm.
     */
    public static void setTickLength(double tkLength)
    {
        CvImageGrid.TICKLENGTH = tkLength;
    }
    
    /**
     * @return The string line style.
     */
    public static String getLineStyle()
    {
        return CvImageGrid.LINESTYLE;
    }

    /**
     * @return The boolean value for whether grid lines are on or off.
     */
    public static boolean getGridLinesOn()
    {
        return CvImageGrid.GRIDLINES_ON;
    }

    /**
     * @return The double value for the grid spacing in mm.
     */
    public static double getGridSpacing()
    {
        return CvImageGrid.GRIDSPACING;
    }

    /**
     * @return The double value for the tick spacing in mm.
     */
    public static double getTickSpacing()
    {
        return CvImageGrid.TICKSPACING;
    }

    /**
     * @return The double value for the tick length in mm.
     */
    public static double getTickLength()
    {
        return CvImageGrid.TICKLENGTH;
    }
    
    /**
     * Draw a line between two points.
     *
     * @param g The Graphics2D object on which to draw the line.
     * @param start The CPoint of the start of the line.
     * @param end The CPoint of the end of the line.
     * @param offset The offset added to both coordinates of both points.
     */
    public void drawLine(Graphics2D g, CPoint start, CPoint end,int offset)
    {
        // The dotted stroke stays on g for later draws. Solid style never sets a stroke, so it
        // uses whatever stroke g already had.
        if (LINESTYLE.equalsIgnoreCase(DOTTEDLINE))
        {
        	g.setStroke(dottedStrk);
        }
        // Coordinates are truncated toward zero, not rounded as labels are.
        g.drawLine(offset + (int)start.x, offset + (int)start.y,
                   offset + (int)end.x,   offset + (int)end.y); 
    }


    public void anchorDragged(MouseEvent e, CPoint drag, Object source) 
    {
    	
	 XpVisualComponent vc = (XpVisualComponent)e.getSource();
	 final double newCenterX =_centerX +  drag.x;
	 final double newCenterY =_centerY +  drag.y;
	 
	 // A drag is applied only if the new centre stays strictly inside the viewport bounds. Those
	 // bounds are read in initPaint, so before the first paint they are empty and every drag is
	 // rejected. The repaint below runs either way.
	 if (newCenterX > 0 && newCenterX < viewport.getWidth() &&
		 newCenterY > 0 && newCenterY < viewport.getHeight())
	 {
		 _centerX =_centerX +  drag.x;
		 _centerY =_centerY +  drag.y;
		//set the new x and y on the model
		disp.setLocation(_centerX, _centerY, 0.0d);
		 
  		// Stores the moved centre in image coordinates so the next paint keeps the grid at that
  		// image position.
  		vp.getMedicalImageVc().getImageVc().transform(disp, imCenterPoint, (byte)0);
		    	

    	double x1 = drag.x;
    	double y1 = drag.y;
    	double dx = 0;
    	double dy = 0;
    	
		// Shifts the drawn geometry right away; the next paint rebuilds it from the new centre.
		for (int i = 0; i < _polyLine.length; i += 2) 
		{		
			dx = _polyLine[i].point2D().getX() + x1;
			dy = _polyLine[i].point2D().getY() + y1;
			_polyLine[i].set(dx, dy, 0.0D);

			dx =  _polyLine[i+1].point2D().getX() + x1;
			dy =  _polyLine[i+1].point2D().getY() + y1;

			_polyLine[ i+1].set(dx,dy, 0.0D);
		}

		for (int i = 0; i <= _axis.length-2; i += 2) 
		{			
			dx = _axis[i].point2D().getX() + x1;
			dy = _axis[i].point2D().getY() + y1;
			_axis[i].set(dx, dy, 0.0D);

			dx =  _axis[ i+1].point2D().getX() + x1;
			dy =  _axis[ i+1].point2D().getY() + y1;
			_axis[ i+1].set(dx,dy, 0.0D);
		}
		
		for (int i = 0; i < _tickLine.length-2; i += 2)
		{
			dx = _tickLine[i].point2D().getX() + x1;
			dy = _tickLine[i].point2D().getY() + y1;
			_tickLine[i].set(dx, dy, 0.0D);

			dx =  _tickLine[i+1].point2D().getX() + x1;
			dy =  _tickLine[i+1].point2D().getY() + y1;
			_tickLine[i+1].set(dx,dy, 0.0D);
		}
		for (int i = 0; i < _text.length; i++)
		 {
			dx = _text[i].point2D().getX() + x1;
			dy = _text[i].point2D().getY() + y1;
			_text[i].set(dx, dy, 0.0D);
			
		 }
	 }
	 vc.repaint();   
    }

    public void anchorPressed(MouseEvent e, Object source) 
    {
    	// Highlight while pressed; the new colour shows on the next paint.
    	setColor(Color.cyan);
    }

    public void anchorReleased(MouseEvent e, Object source)
    {
    	setColor(Color.white);
    }

     public void setColor(Color c)
     {
    	 this.col = c;
     }
     /**
      * Moves the handle added in the constructor (child 0). It is called only when showHandle is
      * true, so that child exists.
      */
     public void setAnchorPoint()
     {
    		disp.setLocation(_centerX, _centerY, 0.0d);
    		 
      		vp.getMedicalImageVc().getImageVc().transform(disp, imCenterPoint, (byte)0);
    	 
    	this.get(0).setLocation(imCenterPoint.x, imCenterPoint.y);
     }
     public void setSelected(boolean selection)
     {
    	 this.selected = selection;
     }
     public boolean isSelected()
     {
    	 return this.selected;
     }

     /**
      * True inside an inclusive square of HOT_SPOT pixels around the centre, 11 by 11 display
      * pixels.
      */
     public boolean containsROI(XpVisualComponent vc, int xx, int yy)
     {
    	 if (xx >= _centerX - HOT_SPOT && xx <= _centerX + HOT_SPOT &&
                 yy >= _centerY - HOT_SPOT && yy <= _centerY + HOT_SPOT
                 )
    	 {
    		 return true;
    	 }
    	 return false;
     }
    
     /**
      * The array is copied but the CPoint elements are shared with this grid.
      */
     public CPoint[] getGridLines()
     {
    	 return _polyLine.clone();
     }
     
     public CPoint[] getTickLines()
     {
    	 return _tickLine.clone();
     }
     private static final int HOT_SPOT    = 5;

}
