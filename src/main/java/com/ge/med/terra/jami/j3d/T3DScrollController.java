package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.idc.XjVolume;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMVolume;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.InputEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The class binds together various models related to the camera's view
 * frustrum.  These include the SlabLocationRangeModel, Cursor3DModel, and 
 * camera properties of a renderer.
 */
public class T3DScrollController
		{// Properties.
		/** Current location.*/
		private SlabLocationRangeModel locationModel_;

		/** The renderer.  This is a source of camera state, and
		 * the target of scrolling updates.*/
		private T3DCapable renderer_;

		/** Reference point of all view changes.  This is a source
		 * of point information for translation events.*/
		private Cursor3DModel refPoint_;

		// Listeners.
		protected PropertyChangeListener orientationChangeListener_;
		private ChangeListener refPointListener_;
		protected ChangeListener locationListener_;


		/**
		 * Constructor
		 * @param renderer interface which mediates changes to
		 * the view frustrum.
		 * @param locationModel An object representing the model's
		 * location.  This will mediate location changes.
		 * @param refPoint the reference point kept in step with
		 * the location.
		 */
		public T3DScrollController( T3DCapable renderer,
			SlabLocationRangeModel locationModel,
			Cursor3DModel refPoint )
			{
			// Remember the input values.
			locationModel_ = locationModel;
			renderer_ = renderer;
			refPoint_ = refPoint;

			// Check for null
			if( ( locationModel_ == null )
				|| ( refPoint_ == null )
				|| ( renderer_ == null ) )
				{
				// If any argument is null, no listener is registered and the controller does
				// nothing.
				return;
				}// if anything is null.

			// Location changes move the camera and reference point, reference point changes update
			// the slab model, and camera changes reset the plane normal.
			locationModel_.addChangeListener(
				getLocationListener() );
			refPoint_.addChangeListener(
				getReferencePointListener() );
			renderer_.addPropertyChangeListener(
				"camera",
				getOrientationChangeListener() );
			
			}// T3DScrollController()

		/**
		 * Lazy, so every call returns the same instance and the listener can be removed by that
		 * reference.
		 */
		private PropertyChangeListener getOrientationChangeListener()
			{
			if( orientationChangeListener_ == null )
				{
				orientationChangeListener_ = 
					new OrientationChangeListener();
				}// if no listener yet.

			return orientationChangeListener_;
			}// getOrientationChangeListener()

		/**
		 * Describes listener for orientation changes
		 */
		protected class OrientationChangeListener
		implements PropertyChangeListener
			{
			public void propertyChange( PropertyChangeEvent evt )
				{
				// The event source must be a T3DCapable. The normal is the unit view direction:
				// eye (0,0,10) and look (0,0,0) give (0,0,-10), which normalizes to (0,0,-1).
				T3DCapable t3d = (T3DCapable)evt.getSource();
				// Get the current direction of view and
				// use it as the plane normal of the
				// SlabLocationModel.
				double[] look = t3d.getLookPoint( null );
				double[] eye = t3d.getEyePoint( null );
				JnVector3d view = new JnVector3d(
					look[ 0 ] - eye[ 0 ],
					look[ 1 ] - eye[ 1 ],
					look[ 2 ] - eye[ 2 ] );
				view.normalize();
				locationModel_.setPlaneNormal( view );

				}// propertyChange()
			}// class OrientationChangeListener

		protected ChangeListener getReferencePointListener()
			{
			if( refPointListener_ == null )
				{
				refPointListener_ 
					= new ReferencePointListener();
				}// if
			return refPointListener_;
			}// getReferencePointListener()

		/**
		 * Describes a listener of reference point changes.
		 */
		protected class ReferencePointListener
		implements ChangeListener
			{
			/**
			 * Grab the new reference point and store it in the
			 * slab model.
			 */
			public void stateChanged( ChangeEvent e )
				{
				CPoint newPt = refPoint_.getPoint( null );
				locationModel_.setReferencePoint( newPt );
				}// stateChanged()
			}// ReferencePointListener

		/**
		 * Lazy accessor method
		 */
		protected ChangeListener getLocationListener()
			{
			if( locationListener_ == null )
				{
				locationListener_ = new LocationListener();
				}// if
			return locationListener_;
			
			}// getLocationListener()

		/**
		 * Moves the camera and the reference point along the
		 * plane normal when the location changes.
		 */
		protected class LocationListener
		implements ChangeListener
			{
			public void stateChanged( ChangeEvent e )
				{
				if( renderer_ == null )
					{
					return;
					}// if

				// off keeps the absolute look point, while look becomes its offset from the slab
				// reference point.
				JnVector3d look = new JnVector3d( 
					renderer_.getLookPoint( null ) );

				// Keep a copy of the current look point to
				// offset the camera from.
				JnVector3d off = new JnVector3d( 
					look.x, 
					look.y,
					look.z );
				
				look.sub( locationModel_.getReferencePoint() );
				JnVector3d normal = 
					locationModel_.getPlaneNormal();

				// Compute change in location by taking the
				// new location and subtracting the current
				// location along the normal.
				double t1 = 
					locationModel_.getValue() * 
					locationModel_.getStepSize();
				double t2 = look.dot( normal );

				double delta =  t1 - t2;

				// Changes of 0.001 or less leave the camera untouched and trigger no repaint.
				if( Math.abs( delta ) > 0.001 )
					{
					off.scaleAdd( delta, normal );
					// The first point lies one unit behind the new look point along the normal, so
					// the view direction is kept. The up vector is reused unchanged.
					renderer_.setCamera( 
						new double[]{
							off.x - normal.x,
							off.y - normal.y,
							off.z - normal.z},
						off.generateArray(),
						renderer_.getUp( null )
						);
					renderer_.repaint();
					}// if

				// Move the reference point. First get
				// current.

				// Now scroll along the normal.
				JnVector3d refPt = 
					locationModel_.getReferencePoint();
				// The new reference point is the slab reference plus value*stepSize along the
				// normal.
				refPt.scaleAdd(
					locationModel_.getValue() *
					locationModel_.getStepSize(),
					locationModel_.getPlaneNormal() );

				// Update the reference point model.
				refPoint_.setPoint( 
					new CPoint( 
						refPt.x, 
						refPt.y,
						refPt.z,
						(byte)2
						)
					);

				}// stateChanged()

			}// class LocationListener

		/**
		 * Test this class.
		 */
		public static void main( String[] args )
			{
			JFrame f = new JFrame();
			JPanel main = new JPanel( new BorderLayout() );
			f.setContentPane( main );

			T3DViewport port1 = new T3DViewport();
			port1.setRenderStyle( "MIP" );	
			port1.setPreferredSize( new Dimension( 512, 512 ) );
			main.add( port1 );

			JSlider locationSlider = new JSlider();
			
			// Without arguments, a fixed default series path is used.
			DMSession dms = new DMSession(
				"file",
				( args == null || args.length == 0 )
					?"/thesource/images/ThinClient/direct3d"
					:args[0],
				null );

			XjVolume xjv = DMVolume.buildVolume(
				"DMObjectVolume",
				new Object[] { dms.getRelated("series")[0] } );

			JPanel p = new JPanel();
			p.add( locationSlider );
			ViewResetAction sAction = new ViewResetAction( "S" );
        		ViewResetAction iAction = new ViewResetAction( "I" );
        		ViewResetAction aAction = new ViewResetAction( "A" );
        		ViewResetAction pAction = new ViewResetAction( "P" );
        		ViewResetAction lAction = new ViewResetAction( "L" );
        		ViewResetAction rAction = new ViewResetAction( "R" );
			JButton sB = new JButton( sAction );
			JButton iB = new JButton( iAction );
			JButton aB = new JButton( aAction );
			JButton pB = new JButton( pAction );
			JButton lB = new JButton( lAction );
			JButton rB = new JButton( rAction );
			sB.setMargin( new Insets( 0, 2, 0, 2 ) );
			iB.setMargin( new Insets( 0, 2, 0, 2 ) );
			lB.setMargin( new Insets( 0, 2, 0, 2 ) );
			rB.setMargin( new Insets( 0, 2, 0, 2 ) );
			aB.setMargin( new Insets( 0, 2, 0, 2 ) );
			pB.setMargin( new Insets( 0, 2, 0, 2 ) );
			p.add( sB );
			p.add( iB );
			p.add( aB );
			p.add( pB );
			p.add( lB );
			p.add( rB );
			main.add( p, BorderLayout.SOUTH );

			f.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
			f.setTitle( "T3DScrollController Demo" );
			f.pack();

			port1.setVolume( xjv );

			Cursor3DModel cursor = new DefaultCursor3DModel( port1 );
			System.err.println( cursor.getPoint( null ) );
			final T3DComponent t3d = port1.getT3DComponent();
			final Cursor3DVc cursorVc1 = new Cursor3DVc( cursor, t3d );
			final OrientationCubeVc cube = new OrientationCubeVc( t3d );
			
			((T3DTrackball)( (RetargetableMouseController)
				port1.getMouseController() )
				.getMouseController( InputEvent.BUTTON1_DOWN_MASK ) )
				.setCursor3D( cursor );

			f.setVisible( true );
			

			// The overlays are added and validated on the event thread after the frame is shown.
			SwingUtilities.invokeLater( new Runnable()
				{
				public void run()
					{
					t3d.add( cursorVc1 );
					t3d.add( cube );
					t3d.validate();
					}
				} );

			double[] look = t3d.getLookPoint( null );
			double[] eye = t3d.getEyePoint( null );
			JnVector3d view = new JnVector3d(
				look[ 0 ] - eye[ 0 ],
				look[ 1 ] - eye[ 1 ],
				look[ 2 ] - eye[ 2 ] );
			view.normalize();

			JnVector3d xv = new JnVector3d( 
				xjv.getXDirectionRAS( null ) );

			// The scroll range is given as twice the length of the volume's X direction vector.
			SlabLocationRangeModel scroll =
				new DefaultSlabLocationRangeModel(
					cursor.getPoint( null ),
					view,
					xjv,
					xv.length() * 2.0 );

			// The controller is not stored; it stays reachable only through the listeners it
			// registered.
			new T3DScrollController( t3d, scroll, cursor );

			cube.setTrackballEnabled( true );
			locationSlider.setModel( scroll );

			sAction.setCursor( cursor );
			iAction.setCursor( cursor );
			aAction.setCursor( cursor );
			pAction.setCursor( cursor );
			lAction.setCursor( cursor );
			rAction.setCursor( cursor );

			sAction.setTarget( t3d );
			iAction.setTarget( t3d );
			aAction.setTarget( t3d );
			pAction.setTarget( t3d );
			lAction.setTarget( t3d );
			rAction.setTarget( t3d );

			}// main()

		}// class T3DScrollController
