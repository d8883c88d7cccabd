/*
 * Shows a 512-by-512 Swing window holding a two-by-two multi-image viewport whose images and
 * rendering come from a remote render session. main checks for four arguments, opens the session
 * from host and port, fetches an image array by remote path, and builds the panel with the engine
 * name and the session. It closes the session when the window is closing. The constructor adds two
 * statistics ROIs at fixed pixel coordinates and one polygon ROI placed relative to the first
 * image's size.
 */
package com.ge.med.terra.jami.render.remote;

import com.ge.med.idc.XjImage;
import com.ge.med.terra.jami.XpMultiImageViewport;
import com.ge.med.terra.jami.remote.RmRenderSession;
import com.ge.med.terra.jami.remote.session.XmRenderSession;
import com.ge.med.terra.jami.roi.XpPolygonRoi;
import com.ge.med.terra.jami.roi.XpRectangularRoi;
import com.ge.med.terra.jami.roi.XpStatisticsRoi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class ClientServer2DTester extends JPanel
{
    /**
     * imgs must be non-empty, since the first image's width and height place the polygon; an empty
     * array throws before anything is added.
     */
    public ClientServer2DTester(String remoteEngine,RmRenderSession renderSession,XjImage[] imgs)
    {
        super();
        this.setLayout(new BorderLayout());
        this.setPreferredSize(new Dimension(512,512));
        
        XpMultiImageViewport vp = new XpMultiImageViewport(renderSession,remoteEngine);
        vp.setRowCol(2,2);
        
        XjImage[] images = imgs;
        
        int width  = images[0].getWidth();
        int height = images[0].getHeight();
        
        vp.setImages(images);
        
        XpStatisticsRoi sr1 = new XpRectangularRoi.Rectangle(new Rectangle2D.Double(100,100,256,128));
        vp.add(sr1);
        
        XpStatisticsRoi sr2 = new XpRectangularRoi.Ellipse(new Ellipse2D.Double(128,256,128,64));
        vp.add(sr2);
        
        // The points sit at fractions of the first image's size: for a 512-by-512 image they fall
        // at (307.2, 51.2) and (153.6, 307.2).
        Point2D[] pts = {new Point2D.Double(width*0.6,height*0.1), new Point2D.Double(width*0.3,height*0.6)};
        XpPolygonRoi plm = new XpPolygonRoi(pts);
        vp.add(plm);
        this.add(vp,BorderLayout.CENTER);
    }
    
    public static void main(String[] args)
    {
        JFrame jf = new JFrame("Client-Server 2D Tester");
        
        if (args.length < 4)
        {
            System.err.println("USAGE: ClientServer2DTester <Server IP Address> <Server Port Number> <Server-side render engine> <Remote volume-path>");
            return;
        }
        
        String imgPath = args[3];
        // A non-numeric port throws NumberFormatException, and the frame created above is then
        // never shown.
        int port = Integer.parseInt(args[1]);
                
        final RmRenderSession serverSession = new XmRenderSession(args[0],port);
        // The cast expects the server to answer the images request with an XjImage array; any
        // other type throws ClassCastException.
        XjImage[] imgs = (XjImage[]) serverSession.getRemoteData(new String[]{"images",imgPath});

        final ClientServer2DTester cst = new ClientServer2DTester(args[2],serverSession,imgs);
        jf.setContentPane(cst);
        jf.pack();
        jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        jf.setVisible(true);
        jf.addWindowListener(new WindowListener(){ public void windowActivated(WindowEvent e){}
                                                   public void windowClosed(WindowEvent e) {}  
                                                   // Swing delivers windowClosing to listeners before
                                                   // JFrame applies EXIT_ON_CLOSE, so the session is
                                                   // closed before the JVM exits.
                                                   public void windowClosing(WindowEvent e) {
                                                       System.out.println("Shutting down Session...");
                                                       serverSession.close();
                                                   }  
                                                   public void windowDeactivated(WindowEvent e) {} 
                                                   public void windowDeiconified(WindowEvent e) {} 
                                                   public void windowIconified(WindowEvent e) {}   
                                                   public void windowOpened(WindowEvent e) {}
        });
    }
}
