package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.XjVolume;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMVolume;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Manual test panel: a REFORMAT viewport on the left, orientation buttons on top, and a tabbed
 * control panel on the right.
 */
public class T3DTester extends JPanel
{
	private T3DComponent t3dComponent = null;
	private T3DViewport vp = null;

	private XjVolume vol = null;

	/**
	 * Load a volume and display it
	 */
	private void loadVolume( String[] params )
	{
		// Null params load nothing; main passes null when run without arguments.
		if( params != null )
		{
			// Volume
			DMSession dms = new DMSession( params );
			// Only the first related series is used; an empty result throws
			// ArrayIndexOutOfBoundsException.
			DMObject [] dmo = dms.getRelated("series");
			vol = DMVolume.buildVolume(
					"DMObjectVolume",
					new Object[] { dmo[ 0 ] } );
			vp.setVolume( vol );
			
			// viewPane is a field initializer, so it exists before the constructor body runs.
			viewPane.setVolume( vol );
		}// if loading something.
	}// loadVolume()

	/**
	 * Create the test program
	 */
	public T3DTester( String[] params )
	{
		// Main layout is border.
		setLayout( new BorderLayout() );

		// Create a T3D view
   		vp = new T3DViewport();
   		t3dComponent = vp.getT3DComponent();
   		
   		vp.setRenderStyle( "REFORMAT" );
		vp.setPreferredSize( new Dimension( 512, 512 ));

		vp.getT3DComponent().add( 
			new OrientationCubeVc( vp.getT3DComponent() ) );

		add( vp, BorderLayout.BEFORE_LINE_BEGINS );

		// Create a tool bar.
		JToolBar tb = new JToolBar();

		// Create a bunch of orientation buttons.
		ViewResetAction sAction = new ViewResetAction( "S" );
		ViewResetAction iAction = new ViewResetAction( "I" );
		ViewResetAction aAction = new ViewResetAction( "A" );
		ViewResetAction pAction = new ViewResetAction( "P" );
		ViewResetAction lAction = new ViewResetAction( "L" );
		ViewResetAction rAction = new ViewResetAction( "R" );

		// Set the targets.
		sAction.setTarget( t3dComponent );
		iAction.setTarget( t3dComponent );
		aAction.setTarget( t3dComponent );
		pAction.setTarget( t3dComponent );
		lAction.setTarget( t3dComponent );
		rAction.setTarget( t3dComponent );

		// Add buttons using those actions in the tool bar.
		JButton sB = new JButton( sAction );
		JButton iB = new JButton( iAction );
		JButton aB = new JButton( aAction );
		JButton pB = new JButton( pAction );
		JButton lB = new JButton( lAction );
		JButton rB = new JButton( rAction );

		tb.add( sB );
		tb.add( iB );
		tb.add( aB );
		tb.add( pB );
		tb.add( lB );
		tb.add( rB );
		tb.addSeparator();

		// Create a toggle button to show control panel
		final AbstractButton ctrlToggle = new JToggleButton( 
			"Control", true );


		// Create a tab panel for a bunch of stuff
		buildControlPanel();
		// buildControlPanel must run before this line and before the toggle listener, both of
		// which use ctrl.
		add( ctrl, BorderLayout.AFTER_LINE_ENDS );

		// Add listener for control hiding and showing
		ctrlToggle.addActionListener( new ActionListener()
			{
			public void actionPerformed( ActionEvent e )
			{
				ctrl.setVisible( ctrlToggle.isSelected() );
			}
			} );

		// Finish the toolbar.
		tb.add( ctrlToggle );
		add( tb, BorderLayout.PAGE_START );

		// Loading is deferred to the event thread until construction has finished.
		SwingUtilities.invokeLater( new Runnable()
			{
			public void run()
				{
				loadVolume( params );
				}
			});
	}// ctor

	/**
	 * Build the control panel
	 */
	private void buildControlPanel()
	{
		ctrl = new JTabbedPane();

		// Browse panel creation
		buildBrowsePanel();
		ctrl.addTab( "File", browsePane );

		// View panel creation
		ctrl.addTab( "T3D View", viewPane );
		// t3dComponent is assigned at the start of the constructor, which must stay before
		// buildControlPanel.
		viewPane.setT3D( t3dComponent );

		// Seg panel
		buildSegPanel();
		ctrl.addTab( "Analyze", processingPane );
	}// buildControlPanel()

	// Control pane
	JTabbedPane ctrl;

	// T3D view control pane
	T3DControlPanel viewPane = new T3DControlPanel();

	// A pane for segmentation actions
	JPanel processingPane;

	JLabel origInfo = new JLabel();
	JLabel xvInfo = new JLabel();
	JLabel yvInfo = new JLabel();
	JLabel zvInfo = new JLabel();
	
	JTextField eyex = new JTextField();
	JTextField eyey = new JTextField();
	JTextField eyez = new JTextField();

	JTextField lookx = new JTextField();
	JTextField looky = new JTextField();
	JTextField lookz = new JTextField();

	JTextField upx = new JTextField();
	JTextField upy = new JTextField();
	JTextField upz = new JTextField();

	JTextField vcFront = new JTextField();
	JTextField vcBack = new JTextField();

	JTextField vh = new JTextField();
	JTextField asp = new JTextField();

	JTextField seriesPath = new JTextField();



	// Browsing pane
	JPanel browsePane;

	/**
	 * Construct a file system browsing pane.
	 */
	private void buildBrowsePanel()
	{
		browsePane = new JPanel( new BorderLayout( 10, 10 ) );

		// Create a button panel
		JPanel south = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );

		// Create some actions
		JButton loadDataButton = new JButton( "Load Series" );
		JButton saveStButton = new JButton( "Save State" );
		JButton restoreStButton = new JButton( "Restore State" );

		// Put the buttons in the panel
		south.add( loadDataButton );
		south.add( saveStButton );
		south.add( restoreStButton );

		// Put the panel in this pane
		browsePane.add( south, BorderLayout.PAGE_END );

		// Create a file chooser
		final JFileChooser browser = new JFileChooser( 
			"/thesource/images" );
		browser.setDialogType( JFileChooser.SAVE_DIALOG );
		browser.setControlButtonsAreShown( false );
		browser.setPreferredSize( new Dimension( 256, 256 ) );
		browser.setDialogTitle( "" );
		browser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );

		// Put the file chooser in this panel
		browsePane.add( browser );

		// Add listeners
		
		// On loads, load the selected series directory.
		loadDataButton.addActionListener( new ActionListener()
			{
			public void actionPerformed( ActionEvent e )
				{
				// Nothing is loaded until a folder or file is selected.
				if( browser.getSelectedFile() == null ) return;
				String path = browser.getSelectedFile().
					getAbsolutePath();
				File selection = new File( path );
				// When a file is chosen, its name is cut off to load the containing directory. For
				// example, /a/b/img.dcm becomes /a/b/ with the trailing separator kept.
				if( !selection.isDirectory() )
					{
					path = path.substring( 
						0, path.lastIndexOf( 
							selection.getName() ) );
					}// if
				System.out.println( "Loading " + path );
				loadVolume( new String[] { "file", path } );
				}// actionPerformed()
			}// ActionListener
			);
		// State saving
		saveStButton.addActionListener( new ActionListener()
			{
			public void actionPerformed( ActionEvent e )
				{
				// The state is written as t3d.xml in the chooser's current directory, replacing
				// any existing file, and copied in 1024-byte chunks until read reports no more
				// bytes.
				InputStream is = vp.getT3DState();
				try
					{
					// Write to same directory.
					OutputStream os = new FileOutputStream(
						browser.getCurrentDirectory().
						getAbsolutePath() +
						File.separator + "t3d.xml" );
					byte[] buf = new byte[ 1024 ];
					int n = 0;
					while( ( n = is.read( buf ) ) > 0 )
						{
						os.write( buf, 0, n );
						}// while
					os.close();
					}
				catch( IOException ex )
					{
					ex.printStackTrace();
					}// catch

				}// actionPerformed()
			} );
		// State restoration
		restoreStButton.addActionListener( new ActionListener()
			{
			public void actionPerformed( ActionEvent e )
				{
				if( browser.getSelectedFile() == null ) return;
				try
					{
					// Restore reads whatever file is selected, which need not be the t3d.xml
					// written by Save.
					InputStream is = new FileInputStream(
						browser.getSelectedFile() );
					vp.setT3DState( is );
					}
				catch( FileNotFoundException ex )
					{
					ex.printStackTrace();
					
					}// catch()
				}// actionPerformed()
			} );
	}// buildBrowsePanel()

	/**
	 * Construct a panel for description and execution for some
	 * algorithm for segmentation or other postprocessing work.
	 */
	private void buildSegPanel()
	{	
		processingPane = new JPanel();

		JButton bbox = new JButton( "Bounding Box" );
		bbox.setEnabled( false );
		processingPane.add( bbox );
		
		bbox.addActionListener( new ActionListener()
			{
			public void actionPerformed( ActionEvent e )
				{
				}
			} );

	}// buildSegPanel()

	/**
	 * Test stub
	 */
	public static void main( String[] args )
	{
		JFrame frame = new JFrame( "T3D Manual Tester" );

		final T3DTester demo = new T3DTester( 
			( args.length > 0 )
				? new String[] { "file", args[ 0 ] }
				: null 
				);

		frame.setLocation( 0, 0 );
		frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
		frame.setContentPane( demo );
		frame.pack();

		frame.setVisible( true );

	}// main()
	
}// class T3DTester
