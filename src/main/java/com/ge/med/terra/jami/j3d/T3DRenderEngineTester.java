/*
 * Builds a Swing panel that loads the first series found under a file path into a volume, hands it
 * to a render engine, and lets the user run the engine's first multipass algorithm either pass by
 * pass or all at once. The engine writes straight into the int and short arrays behind the image
 * panel's RGB and luminance images, so each pass only needs a refresh and a repaint to show. The
 * pass counter passno is shared by step, drive and reset. A step taken at pass zero first calls
 * initRender, drive runs from zero until the algorithm returns zero, and reset zeroes the counter
 * and clears the buffers.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.MultipassAlgorithm;
import com.ge.med.idc.T3DRenderEngine;
import com.ge.med.idc.XjVolume;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMVolume;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class T3DRenderEngineTester extends JPanel
	implements KeyListener
{private static final int WIDTH=600;
private static final int HEIGHT=600;

private ImagePanel ip = new ImagePanel();

private T3DRenderEngine engine = null;

private BufferedImage dispimg_rgb = null;
private BufferedImage dispimg_lum = null;
/**
 * Index of the next pass to render; zero means the next step must call initRender first.
 */
private int passno = 0;


 public T3DRenderEngineTester(String imgpath)
 	{
 	super();
	setLayout(new BorderLayout());

	engine = new J3DRenderEngine();
	DMSession dms = new DMSession(
		new String[] { "file", imgpath }
		);
	// Only the first related series is used; an empty result throws ArrayIndexOutOfBoundsException
	// here.
	DMObject[] dmo = dms.getRelated("series");
	XjVolume xjvol = DMVolume.buildVolume(
		"DMObjectVolume",
		new Object[] { dmo[0] }
		);
	J3DVolumeModel vm = new J3DVolumeModel(xjvol);
	vm.init();
	engine.setVolumeModel(vm);
	engine.setRenderStyle("VOLUME");

	// ImagePanel sizes its blitter from the outer engine, so this call has to come after the
	// engine is created above.
	ip.setT3DOutput(WIDTH, HEIGHT);
	
	XpMedicalImage rgbimg =  ip.getBlitter().getRGBBuffer();
	XpMedicalImage lumimg =  ip.getBlitter().getLuminanceBuffer();

	dispimg_rgb = (BufferedImage)rgbimg.getPixelData();
	DataBufferInt databuf =(DataBufferInt)
		(dispimg_rgb.getRaster().getDataBuffer());
	// getData returns the raster's backing array itself, so the engine's writes land in the
	// displayed image without copying.
	int[] idata = databuf.getData();

	dispimg_lum = (BufferedImage)lumimg.getPixelData();
	DataBufferUShort lumbuf = (DataBufferUShort)
		(dispimg_lum.getRaster().getDataBuffer());
	short[] sdata = lumbuf.getData();
	engine.setOutput(idata, sdata,WIDTH, HEIGHT);

	ip.setPreferredSize(new Dimension(WIDTH, HEIGHT));
	ip.requestFocus();
	ip.addKeyListener(this);
	// Clicking the image gives it focus, so the space key then reaches keyReleased.
	ip.addMouseListener(new MouseAdapter()
		{
		public void mousePressed(MouseEvent e)
			{
			super.mousePressed(e);
			Component c = (Component)e.getSource();
			c.requestFocus();
			}
		});

	JPanel uipanel = new JPanel();
	add(ip, BorderLayout.CENTER);
	add(uipanel, BorderLayout.SOUTH);
	
	JButton stepButton         = new JButton("Step");
	JButton resetButton         = new JButton("Reset");
	JButton driveButton         = new JButton("Drive");
	JButton driveoneButton         = new JButton("Draw");
	final JComboBox cb = new JComboBox(engine.getSupportedRenderStyles());

	stepButton.setToolTipText("Press SPACE to advance 1 step");
	uipanel.add(stepButton);
	uipanel.add(resetButton);
	uipanel.add(driveButton);
	uipanel.add(driveoneButton);
	uipanel.add(cb);
	
	cb.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				System.err.println(">>> rstyle = "+cb.getSelectedItem());
				engine.setRenderStyle(""+cb.getSelectedItem());
				Object pbuffer = engine.getPixelBuffer();
				// The blitter mode follows the type of the engine's pixel buffer for the chosen
				// style: a short[] buffer selects mode 11, anything else mode 1.
				if(pbuffer instanceof short[])
					ip.setMode(11);
				else
					ip.setMode(1);
				}
			});
	
	resetButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				reset();
				}
			});
	
	stepButton.addActionListener(new ActionListener()
		{
		public void actionPerformed(ActionEvent e)
			{
			dostep();
			}
		});
	driveButton.addActionListener(new ActionListener()
		{
		public void actionPerformed(ActionEvent e)
			{
			drive();
			}
		});


	driveoneButton.addActionListener(new ActionListener()
		{
		public void actionPerformed(ActionEvent e)
			{
			drive_onestep();
			}
		});
	engine.clearBuffers();

 	} // T3DRenderEngineTester()

private class ImagePanel extends JPanel
	{
	private T3DImageBlitter ib = new T3DImageBlitter();
	public ImagePanel()
		{

		setUI(ib);

		XpImageRenderAttributes ira = ib.getImageRenderAttributes();
		ira.setWindowing(750.0,150.0);
		ib.setImageRenderAttributes(ira);
		
		}

	public void setMode(int mode)
		{
		ib.setMode(mode);
		}
	public void refresh()
		{
		ib.refreshImage();
		}

	public void setT3DOutput(int width, int height)
		{
		// getNumOutputs is read from the engine at call time, after the volume model and render
		// style are set.
		ib.updateSize(engine, engine.getNumOutputs(), width, height);
		setMode(1);
		}

	public T3DImageBlitter getBlitter()
		{
		return ib;
		}
	} // ImagePanel()


private void drive_onestep()
	{
		Runnable r = new Runnable()
			{
			public void run()
					{
					engine.initRender();

					// Draws with a single render call instead of stepping the multipass algorithm.
					engine.render(0);

					System.err.println("Done draw"+
						" simulation in"+
						" one step....");
					ip.refresh();
					repaint();
					}
			};
		Thread th = new Thread(r);
		th.start();
	}

private void drive()
	{
		Runnable r = new Runnable()
			{
			public void run()
					{
					MultipassAlgorithm ma = 
						engine.getMultipassAlgorithm(0);
					engine.initRender();

					int width = engine.getBufferWidth();			
					int height = engine.getBufferHeight();		
					Rectangle r = new Rectangle(0, 0, width, height);
					
					// Each drive starts from pass zero. For example, if render returns 2, 1 and
					// then 0, passes 0, 1 and 2 are drawn, each followed by a repaint, and passno
					// ends back at 0.
					passno = 0;
					int remsteps;
					do
						{
						remsteps = 
							ma.render(r, 0, passno);

						ip.refresh();
						repaint();
						passno++;
						}
					while(remsteps!=0);
					passno = 0;

					System.err.println("Done draw"+
						" simulation....");
					}
			};
		Thread th = new Thread(r);
		th.start();
	} // drive()

private void reset()
		{
		// Zeroing passno makes the next step call initRender again.
		passno = 0;
		engine.clearBuffers();
		ip.refresh();
		repaint();
		
		}

private void dostep()
	{

	MultipassAlgorithm ma = engine.getMultipassAlgorithm(0);
	
	// Only the first step of a sequence initializes the render. For example, after three steps
	// passno is 3, so the next step renders pass 3 on the existing state.
	if(passno==0) engine.initRender();
	
	int width = engine.getBufferWidth();
	int height = engine.getBufferHeight();
	Rectangle r = new Rectangle(0, 0, width, height);

	// The return value is only logged, and stepping continues on later presses whatever it is.
	int retval = ma.render(r, 0, passno);

	System.err.println(">>>> renderPass: passno="+passno
		+ "   return="+retval);
	passno++;

	ip.refresh();
	repaint();
	}

 public static void main(String[] args) {
 	JFrame jf = new JFrame("T3DRenderEngine Tester");
 	// The first argument is the image path; with no arguments this throws
 	// ArrayIndexOutOfBoundsException.
 	T3DRenderEngineTester tester = new T3DRenderEngineTester(args[0]);
	jf.setContentPane(tester);
	jf.pack();
	jf.setVisible(true);
	jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
 	}


public void keyPressed(KeyEvent e)
	{
	}

public void keyReleased(KeyEvent e)
	{
	int code = e.getKeyCode();
	// Space runs one step on key release, the same as the Step button.
	if(code==KeyEvent.VK_SPACE)
		{
		dostep();
		}
	}

public void keyTyped(KeyEvent e)
	{
	}

} // T3DRenderEngineTester()
