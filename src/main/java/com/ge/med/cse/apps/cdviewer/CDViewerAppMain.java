/*
 * Runs a Swing media viewer that shows DICOM series picked in a data selector: one series in one
 * viewport, two series side by side, or a CT and PET pair in a fusion layout. The selector's
 * change listener hands the picked objects to a single background loader thread through nextObjRef
 * under imageLoaderLock. That thread validates them, chooses a mode from the count and the
 * Modality of each series, and reads images off the event thread. Every Swing change is queued
 * with invokeLater. Toolbar controls are driven by pulsing client properties on the screen from
 * property change events, and showViewer starts the loader once, after the frame is shown.
 */
package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.base.CvImageLoader;
import com.ge.med.cse.cvf.base.CvSeriesDisplayer;
import com.ge.med.cse.cvf.base.LinkedCursorDirector;
import com.ge.med.cse.cvf.base.PleaseWaitDialog;
import com.ge.med.cse.cvf.base.XPVApp;
import com.ge.med.cse.cvf.base.XpZoomLinkDirector;
import com.ge.med.cse.cvf.idc.XpLinkPortCapable;
import com.ge.med.cse.cvf.util.CPIUtils;
import com.ge.med.cse.cvf.util.CvImageFusionUtils;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.OnPortCapable;
import com.ge.med.idc.XjImage;
import com.ge.med.ptk.laf.CuiLookAndFeel;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpPropertiesManager;
import com.ge.med.terra.jami.XpSeriesDisplayer;
import com.ge.med.terra.jami.XpViewportManager;
import com.ge.med.terra.jami.annotation.XpApdAnnotationGenerator;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.jami.platform.dm.XpMedicalDmImage;
import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.DMComposite;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.xpv.base.XPcontrolArea;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.base.XPscreenLayout;
import com.ge.med.terra.xpv.ui.OnPortLayoutManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows the selector, a red notice label and the screen in one panel, and is also the Runnable
 * body of the image loader thread.
 */
public class CDViewerAppMain extends JPanel implements Runnable , PropertyChangeListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Monitor shared by the event thread, which writes nextObjRef and notifies, and the loader
	 * thread, which waits for it.
	 */
	Object imageLoaderLock = new Object();
	XPcontrolArea control = null;
	Properties prop = null;
	Thread imageLoader;
	
	XPVApp app = null;
	XPscreen screen = null;
	DataSelector ds = null;
	/**
	 * Selection the loader thread is working on; it is set only inside run, and the switch methods
	 * read elements 0 and 1 from it.
	 */
	DMObject objRef[];
	/** The selection the loader thread takes next, guarded by imageLoaderLock. */
	DMObject nextObjRef[];
	XpViewportManager viewportManager = null;
	String strModality = "";
	
	int viewPortCount = 0;
	
	MediaViewerHelpPage helpPage = null;
	ResourceBundle bundle = null;
	
	/**
	 * Maps modality codes to annotation style class names, and is handed to the screen's
	 * annotation generator in the constructor.
	 */
	static Properties props = new Properties();
	
	HashMap<String, KeyStroke> keyStrokeMap = new HashMap<>();
	HashMap<String, Action> keyActionMap = new HashMap<>();
	
	XPscreenLayout fusionLayout = null;

	MVImageValidator validator = new MVImageValidator();

	LinkedCursorDirector linkCursorDirector = new LinkedCursorDirector();
	MvWinLinkDirector winDirector = new MvWinLinkDirector();
	XpZoomLinkDirector zoomDirector = new XpZoomLinkDirector();
	int inputPolicy = 2;
	PleaseWaitDialog waitDialog = null;
	/**
	 * A viewport that presents the first selected series, or the CT series in fusion mode.
	 */
	CvSeriesDisplayer serDisp0 = null;

	/**
	 * A viewport that presents the second selected series, or the PT series in fusion mode.
	 */
	CvSeriesDisplayer serDisp1 = null;
	/**
	 * Third viewport: it shows PET images with a CT image layer on top in fusion mode, and is
	 * emptied in the other modes.
	 */
	MVFusionSeriesDisplayer fusedImageVp =null;
	
    static String orig = "" ;
    /**
     * Frame visualizer selected last, kept so that selecting the same frame again does not refresh
     * the controls a second time.
     */
    static XpFrameVisualizer viz = null;

	/**
	 * Runs once when the class loads, before any instance exists, so the properties, locale, font,
	 * look and feel and renderer settings are in place before a component is built; any exception
	 * is only printed.
	 */
	static
	{
		try
		{
			System.setProperty("NO_LOCK","true");
			System.setProperty("cuiPanel.resources","com.ge.med.cse.apps.cdviewer.MvResource");
			CvPropertiesManager.setProperty("DMSystem","MV#" + MVDMSystem.class.getName());
			RedirectedStream.initRedirect ();
            
    		// Runs before user.language is read below, although a fallback only changes the
    		// default Locale, not that system property.
    		verifyLocale();
                    
    		String language = System.getProperty("user.language") ;
    		
            orig = System.getProperty("ptk.sansserifBold") ;
    		// For Chinese, Japanese and Korean the bold sans serif font is replaced, and the
    		// constructor repeats this check.
    		if(language.equalsIgnoreCase("ch") || 
    				language.equalsIgnoreCase("zh") ||
    				language.equalsIgnoreCase("ja") ||
    				language.equalsIgnoreCase("ko"))
    		 System.setProperty("ptk.sansserifBold","SimSun")    ;
            
            //Set Logger off.
            System.setProperty("loghandler","null");
            
            Thread.setDefaultUncaughtExceptionHandler(new ThreadExceptionHandler());

			
			UIManager.setLookAndFeel(new CuiLookAndFeel());
			System.err.println("MediaViewer application started");
			
			// DX and XR share one style class, and XA and RF share another.
			props.setProperty("DX", "com.ge.med.cse.apps.cdviewer.DXDisplayApStyle");
			props.setProperty("XA", "com.ge.med.cse.apps.cdviewer.OECApStyle");
			props.setProperty("RF", "com.ge.med.cse.apps.cdviewer.OECApStyle");
			props.setProperty("XR", "com.ge.med.cse.apps.cdviewer.DXDisplayApStyle");


			XpPropertiesManager.setProperty("jami.render","com.ge.med.terra.jami.render.XpPZWRenderer");
			XpPropertiesManager.setProperty("jami.maximagelayer.renderers","10");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds the loader thread without starting it, loads MediaViewer.properties, creates the app,
	 * screen and viewports, and registers ports 0, 1 and 2 on a 1x1 layout; it must run before
	 * jbInit, which uses ds, screen and helpPage.
	 */
	protected void init()
	{
		imageLoader = new Thread(this);
		ds = new DataSelector();
		prop = new Properties();
		String propToLoad = "MediaViewer.properties" ;
		CvPropertiesManager.loadPropertyValues(getClass().getResourceAsStream(propToLoad));
		//Call this method after loading all the properties. Since this loads into memory based on properties.
		helpPage = new MediaViewerHelpPage();
		bundle = CvUtils.getResourceBundle();
		app = new XPVApp();
		app.init(); 
		control = app.getControlArea();
		screen = app.getScreen();
		app.configureKeyBoardAction();
		
		serDisp0 = new CvSeriesDisplayer();
		serDisp1 = new CvSeriesDisplayer();
		fusedImageVp = new MVFusionSeriesDisplayer();
		
		// Only screens that support on-port controls get the cine slider above the image.
		if (screen instanceof OnPortCapable)
		{
			((OnPortCapable)screen).setOnPortLayoutManager(OnPortLayoutManager.class);
			((OnPortCapable)screen).addPortControl(OnPortCineSlider.class,BorderLayout.NORTH);
		}
		
		// Port indexes 0, 1 and 2 are the order that the fusion layout string places the CT, PET
		// and fused viewports in.
		screen.addPort(serDisp0,0);
		screen.addPort(serDisp1,1);
		screen.addPort(fusedImageVp,2);
		screen.setLayout(XPscreenLayout.layout1x1());
	}
	
	public CDViewerAppMain() 
	{
		String language = System.getProperty("user.language") ;
		if(language.equalsIgnoreCase("ch") || 
				language.equalsIgnoreCase("zh") || 
				language.equalsIgnoreCase("ja") || 
				language.equalsIgnoreCase("ko"))
		 System.setProperty("ptk.sansserifBold","SimSun")    ;
		// init must come before jbInit and before the panel is assembled, because both use fields
		// that init creates.
		init();
		jbInit();
    	System.out.println(CvUtils.getDMSystem().getSystemName());
    	setLayout(new BorderLayout());
		add(control.getSelector(),BorderLayout.NORTH);
		control.getSelector().setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		
		// The notice label sits on top, the screen fills the centre and the data selector sits on
		// the left.
		JPanel notForClinicals_Screen = new JPanel(new BorderLayout());
		JLabel notForClinicals = new JLabel("", SwingConstants.CENTER);
		notForClinicals.setOpaque(false);
		notForClinicals.setText(bundle.getString("NOT_FOR_CLINICAL_USE"));
		notForClinicals.setName("NotForClinicalUseSafetyString");
		notForClinicals.setForeground(Color.RED);
		notForClinicals.setBackground(UIManager.getColor("P8"));
		notForClinicals.setLayout(new BorderLayout());
		notForClinicals_Screen.add(notForClinicals,BorderLayout.NORTH);
		notForClinicals_Screen.add(screen);
		notForClinicals_Screen.add(ds,BorderLayout.WEST);
		add(notForClinicals_Screen);
		screen.setAnnotationGenerator(XpApdAnnotationGenerator.class,props);
		initTestMode();
	}

	/**
	 * Falls back to en_US when the default Locale is not one of the 15 listed; for example de_AT
	 * is not listed and becomes en_US, while de_DE is kept.
	 */
	public static void verifyLocale(){
	    
	    System.err.println("System Default Language :"+ Locale.getDefault());
	    
        HashSet<Locale> supported = new HashSet<>(Arrays.asList(new Locale[] { new Locale("ch", "ZH"),
                new Locale("da", "DK"), new Locale("de", "DE"), new Locale("en", "US"), new Locale("es", "ES"),
                new Locale("fi", "FI"), new Locale("fr", "FR"), new Locale("it", "IT"), new Locale("ja", "JP"),
                new Locale("nl", "NL"), new Locale("no", "NO"), new Locale("pt", "BR"), new Locale("pt", "PT"),
                new Locale("sv", "SE"), new Locale("zh", "CN") }));
        
        Locale locale = Locale.getDefault();
        if (!supported.contains(locale))
        {
            System.err.println("Local " + locale + " not supported using English");
            Locale.setDefault(new Locale("en","US"));
        }
        
        System.err.println("After validating the default Language :"+ Locale.getDefault());
	    
	}

	/**
	 * When the system property IS_TEST is true, the selected port, selector and screen are exposed
	 * as client properties keyed by class name so that tests can reach them.
	 */
	private void initTestMode()
	{
		if (Boolean.getBoolean("IS_TEST"))
		{
			putClientProperty(XpSeriesDisplayer.class.getName(),screen.getSelectedPort());
			putClientProperty(DataSelector.class.getName(),ds);
			putClientProperty(XPscreen.class.getName(),screen);
		}
	}
	
	private void jbInit()
	{
	    
		// Starting at "off" means that the first "on" is a real change, so putClientProperty fires
		// a property change event for it.
		screen.putClientProperty("ImageLoad", "off");
		
		//Event Handling
		ds.addSelectionChangeListener(new ChangeListener() {
		    
            // The event source is the array of selected data objects, and a null or empty array is
            // ignored.
            public void stateChanged(ChangeEvent e) {
            	
            	// hand the selection over to the image loader thread
            	
                DMObject[] selected = (DMObject[])e.getSource();
                
                if(selected ==null || selected.length ==0){
                	return;
                }
                
                // Setting "on" then "off" fires two property change events, a pulse that listeners
                // on ImageLoad receive.
                screen.putClientProperty("ImageLoad", "on");
                screen.putClientProperty("ImageLoad", "off");
                
                // The dialog needs a JFrame parent, so nothing is shown before the screen is
                // inside a frame.
                JFrame parent = (JFrame)SwingUtilities.getWindowAncestor(screen.getSelectedPort());

                // A selection made while another loads shows no second dialog, which the first
                // load's end would leave up.
                if (parent != null && waitDialog == null)
                {
                    waitDialog = new PleaseWaitDialog(parent);
                    waitDialog.setVisible(true);
                }

                // Only the latest pending selection is kept: a second pick before the loader takes
                // the first overwrites nextObjRef, and the first pick is never loaded.
                synchronized(imageLoaderLock)
                {
                    nextObjRef = selected;
                    imageLoaderLock.notifyAll();
                }
            }
        });
		
        // Link the ports of the screen by default
		XpLinkPortCapable lnkCap = (XpLinkPortCapable)screen.getCapable(XpLinkPortCapable.class.getName());
		if (lnkCap!=null)
		{
			lnkCap.setPortsLinked(true);
		}
		
		// The DataSelector event's new value must be a Boolean, and it shows or hides the left
		// selector panel.
		screen.addPropertyChangeListener("DataSelector", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                ds.setVisible(((Boolean)evt.getNewValue()).booleanValue());
            }
        });

		// Each HelpPage event flips the help page's visibility, whatever value the event carries.
		screen.addPropertyChangeListener("HelpPage", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				
				helpPage.setVisible(!helpPage.isVisible())  ;
		}
        });
		
		screen.addPropertyChangeListener("ComponentSelection",this);
		screen.addPropertyChangeListener("Cine",this);
		screen.addPropertyChangeListener("CONTENT_CHANGED", this);
    }
	
	/**
	 * Must run only once per instance, because a second Thread.start on the same thread throws
	 * IllegalThreadStateException.
	 */
	public void startViewer()
	{
		//Start the imageLoader thread here.
		imageLoader.setName("CDImageLoader");
		imageLoader.start();
		// Sets the image memory property before loadData, so that it is in place when the selector
		// starts loading.
		Tap.setProperty("tap.dm.ImageMemory","200");
		ds.loadData();
	}
    
	/**
	 * Builds and maximizes the window, layers the license, media removal detector and help page
	 * over it, then queues startViewer so that loading begins only after the frame is visible.
	 */
	public JFrame showViewer() 
	{
	    control.getSelector().setSelectedApplication("MediaViewer");
	    control.getSelector().setSelectedItem(DataSelectorButton.class.getName());
		JFrame frame = new JFrame(bundle.getString("MEDIA_VIEWER_NOT_FOR_CLINICAL_USE_FRAME_TITLE"));
		frame.getContentPane().add(this);
        frame.pack();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
        frame.setVisible(true);
        // The license sits in the modal layer and the media removal detector in the popup layer,
        // both above the content pane.
        frame.getRootPane().getLayeredPane().add(new License(), JLayeredPane.MODAL_LAYER ); 
        frame.getRootPane().getLayeredPane().add(new MediaRemovalDetector(), JLayeredPane.POPUP_LAYER ); 

        helpPage.setLocation(400, 200);
        helpPage.setVisible(false);
        frame.getRootPane().getLayeredPane().add(helpPage,JLayeredPane.MODAL_LAYER);
        
        // start the viewer, which starts the image loader thread
		SwingUtilities.invokeLater(new Runnable(){
			public void run()
			{
				startViewer();
			}
		});
		
		return frame;
	}
	
    /**
     * A Cine event with cine now off refreshes the controls. ComponentSelection refreshes them
     * only when cine is off and a new frame visualizer of a CvSeriesDisplayer is selected. Content
     * changes refresh them later on the event thread.
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
        if(evt.getPropertyName().equals("Cine") && !screen.getCine())
        {
            enableDisableControlAsPerSelection();
            return ;
        }
        else if(evt.getPropertyName().equalsIgnoreCase("ComponentSelection"))
        {
            if(screen.getCine()) return ;

            if(!(evt.getSource() instanceof XPscreen)) return ;

            XPscreen scrn = (XPscreen) evt.getSource();

            if(!(scrn.getSelectedPort() instanceof CvSeriesDisplayer)) return ;

            CvSeriesDisplayer serDisp = (CvSeriesDisplayer) scrn.getSelectedPort();

            // Comparison by reference: only a different visualizer object counts as a new
            // selection.
            if(viz == serDisp.getSelectedPort())
            {
                //Same old port Selected on the screen
                return ;
            }
            viz = serDisp.getSelectedPort();
            enableDisableControlAsPerSelection();
        }
        if(evt.getPropertyName().equalsIgnoreCase("CONTENT_CHANGED") || evt.getPropertyName().equalsIgnoreCase("data_changed"))
        {
            SwingUtilities.invokeLater(new Runnable(){
                public void run()
                {
                    enableDisableControlAsPerSelection();
                }
            });
        }
    }
    
	public static void main(String[] args) 
	{
		new CDViewerAppMain().showViewer();
	}

	

	/**
	 * Loops for the life of the thread. Each pass takes one selection, resets the viewports,
	 * chooses single, compare or fusion mode, and always closes the wait dialog in finally.
	 */
	public void run()
	{
		while(true)
		{				
			synchronized(imageLoaderLock)
			{
				try {
					// Sleeps until a data selector change hands over a selection; one made while
					// the previous was loading is taken at once.
					while (nextObjRef == null)
						imageLoaderLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Taking the selection and clearing nextObjRef under the lock means that a pick
				// made during the load that follows wakes the next pass.
				objRef = nextObjRef;
				nextObjRef = null;
			}

			try
			{
				// The continue still runs the finally block, so the wait dialog is closed after an
				// invalid selection as well.
				if(!validator.isValid(objRef)) {


					SwingUtilities.invokeLater(new Runnable(){
						public void run()
						{
							JOptionPane.showMessageDialog(getTopLevelAncestor(),bundle.getString("SE_NOT_SUPPORTED"),bundle.getString("MEDIA_VIEWER_TITLE"),JOptionPane.ERROR_MESSAGE);								
						}
					});

					continue;
				}

				// Setting each report cursor visible and then hidden forces a change, so every
				// viewport ends hidden whatever its previous state.
				SwingUtilities.invokeLater(new Runnable(){
					public void run()
					{
						// reset the report cursors and disconnect all link directors
						serDisp0.setReportCursorVisible(true);
						serDisp0.setReportCursorVisible(false);
						serDisp1.setReportCursorVisible(true);
						serDisp1.setReportCursorVisible(false);
						fusedImageVp.setReportCursorVisible(true);
						fusedImageVp.setReportCursorVisible(false);
			
						winDirector.disconnectAllViewports();
						zoomDirector.disconnectAllViewports();
						linkCursorDirector.disconnectAllViewports();
					}
				});

				// One object selects single mode and two objects select compare or fusion mode;
				// any other count resets the viewports and loads nothing.
				if(objRef.length == 1){
					switchToSingleSeries();				
				}
				else if(objRef.length == 2)
				{
					// expect a CT and PT DMO, as we do not have meta data for determining the modality we need to check the modality
					// of the objects

					DMObject dmoCT = null;
					DMObject dmoPT = null;

					// Reads the DICOM Modality element (0008,0060) of both series; a CT and PT
					// pair in either order is tried for fusion, and any other pair goes to compare
					// mode.
					if (objRef[0] != null && objRef[1] != null)
					{
						String modObj0 = objRef[0].getValue(0x0008, 0x0060).toString();
						String modObj1 = objRef[1].getValue(0x0008, 0x0060).toString();
						if (modObj0.equalsIgnoreCase("CT") && modObj1.equalsIgnoreCase("PT"))
						{
							dmoCT = objRef[0];
							dmoPT = objRef[1];
						} else if (modObj0.equalsIgnoreCase("PT") && modObj1.equalsIgnoreCase("CT"))
						{
							dmoPT = objRef[0];
							dmoCT = objRef[1];
						}

						if (dmoCT != null && dmoPT != null)
						{
							// A CT and PT pair that fails the fusion check falls back to compare
							// mode instead of fusion.
							if (CvImageFusionUtils.isValidFusionCombination(dmoCT, dmoPT))
							{
								switchToFusionMode(dmoCT, dmoPT);
							} else
							{

								switchToCompareMode();
							}

						} else
						{
							switchToCompareMode();
						}
					}
				}

			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				SwingUtilities.invokeLater(new Runnable(){
					public void run()
					{
						JOptionPane.showMessageDialog(getTopLevelAncestor(), bundle.getObject("ERROR_FAILED_TO_LOAD"), bundle.getString("MEDIA_VIEWER_TITLE"), JOptionPane.ERROR_MESSAGE);
					}
				});
			}
			finally
			{
				// Runs on the event thread, after the layout and image tasks queued earlier in
				// this pass, because invokeLater keeps its order.
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						if (waitDialog != null)
						{
							waitDialog.dispose();
							waitDialog = null;
							// In test mode the ImageLoad pulse is reversed to off then on, so a
							// test can see that the load has finished.
							if(Boolean.getBoolean("IS_TEST"))
							{
								screen.putClientProperty("ImageLoad", "off");
								screen.putClientProperty("ImageLoad", "on");
							}
						}
					}
				});
			}
		}
	}
		
	/**
	 * Loads Images to the specified SeriesDisplayer
	 * @param seriesDisplayer The specified Series Displayer to which Images need to be set
	 * @param series Data Object Series whose images are loaded.
	 */
	void loadImages(CvSeriesDisplayer seriesDisplayer, DMObject series){
        // A GSPS series loads through the GSPS loader from the first composite of its first
        // related image; other series are read directly.
        if(CPIUtils.isGSPS(series)) {
            final DMComposite gsps = series.getRelated("image")[0].getComposites()[0];
            CvImageLoader.getInstance().gspsLoader(seriesDisplayer, gsps);
        } else {
            String modality = series.getValue(0x0008, 0x0060).toString();
            // For example, a CT series looks up TAGS_TO_LOAD_CT; if that property is missing, tags
            // stays null when passed to getImages.
            String neededTags = CvPropertiesManager.getProperty("TAGS_TO_LOAD_" + modality);
            DMTag[] tags = null;
            if (neededTags != null) {
              tags = CvUtils.getNeededTags(modality, "");
            }

            // Read and sorted on the loader thread; only setImages is moved onto the event thread.
            final DMImage[] images = series.getImages(tags);
            CvUtils.sortImages(images);
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                seriesDisplayer.setImages(XpMedicalDmImage.wrapDMImages(images));
              }
            });
        }

	}

	/**
	 * Puts serDisp0 in a 1x1 screen with a 2x2 grid and fills it, then empties the other two
	 * viewports, drops the fusion layer and unlinks the ports.
	 */
	void switchToSingleSeries() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {

				screen.setLayout(XPscreenLayout.layout1x1());
				app.configureKeyBoardAction();
				serDisp0.setRowCol(2, 2);
				serDisp0.setSharedRenderAttributes(false);
			}
		});

		// Runs after the layout task is queued, so the images reach a viewport whose layout is
		// already set.
		loadImages(serDisp0, this.objRef[0]);

		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				serDisp1.setImages(new XjImage[0]);
				fusedImageVp.setImages(new XjImage[0]);
				fusedImageVp.removeImageLayer(fusedImageVp.getFusionlayer());
			
				XpLinkPortCapable lnkCap = (XpLinkPortCapable)screen.getCapable(XpLinkPortCapable.class.getName());	
				if (lnkCap!=null)
					lnkCap.setPortsLinked(false);		
			}
		});
	}
	/**
	 * Shows two series side by side, one per viewport with setRowCol(2, 1) each, empties the fused
	 * viewport and links the ports.
	 */
	void switchToCompareMode()
	{
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				screen.setLayout(XPscreenLayout.layout2x1());
				serDisp0.setRowCol(2,1);
				serDisp1.setRowCol(2,1);
				serDisp0.setSharedRenderAttributes(false);
				serDisp1.setSharedRenderAttributes(false);
				app.configureKeyBoardAction();
			}
		});
		
		// Uses objRef order, so when fusion falls back here with PT first, the PET series goes
		// into serDisp0.
		loadImages(serDisp0, this.objRef[0]);
		loadImages(serDisp1, this.objRef[1]);
		
		SwingUtilities.invokeLater(new Runnable(){
			public void run()
			{
				fusedImageVp.setImages(new XjImage[0]);
				fusedImageVp.removeImageLayer(fusedImageVp.getFusionlayer());
			
				XpLinkPortCapable lnkCap = (XpLinkPortCapable)screen.getCapable(XpLinkPortCapable.class.getName());	
				if (lnkCap!=null)
					lnkCap.setPortsLinked(true);		
			}
		});
	}
	
	/**
	 * Keeps only the CT and PET slices that match, shows the first image of each slice in the CT,
	 * PET and fused viewports, and ties zoom, cursor and window across all three; any failure is
	 * rethrown as IllegalStateException.
	 */
	void switchToFusionMode(DMObject dmoCT, DMObject dmoPT)
	{
		try {
			// get the matching slices of the CT and PET series

			DMObject[][] ctpet = CvImageFusionUtils.filterOutMatchingSlices(dmoCT.getRelated("image"), dmoPT.getRelated("image"));
			// A null result means that no slices match; the user is told, and the pair is shown in
			// compare mode instead.
			if (ctpet == null)
			{
				SwingUtilities.invokeLater(new Runnable(){
					public void run()
					{
						JOptionPane.showMessageDialog(getTopLevelAncestor(), bundle.getObject("ERROR_MATCHING_SLICE_NOT_FOUND"), bundle.getString("MEDIA_VIEWER_TITLE"), JOptionPane.ERROR_MESSAGE);
					}
				});
				switchToCompareMode();
				return;
			}

			// Row 0 holds the CT slices and row 1 the PET slices, in matching order.
			DMObject ctDMO[] = ctpet[0];
			DMObject[] ptDMO = ctpet[1];

			// The layout is built on the first fusion only and then reused, so a later change to
			// the fusionLayout property has no effect.
			if (fusionLayout == null)
			{
				String layoutString = CvPropertiesManager.getProperty("fusionLayout");
				if (layoutString != null)
				{
					fusionLayout = new XPscreenLayout(layoutString);
				} else
				{   // CT and PET stacked on the left half, fused viewport on the right half
					fusionLayout = new XPscreenLayout("[0,0,5000,5000][0,5000,5000,5000][5000,0,5000,10000]");
				}
			}

			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					screen.setLayout(fusionLayout);
					// The CT and PET viewports share render attributes only in fusion mode; the
					// other modes set this back to false.
					serDisp0.setSharedRenderAttributes(true);
					serDisp1.setSharedRenderAttributes(true);

					serDisp0.setRowCol(1, 1);
					serDisp1.setRowCol(1, 1);
					fusedImageVp.setRowCol(1, 1);

					XpLinkPortCapable lnkCap = (XpLinkPortCapable) screen.getCapable(XpLinkPortCapable.class.getName());
					if (lnkCap != null)
					{
						lnkCap.setPortsLinked(true);
					}
				}
			});

			// load the first image of each matching CT and PET slice
			String neededTagsCT = CvPropertiesManager.getProperty("TAGS_TO_LOAD_CT");
			DMTag[] tagsCT = null;
			if (neededTagsCT != null)
			{
				tagsCT = CvUtils.getNeededTags("CT", "");
			}
			String neededTagsPT = CvPropertiesManager.getProperty("TAGS_TO_LOAD_PT");
			DMTag[] tagsPT = null;
			if (neededTagsPT != null)
			{
				tagsPT = CvUtils.getNeededTags("PT", "");
			}

			// the data model provides images, while the Jami operations need XjImage

			final XjImage[] imgListCT = new XjImage[ctDMO.length];
			// Only image 0 of each slice is taken, so each viewport gets one image per matching
			// slice.
			for (int i = 0; i < imgListCT.length; i++)
			{
				imgListCT[i] = ctDMO[i].getImages(tagsCT)[0];
			}
			final XjImage[] imgListPT = new XjImage[ptDMO.length];
			for (int i = 0; i < imgListPT.length; i++)
			{
				imgListPT[i] = ptDMO[i].getImages(tagsPT)[0];
			}

			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					app.configureKeyBoardAction();
					serDisp0.setImages(imgListCT);
					serDisp1.setImages(imgListPT);
					// The fused viewport takes the PET images as its base and the CT images as an
					// added layer; switchToSingleSeries and switchToCompareMode remove that layer
					// again.
					fusedImageVp.setImages(imgListPT);
					fusedImageVp.addImageLayer(imgListCT);

					// Each director is cleared before the three viewports are connected, so that
					// no viewport is connected twice.
					zoomDirector.disconnectAllViewports();
					zoomDirector.connectViewport(serDisp0);
					zoomDirector.connectViewport(serDisp1);
					zoomDirector.connectViewport(fusedImageVp);

					linkCursorDirector.disconnectAllViewports();
					linkCursorDirector.connectViewport(serDisp0);
					linkCursorDirector.connectViewport(serDisp1);
					linkCursorDirector.connectViewport(fusedImageVp);

					winDirector.disconnectAllViewports();
					winDirector.connectViewport(serDisp0);
					winDirector.connectViewport(serDisp1);
					winDirector.connectViewport(fusedImageVp);

					screen.updateUI();
				}
			});
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// run() tells the user that the images could not be loaded
			throw new IllegalStateException(ex);
		}
	}

    /**
     * Returns the Modality of the frame in the selected composite port, or null when the port,
     * frame or element is missing.
     */
    private String getModality()
    {
    	JComponent comp = screen.getSelectedPort();
        String modality = null;
		if (comp instanceof XpCompositePort) {
			XpCompositePort port = (XpCompositePort) comp;
			XpImage xi = port.getFrame();
			XpDicomElement elem = new XpDicomElement(0x0008, 0x0060);

			if (xi instanceof XpDicomObject) {
				XpDicomObject dobj = (XpDicomObject) xi;
				dobj.getValue(elem);
				if (elem.value != null)
					modality = elem.value.toString();
				app.configureKeyBoardAction() ;
			}
		}
        return modality;
    }

    /**
     * Updates the controls for the modality of the selected port.
     * In the 1x1 and 2x1 layouts the PET controls are toggled, in
     * any other (fusion) layout the fusion controls for the modality
     * are toggled. XA and RF frames also toggle the OEC controls.
     */ 
    private void enableDisableControlAsPerSelection()
    {
    	//don't need to do any thing in cine mode.
        final String modality = getModality();
        
        // The layout is matched by its toString name, so any layout other than 1x1 or 2x1 counts
        // as fusion.
        if( screen.getScreenLayout().toString().equalsIgnoreCase("1x1") || screen.getScreenLayout().toString().equalsIgnoreCase("2x1")){
            SwingUtilities.invokeLater(new Runnable(){
                public void run(){
                    if(screen.getCine()) return ;
                    if(modality!=null)
                    {
                        // PT pulses PETLoad on then off, while any other modality pulses off then
                        // on, so listeners can tell the two cases apart by the final value.
                        if(modality.equalsIgnoreCase("PT")){
                            screen.putClientProperty("PETLoad", "on");
                            screen.putClientProperty("PETLoad", "off");
                            app.configureKeyBoardAction() ;
                        }
                        else {
                            screen.putClientProperty("PETLoad", "off");
                            screen.putClientProperty("PETLoad", "on");
                            app.configureKeyBoardAction() ;
                        }
                    }
                }
            });
        }
        else {
        		SwingUtilities.invokeLater(new Runnable(){
                public void run(){
                    if(modality == null || modality.equals("") || screen.getCine()) return ;
                    // For example, a modality of "pt" pulses the property "Fusion.PT".
                    screen.putClientProperty("Fusion." +  modality.toUpperCase(), "on");	
                    screen.putClientProperty("Fusion." + modality.toUpperCase(), "off");
                    app.configureKeyBoardAction() ;
                }
            });
        }
        
        // detect XA or RF
        
		if (modality != null && ( modality.equalsIgnoreCase("XA")||modality.equalsIgnoreCase("RF")))
		{
			// The OEC controls are pulsed only when the screen has a frame capability that
			// currently holds a frame.
			FrameCapable frCap = (FrameCapable) screen.getCapable(FrameCapable.class.getName());
			if (frCap != null)
			{
				XpImage img = frCap.getFrame();
				if (img != null)
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							screen.putClientProperty("OECLoad", "on");
							screen.putClientProperty("OECLoad", "off");
							app.configureKeyBoardAction();
						}
					});
				}
			}
		}
    }    
}
