/*
 * A Swing overlay that draws a draggable 3D cursor over a rendered view and keeps it in step with
 * a shared Cursor3DModel. To draw, compute() projects the model's RAS point to screen coordinates
 * through the engine's camera; when the user drags, the screen position is turned back into RAS
 * and written to the model. Model changes arrive through CursorChangeListener and go to
 * updateCursor, which may move the camera so the cursor stays visible. driving_ is set in
 * mousePressed and cleared in mouseReleased, and while it is set, model events and paint-time
 * recomputation are skipped. The static activeVc is shared by all instances and decides
 * out-of-object painting and hit-testing.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.idc.T3DDepthCapable;
import com.ge.med.idc.T3DRenderStyleCapable;
import com.ge.med.idc.T3DRenderedState;
import com.ge.med.idc.XjVolume;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.jnu.geom.GeomUtils;
import com.ge.med.jnu.geom.VolumeUtils;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpVisualComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.RoundRectangle2D;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputListener;

public class Cursor3DVc extends XpVisualComponent implements MouseInputListener {

	/**
	 * Set to the instance that last received a mouse press; the code here never resets it to null.
	 */
	static Cursor3DVc activeVc = null;

	protected Cursor3DModel cursorModel_;

	private static final Color ON_PLANE_COLOR = Color.CYAN;
	
	private static final Color PROJECTION_COLOR = Color.RED;

	protected T3DCapable engine_;

	protected CPoint cursorPositionScreen = new CPoint((byte) 1);

	private boolean paintBounds_;

	public Cursor3DVc(Cursor3DModel cursorModel, T3DCapable engine) {
		cursorModel_ = cursorModel;
		engine_ = engine;
		setCursor(java.awt.Cursor
				.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
		// The same listener instance must be used here and in setCursorModel, or
		// removeChangeListener would not detach it.
		cursorModel_.addChangeListener(getCursorChangeListener());
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// The projection depends on the component size, so the screen centre must be
				// recomputed after a resize.
				compute(getWidth(), getHeight());
				repaint();
			}
		});
		enableMouse();
	}

	private ChangeListener cursorListener_;

	/**
	 * Created lazily and cached, so every call returns the one instance that was registered with
	 * the model.
	 */
	protected ChangeListener getCursorChangeListener() {
		if (cursorListener_ == null) {
			cursorListener_ = new CursorChangeListener();
		}
		return cursorListener_;
	}

	protected class CursorChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			// While this view is dragging, it is itself the source of the model changes, so
			// reacting here could move the camera under the mouse.
			if (!driving_) {
				updateCursor();
			}
		}
	}

	/**
	 * Runs only when auto-paging is on. For the VOLUME render style the camera is translated only
	 * when the cursor's projection comes within CURSOR_JUMP_TOL pixels of an edge. Otherwise the
	 * camera slides along its view direction so the look plane passes through the cursor's depth.
	 * Example: look (0,0,0), eye (0,0,-10), cursor (3,4,2): the unit view vector is (0,0,1) and
	 * the shift is 2, so look becomes (0,0,2) and eye becomes (0,0,-8).
	 */
	private void updateCursor() {
		if (isAutoPage()) {
			if (engine_ != null) {
				if(engine_ instanceof T3DRenderStyleCapable) {
					T3DRenderStyleCapable trc = (T3DRenderStyleCapable) engine_;
					if("VOLUME".equals(trc.getRenderStyle())) {
						compute(getWidth(), getHeight());
						// Edge test on the projection made with the current camera; with width
						// 400, centerx_ 397 is at least 395, so the camera jumps.
						if (centerx_ < CURSOR_JUMP_TOL || centerx_ >= getWidth() - CURSOR_JUMP_TOL || centery_ < CURSOR_JUMP_TOL
								|| centery_ >= getHeight() - CURSOR_JUMP_TOL) {
							double look[] = cursorModel_.getPoint(null).generateArray();
							double oldlook[] = engine_.getLookPoint(null);
							double oldeye[] = engine_.getEyePoint(null);
							double view[] = new double[3];
							view[0] = oldlook[0] - oldeye[0];
							view[1] = oldlook[1] - oldeye[1];
							view[2] = oldlook[2] - oldeye[2];
							// Keeps the eye-to-look offset unchanged while putting the look point
							// on the cursor, so the view direction and distance are preserved.
							oldeye[0] = look[0] - view[0];
							oldeye[1] = look[1] - view[1];
							oldeye[2] = look[2] - view[2];
							engine_.setCamera(oldeye, look, engine_.getUp(null));
						}
						// The VOLUME style never applies the depth shift below.
						return;
					}					
				}
				JnVector3d displacement = new JnVector3d();
				displacement.set(cursorModel_.getPoint(null));
				JnVector3d look = new JnVector3d(engine_.getLookPoint(new double[3]));
				displacement.sub(look);
				JnVector3d viewVector = new JnVector3d();
				viewVector.set(look);
				JnVector3d eye = new JnVector3d(engine_.getEyePoint(new double[3]));
				viewVector.sub(eye);
				viewVector.normalize();
				double shift = displacement.dot(viewVector);
				look.scaleAdd(shift, viewVector);
				eye.scaleAdd(shift, viewVector);
				double up[] = engine_.getUp(new double[3]);
				// compute() here still uses the camera from before this update, so the edge test
				// reflects what is currently shown.
				compute(getWidth(), getHeight());
				if (centerx_ < CURSOR_JUMP_TOL || centerx_ >= getWidth() - CURSOR_JUMP_TOL || centery_ < CURSOR_JUMP_TOL
						|| centery_ >= getHeight() - CURSOR_JUMP_TOL) {
					look.set(cursorModel_.getPoint(null));
					eye.set(look);
					// viewVector is unit length, so in this branch the eye ends up exactly one
					// unit behind the cursor along the view direction.
					eye.scaleAdd(-1.0, viewVector);
				}
				engine_.setCamera(eye.generateArray(), look.generateArray(), up);
			}
		}
	}


	protected boolean enabled_;

	/**
	 * contains() also reads enabled_, so a disabled view never hit-tests true.
	 */
	public final void disableMouse() {
		enabled_ = false;
		removeMouseListener(this);
		removeMouseMotionListener(this);
	}

	public final void enableMouse() {
		addMouseListener(this);
		addMouseMotionListener(this);
		enabled_ = true;
	}

	public void mouseClicked(MouseEvent e) {
	}

	private static final Stroke STROKE_OUTER = new BasicStroke(3f);

	private static final Stroke STROKE_INNER = new BasicStroke(1.5f);

	private static final int CURSOR_JUMP_TOL = 5;

	/**
	 * A depth-capable engine picks the surface under the pixel, and a null result means nothing
	 * was hit; mouseDragged treats that as out of object. Without one, the pixel is unprojected at
	 * display depth 0 with the camera and view height.
	 */
	protected CPoint computeNewCursorPosition(int scx, int scy, int w, int h) {
		double newCursorRAS[];
		
		T3DDepthCapable tdc = (T3DDepthCapable) engine_.getCapable("com.ge.med.idc.T3DDepthCapable");
		if (tdc != null) {
			double ras[] = new double[3];
			double result[] = tdc.getRASCoords(scx, scy, ras);
			return result==null ? null : new CPoint(ras[0],ras[1],ras[2],(byte) 2);
		}
		newCursorRAS = GeomUtils.DisplayToRAS(new int[] { scx, scy, 0 },
				engine_.getEyePoint(null), engine_.getLookPoint(null),
				engine_.getUp(null), engine_.getViewHeight(), w, h, new double[3]);
		return new CPoint(newCursorRAS, (byte) 2);
	}

	public void mouseDragged(MouseEvent e) {
		// Subtracting the press offset keeps the grab point fixed relative to the cursor centre
		// instead of snapping the centre to the mouse.
		int cx = e.getX() - offsetX_;
		int cy = e.getY() - offsetY_;
		// Drags whose cursor centre would fall outside the component are ignored entirely, leaving
		// the cursor where it was.
		if (!(cx >= 0 && cx < getWidth() && cy >= 0 && cy < getHeight())) {
			return;
		}
		// When bounds checking is on, the depth-0 projection of the pixel must lie inside the
		// engine's world box, or the drag step is dropped.
		if (engine_ != null && isCheckingWorldBounds()) {
			double projectionRAS[] = GeomUtils.DisplayToRAS(new int[] { cx, cy,
					0 }, engine_.getEyePoint(null), engine_.getLookPoint(null),
					engine_.getUp(null), engine_.getViewHeight(), getWidth(), getHeight(),
					new double[3]);
			double ulc[] = new double[3];
			double xside[] = new double[3];
			double yside[] = new double[3];
			double zside[] = new double[3];
			engine_.getWorldBounds(ulc, xside, yside, zside);
			if (!VolumeUtils.isInVolume(projectionRAS, ulc, xside, yside, zside,
					new int[]{1,1,1})) {
				return;
			}
		}
		CPoint pt = computeNewCursorPosition(cx, cy, e.getComponent()
				.getWidth(), e.getComponent().getHeight());
		// Only continuous mode writes to the model during the drag; otherwise only the on-screen
		// position moves, and mouseReleased commits it.
		if (isContinuousUpdateEnabled()) {
			if (pt == null) {
				System.err.println("Out of Object!!!!!!!!!!!");
				cursorModel_.setOutOfObject(true);
			} else {
				cursorModel_.setOutOfObject(false);
				cursorModel_.setPoint((new CPoint(pt.generateArray(),
						(byte) 2)));
			}
		}
		// Stored because paintComponent skips compute() while driving_, so painting follows the
		// mouse.
		centerx_ = cx;
		centery_ = cy;
		repaint();
	}
	
	boolean checkWorldBounds_ = true;
	
	public boolean isCheckingWorldBounds() {
		return checkWorldBounds_;
	}
	
	public void setCheckingWorldBounds(boolean b) {
		checkWorldBounds_ = b;
	}

	int offsetX_, offsetY_;

	boolean driving_ = false;

	/**
	 * Offset from the cursor centre to the press point. Example: centre (100,100), press at
	 * (104,98) gives offset (4,-2); a later drag at (150,150) then puts the centre at (146,152).
	 */
	public void mousePressed(MouseEvent e) {
		offsetX_ = e.getX() - centerx_;
		offsetY_ = e.getY() - centery_;
		driving_ = true;
		// driving_ is already true, so this view's own listener ignores the event this flag change
		// fires.
		cursorModel_.setValueIsAdjusting(true);
		activeVc = this;
		repaint();
	}

	/**
	 * Moves the cached listener from the old model to the new one; the current model must be
	 * non-null.
	 */
	public void setCursorModel(Cursor3DModel model) {
		cursorModel_.removeChangeListener(getCursorChangeListener());
		cursorModel_ = model;
		cursorModel_.addChangeListener(getCursorChangeListener());
	}

	public Cursor3DModel getCursorModel() {
		return cursorModel_;
	}

	public void mouseReleased(MouseEvent event) {
		if (!isContinuousUpdateEnabled()) {
			// Uses the last dragged screen position and commits the point with adjusting false in
			// one setPoint call. If the pick misses, only the adjusting flag is cleared.
			CPoint pt = computeNewCursorPosition(centerx_, centery_, event.getComponent()
					.getWidth(), event.getComponent().getHeight());
			if (pt != null) {
				cursorModel_.setPoint((new CPoint(pt.x, pt.y, pt.z, (byte) 2)),
						false);
			} else {
				cursorModel_.setValueIsAdjusting(false);
			}
			repaint();
		} else {
			cursorModel_.setValueIsAdjusting(false);
			compute(getWidth(), getHeight());
			repaint();
		}
		// Cleared last, so events fired by the setPoint calls above are still ignored by this
		// view's listener.
		driving_ = false;
	}

	static final Color SHADOW_COLOR = Color.BLACK;
	static final Color OOO_COLOR = new Color(255, 128, 64);
	
	protected int centerx_, centery_;

	protected boolean fastPaint_;
	
	protected Color offPlaneCursorColor_ = PROJECTION_COLOR;

	public void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		Graphics2D g2d = (Graphics2D) graphics;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
				RenderingHints.VALUE_STROKE_PURE);
		// While dragging, or when out of object, the last screen position is kept instead of
		// re-projecting the model point.
		if (!driving_ && !cursorModel_.isOutOfObject()) {
			compute(getWidth(), getHeight());
		}
		// Views other than the active one fill themselves blue when the model is out of object and
		// no drag is in progress.
		if (!driving_ && cursorModel_.isOutOfObject() && activeVc != this) {
			graphics.setColor(Color.BLUE);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			return;
		}
		g2d.translate(centerx_, centery_);
		float s = computeScale();
		g2d.scale(s, s);
		g2d.setColor(SHADOW_COLOR);
		g2d.setStroke(new BasicStroke(3 / s));
		g2d.draw(cursorShape_);
		double tol = 0.1;
		// delta_.z is the display depth from RAStoDisplay. Its square above 0.1, roughly |z| >
		// 0.32, marks the cursor as off the view plane; a drag without continuous updates also
		// uses the off-plane colour.
		if (delta_.z * delta_.z > tol
				|| !(isContinuousUpdateEnabled() || !driving_)) {
			g2d.setColor(offPlaneCursorColor_);
		} else {
			g2d.setColor(getCursorColor());
		}
		// VOLUME rendering always uses the normal cursor colour, overriding the off-plane choice.
		if (engine_ instanceof T3DRenderStyleCapable) {
			T3DRenderStyleCapable trc = (T3DRenderStyleCapable) engine_;
			if ("VOLUME".equals(trc.getRenderStyle())) {
				g2d.setColor(getCursorColor());
			}
		}
		if (cursorModel_.isOutOfObject()) {
			// The orange out-of-object colour is shown only on the view being dragged.
			if (activeVc == this) {
				g2d.setColor(OOO_COLOR);
			}
		}
		g2d.setStroke(new BasicStroke(1.5f / s));
		g2d.draw(cursorShape_);
		// Undoes the scale and translation so the Graphics is left as it was received.
		g2d.scale(1 / s, 1 / s);
		g2d.translate(-centerx_, -centery_);
	}

	protected float computeScale() {
		// The smaller dimension divided by 512, clamped to [0.7, 1]. Example: 300x400 gives 0.586,
		// clamped to 0.7; 1024x800 gives 1.56, clamped to 1.
		return (float) Math.min(Math.max(Math.min(getWidth(), getHeight())
				/ 512f, 0.7), 1);
	}

	/**
	 * Hit-tests the bounding box of the cursor shape in unscaled shape coordinates, so Swing
	 * treats only points near the cursor as inside this component.
	 */
	public boolean contains(int x, int y) {
		if (!enabled_) {
			return false;
		}
		float scale = computeScale();
		if (cursorModel_ == null
				|| ((activeVc != this && cursorModel_.isOutOfObject()))) {
			return false;
		}
		return cursorShape_.getBounds2D().contains((x - centerx_) / scale,
				(y - centery_) / scale);
	}

	/**
	 * Holds the full display coordinates from the last compute(), including the depth in z that
	 * paintComponent reads.
	 */
	CPoint delta_ = new CPoint();
	
	private Shape cursorShape_ = APERTURE_SHAPE;
	
	private Color color_ = ON_PLANE_COLOR;

	public JnVector3d getDelta() {
		return delta_;
	}

	protected void compute(int w, int h) {
		CPoint ras = cursorModel_.getPoint(null);

		T3DCapable vp = engine_;
		double eyePt[] = vp.getEyePoint(null);
		double lookPt[] = vp.getLookPoint(null);
		double up[] = vp.getUp(null);
		
		// When the engine exposes its rendered camera, that camera is used so the cursor matches
		// the frame actually on screen rather than one not yet rendered.
		T3DRenderedState trs = (T3DRenderedState) vp.getCapable(T3DRenderedState.class.getCanonicalName());
		if(trs!=null) {
			eyePt = trs.getRenderedEyePoint(null);
			lookPt = trs.getRenderedLookPoint(null);
			up = trs.getRenderedUp(null);
		}
		
		double disp[] = GeomUtils.RAStoDisplay(ras.generateArray(), eyePt, lookPt, up, engine_.getViewHeight(), w,
				h, new double[3]);
		// Truncated toward zero, not rounded.
		centerx_ = (int) disp[0];
		centery_ = (int) disp[1];
		delta_.set(disp);

	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
	}

	public void setVolume(XjVolume volume) {
	}

	private boolean continuousUpdateEnabled_;
	
	protected boolean autoPage_;

	public void setContinuousUpdateEnabled(boolean enabled) {
		continuousUpdateEnabled_ = enabled;
	}
	
	public void setAutoPage(boolean b) {
		autoPage_ = b;
	}
	
	public boolean isAutoPage() {
		return autoPage_;
	}

	public boolean isContinuousUpdateEnabled() {
		return continuousUpdateEnabled_;
	}

	public void setCursorShape(Shape s) {
		cursorShape_ = s;
		repaint();
	}

	public boolean isDriving() {
		return driving_;
	}

	public Shape getCursorShape() {
		return cursorShape_;
	}
	
	public void setCursorColor(Color c) {
		color_ = c;
		repaint();
	}
	
	public Color getCursorColor() {
		return color_ ;
	}
	
	public void setOffPlaneCursorColor(Color c) {
		offPlaneCursorColor_ = c;
		repaint();
	}
	
	public Color getOffPlaneCursorColor() {
		return offPlaneCursorColor_;
	}
	
	/**
	 * Four diagonal segments running from 12 to 3 units out, leaving a 3-unit gap around the
	 * centre.
	 */
	static private final GeneralPath CROSS_SHAPE = new GeneralPath();

	static {
		float[][] x = new float[][] { { -12, -12, -3, -3 }, { 12, 12, 3, 3 },
				{ 12, -12, 3, -3 }, { -12, 12, -3, 3 }, };
		for (int i = 0; i < x.length; i++) {
			CROSS_SHAPE.moveTo(x[i][0], x[i][1]);
			CROSS_SHAPE.lineTo(x[i][2], x[i][3]);
		}
	}

	/**
	 * A cross shaped cursor
	 */
	public final static Shape X_SHAPE = CROSS_SHAPE;

	private final static int OUTER_RADIUS = 20;

	private final static int OUTER_STROKE = 6;

	private final static int INNER_STROKE = 4;

	private final static int INNER_HOLE = 4;

	/**
	 * A circle of radius 20 with ticks on each axis. Each tick runs from 4 to 8 units, then after
	 * a gap from 14 to 19.
	 */
	static private final GeneralPath APERTURE = new GeneralPath();

	static {
		APERTURE.moveTo(-INNER_HOLE, 0);
		APERTURE.lineTo(-INNER_HOLE - INNER_STROKE, 0);

		APERTURE.moveTo(-INNER_HOLE - INNER_STROKE - OUTER_STROKE, 0);
		APERTURE.lineTo(-OUTER_RADIUS + 1, 0);

		APERTURE.moveTo(INNER_HOLE, 0);
		APERTURE.lineTo(INNER_HOLE + INNER_STROKE, 0);

		APERTURE.moveTo(INNER_HOLE + INNER_STROKE + OUTER_STROKE, 0);
		APERTURE.lineTo(OUTER_RADIUS - 1, 0);

		APERTURE.moveTo(0, -INNER_HOLE);
		APERTURE.lineTo(0, -INNER_HOLE - INNER_STROKE);

		APERTURE.moveTo(0, -INNER_HOLE - INNER_STROKE - OUTER_STROKE);
		APERTURE.lineTo(0, -OUTER_RADIUS + 1);

		APERTURE.moveTo(0, INNER_HOLE);
		APERTURE.lineTo(0, INNER_HOLE + INNER_STROKE);

		APERTURE.moveTo(0, INNER_HOLE + INNER_STROKE + OUTER_STROKE);
		APERTURE.lineTo(0, OUTER_RADIUS - 1);
		APERTURE.append(new Ellipse2D.Float(-OUTER_RADIUS, -OUTER_RADIUS,
				OUTER_RADIUS * 2, OUTER_RADIUS * 2), false);
	}
	
	/**
	 * An aperture shaped cursor
	 */
	public final static Shape APERTURE_SHAPE = APERTURE;

	
	/**
	 * Filled in the static block below: crosshair arms from 2.5 to 8 units plus a 10x10 rounded
	 * square.
	 */
	static private final GeneralPath BULLS_EYE = new GeneralPath();

	/**
	 * A bull's eye shaped cursor
	 */
	public final static Shape TARGET_SHAPE = BULLS_EYE;
	
	static final  private int EYE_DIM = 8;
	
	static final private float HOLE_SIZE = 2.5f;
	
	static final private int EYE_RADIUS1 = 5;
	 
	static {
		
		BULLS_EYE.moveTo(-EYE_DIM, 0);
		BULLS_EYE.lineTo(-HOLE_SIZE, 0);

		BULLS_EYE.moveTo(HOLE_SIZE, 0);
		BULLS_EYE.lineTo(EYE_DIM, 0);
		
		BULLS_EYE.moveTo(0, -EYE_DIM);
		BULLS_EYE.lineTo(0, -HOLE_SIZE);

		BULLS_EYE.moveTo(0, HOLE_SIZE);
		BULLS_EYE.lineTo(0, EYE_DIM);
		
		BULLS_EYE.append(new RoundRectangle2D.Float(
				-EYE_RADIUS1, -EYE_RADIUS1,EYE_RADIUS1*2, EYE_RADIUS1*2,EYE_DIM,EYE_DIM), false);

	}
	
	private static final int DOT_RADIUS = 2;
	private final static int DOT_DIM = DOT_RADIUS+1;

	/**
	 * A 4x4 rounded rectangle whose corner arcs are 3 units wide.
	 */
	public final static Shape DOT_SHAPE = new RoundRectangle2D.Float(-DOT_RADIUS, -DOT_RADIUS, DOT_RADIUS*2, DOT_RADIUS*2,DOT_DIM,DOT_DIM);

}
