/*
 * Turns 2D render commands into compact byte messages and back, for both ends of a remote link. On
 * the client, remoteCommand packs an RmCommand's arguments into a per-command byte array whose
 * first byte is the command id. It passes that array to a RemoteCaller and decodes the reply into
 * a Boolean, Integer, byte array or Class array. On the server, processCommand reads the same
 * layout into a shared argument array, runs it on the RmServer2DEngine made by createEngine, and
 * encodes the result into a ByteBuffer. Both sides must agree on each command's byte offsets,
 * which are mirrored between the two switches.
 */
package com.ge.med.terra.jami.render.remote;

import com.ge.med.terra.jami.CodecUtils;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.image.XjMedicalImage;
import com.ge.med.terra.jami.remote.RmCommand;
import com.ge.med.terra.jami.remote.RmServerDataManager;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Encodes 2D render commands into byte messages sent through a RemoteCaller,
 * and decodes incoming byte messages for execution on a server-side
 * RmServer2DEngine.
 */
public class Rm2DDispatcher implements Rm2DClientServerIF
{
    /**
     * Carries one request message to the other side and returns its reply bytes; remoteCommand
     * calls it with offset 0 and the full length of the command's buffer.
     */
    public static interface RemoteCaller {    
        byte[] call(byte[] in_args,int offset,int length);
    }

    private RemoteCaller caller = null;
    private RmServer2DEngine server_engine = null;
    /**
     * Server-side render attributes, overwritten by each command 7 and then handed to the engine.
     */
    private XpImageRenderAttributes ira = new XpImageRenderAttributes();
    private XpImage[] images = null;
    /**
     * Starts at -1 so that, together with the null images check, the first set-image command loads
     * its set.
     */
    private int curImgSetID = -1;
    /**
     * Each buffer serves one command and is reused across calls: byte 0 gets the command id and
     * the payload follows. Sizes match the layout, e.g. rendering_args is 1 + 4 (layer) + 4 (pass)
     * + 1 (type) = 10.
     */
    private byte[] rendering_args  = new byte[10];
    private byte[] setOutput_args  = new byte[9];
    private byte[] clearBuffers_args  = new byte[1];
    private byte[] setImage_args  = new byte[9];
    private byte[] suppMpass_args = new byte[1];
    private byte[] imgLayer_args = new byte[1];
    private byte[] setFitVp_args = new byte[2];
    private byte[] setClipGraph_args = new byte[2];
    private byte[] setImgLayer_args = new byte[5];
    private byte[] getFitVp_args = new byte[1];
    private byte[] getNumImgLayers_args = new byte[1];
    /**
     * One id byte, six 8-byte doubles and one 4-byte int at offset 25: 1 + 48 + 4 = 53.
     */
    private byte[] attribute_args = new byte[53];
    /**
     * Reused for every decoded command; slots a command does not write keep values from earlier
     * commands.
     */
    private Object[] server_args = new Object[10];
    /**
     * Holds small server replies and grows only when the multi-pass class list needs more room.
     * Returned ByteBuffers wrap it, so a reply must be read before the next processCommand call.
     */
    private byte[] outbuffer = new byte[1024*4];

    public Rm2DDispatcher(RemoteCaller c)
    {
        caller = c;
    }
    
    /**
     * Each call replaces the current engine with a new RmServer2DEngine and returns that engine's
     * id; the name argument is not read here.
     */
    public int createEngine(String rengine)
    {
        server_engine = new RmServer2DEngine();
        return server_engine.getServer2DEngineId();
    }

    /**
     * createEngine must have run first, since server_engine starts null. Commands 2, 4, 7, 8, 9,
     * 11 and 12 return null, as does any id the switches do not list, which is still passed to the
     * engine.
     */
    public ByteBuffer processCommand(byte[] in)
    {
        byte cmdId = in[0];
        
        switch(cmdId)
        {
            case 1: { // render

                int renderOutputLayer = CodecUtils.getInt(in,1);
                int passno = CodecUtils.getInt(in,5);
                // Layout: layer at bytes 1 to 4, pass number at bytes 5 to 8 and render type at
                // byte 9, as written by remoteCommand.
                byte renderType = in[9];
                
                server_args[0] = new Integer(renderOutputLayer);
                server_args[1] = new Integer(passno);
                server_args[2] = new Byte(renderType);
            }
            break;
            case 9: { // set output resolution

                int w = CodecUtils.getInt(in,1);
                int h = CodecUtils.getInt(in,5);
                
                server_args[0] = new Integer(w);
                server_args[1] = new Integer(h);
            }
            break;
            case 4: { // set image

                int setId = CodecUtils.getInt(in,1);
                int id = CodecUtils.getInt(in,5);
                
                // The set is fetched again only when the set id changes, so consecutive images
                // from one set reuse the loaded array.
                if ((images == null) || (curImgSetID != setId))
                {
                    curImgSetID = setId;
                    loadImageSet(curImgSetID);
                }
                
                if (images != null) server_args[0] = images[id];
            }
            break;
            case 3:
            case 6:
            case 5:
            case 10:
                // No args here.
            break;
            case 7: { // image render attributes

                double angle = CodecUtils.getDouble(in,1);
                double panX  = CodecUtils.getDouble(in,9);
                double panY  = CodecUtils.getDouble(in,17);
                int pSize    = CodecUtils.getInt(in,25);
                double wl    = CodecUtils.getDouble(in,29);
                double ww    = CodecUtils.getDouble(in,37);
                double zoom  = CodecUtils.getDouble(in,45);
                
                ira.setAngle(angle);
                ira.setPan(panX,panY);
                ira.setPresentationSizeMode(pSize);
                // setWindowing takes width before level, while the message carries level at offset
                // 29 and width at offset 37.
                ira.setWindowing(ww,wl);
                ira.setZoom(zoom);
                server_args[0] = ira;
            }
            break;
            case 11: 
                // No args here.
            break;
            case 8: { // clip graphics

                boolean graphics = CodecUtils.getBoolean(in,1);
                server_args[0] = new Boolean(graphics);
            }
            break;
            case 2: { // set fit to viewport
            
                boolean fit = CodecUtils.getBoolean(in,1);
                server_args[0] = new Boolean(fit);
            }
            break;
            case 12: { // set image layer
            
                int layer = CodecUtils.getInt(in,1);
                server_args[0] = new Integer(layer);
            }
            break;
        }

        RmCommand rmcmd = new RmCommand(cmdId,server_args);

        Object retval = server_engine.executeCommand(rmcmd);

        ByteBuffer xm_retval = null;

        switch(cmdId)
        {
            case 1: {
            
                // The engine's render result is a pair holding the valid length and the encoded
                // bytes; only the first pblen bytes are returned.
                Object[] retvals = (Object[]) retval;
                int pblen        = ((Integer)retvals[0]).intValue();
                byte[] pbencode  = (byte[])retvals[1];
                
                xm_retval = ByteBuffer.wrap(pbencode,0,pblen);
            }
            break;
            case 3: { // get fit to viewport
            
                boolean ftvp = ((Boolean) retval).booleanValue();
                CodecUtils.putBoolean(outbuffer,0,ftvp);
                xm_retval = ByteBuffer.wrap(outbuffer,0,1);
            }
            break;
            case 6: { // get number of image layers
            
                int layers = ((Integer)retval).intValue();
                CodecUtils.putInt(outbuffer,0,layers);
                xm_retval = ByteBuffer.wrap(outbuffer,0,4);
            }
            break;
            case 5: { // get image layer
            
                int layer = ((Integer)retval).intValue();
                CodecUtils.putInt(outbuffer,0,layer);
                xm_retval = ByteBuffer.wrap(outbuffer,0,4);
            }
            break;
            case 10: { // get supported multi-pass algorithms

                String mpass_ret = "";

                // Canonical class names are joined with '#', e.g. java.lang.String and
                // java.lang.Integer become "java.lang.String#java.lang.Integer". A null array
                // leaves the reply null.
                Class[] malg = (Class[]) retval;

                if (malg != null)
                {
                    mpass_ret   = malg[0].getCanonicalName();

                    for(int i=1;i<malg.length;i++)
                    {
                        mpass_ret  += "#"+malg[i].getCanonicalName();
                    }

                    // The reply takes two bytes per character plus two: the 34-character example
                    // above needs 2*34+2 = 70 bytes. outbuffer is replaced only when it is smaller
                    // than that.
                    int mpass_len = 2*mpass_ret.length()+2;
                    if (outbuffer.length < mpass_len)
                    {
                        outbuffer = new byte[mpass_len];
                    }

                    CodecUtils.putString(outbuffer,0,mpass_ret);
                    xm_retval = ByteBuffer.wrap(outbuffer,0,mpass_len);
                }
            }
            break;
        }

        return xm_retval;
    }

    /**
     * Client-side counterpart of processCommand: it encodes the arguments, sends them and decodes
     * the reply. It returns a Boolean for 3, an Integer for 5 and 6, raw bytes for 1 and a Class
     * array for 10; it returns null for every other id.
     */
    public Object remoteCommand(RmCommand rmc)
    {
        Object retval   = null;
        byte cmdId      = rmc.getCommandId();
        Object[] args   = rmc.getArgs();
        byte[] data     = null;

        int data_offset = 0;
        int data_len    = 0;
        
        switch(cmdId)
        {
            case 1: {

                int renderOutputLayer = ((Integer)args[0]).intValue();
                int passno = ((Integer)args[1]).intValue();
                byte renderType  = ((Byte)args[2]).byteValue();
                
                CodecUtils.putInt(rendering_args,1,renderOutputLayer);
                CodecUtils.putInt(rendering_args,5,passno);
                rendering_args[9] = renderType;

                data = rendering_args;
                data_len = data.length;
            }
            break;
            case 9: {

                int width = ((Integer)args[0]).intValue();
                int height = ((Integer)args[1]).intValue();

                CodecUtils.putInt(setOutput_args,1,width);
                CodecUtils.putInt(setOutput_args,5,height);
                
                data = setOutput_args;
                data_len = data.length;
            }
            break;
            case 4: {

                XjMedicalImage img = (XjMedicalImage)args[0];
                // The image's index within its set and the set id are read from elements
                // (0x9999,0) and (0x9998,0). They are written as set id at offset 1 and index at
                // offset 5, the order processCommand decodes.
                XpDicomElement de = new XpDicomElement(0x9999,0);
                img.getValue(de);
                int id = ((Integer)de.value).intValue();
                de = new XpDicomElement(0x9998,0);
                img.getValue(de);
                int setId = ((Integer)de.value).intValue();
                
                CodecUtils.putInt(setImage_args,1,setId);
                CodecUtils.putInt(setImage_args,5,id);
                
                data = setImage_args;
                data_len = data.length;
           }
           break;
           case 3:
                data = getFitVp_args;
                data_len = data.length;
           break;
           case 6:
                data = getNumImgLayers_args;
                data_len = data.length;
           break;
           case 5:
                data = imgLayer_args;
                data_len = data.length;
           break;
           case 10:
                data = suppMpass_args;
                data_len = data.length;
           break;
           case 7: {
           
                XpImageRenderAttributes ira = (XpImageRenderAttributes)args[0];
                double angle = ira.getAngle();
                double panX = ira.getPanX(),panY = ira.getPanY();
                int pSize = ira.getPresentationSizeMode();
                double wl = ira.getWindowLevel();
                double ww = ira.getWindowWidth();
                double zoom = ira.getZoom();
                
                CodecUtils.putDouble(attribute_args,1,angle);
                CodecUtils.putDouble(attribute_args,9,panX);
                CodecUtils.putDouble(attribute_args,17,panY);
                CodecUtils.putInt(attribute_args,25,pSize);
                CodecUtils.putDouble(attribute_args,29,wl);
                CodecUtils.putDouble(attribute_args,37,ww);
                CodecUtils.putDouble(attribute_args,45,zoom);

                data = attribute_args;
                data_len = data.length;
            }
            break;
            case 11:
                data = clearBuffers_args;
                data_len = data.length;
            break;
            case 8: {
            
                boolean graphics = ((Boolean)args[0]).booleanValue();
                CodecUtils.putBoolean(setClipGraph_args,1,graphics);
                data = setClipGraph_args;
                data_len = data.length;
            }
            break;
            case 2: {
            
                boolean fit = ((Boolean)args[0]).booleanValue();
                CodecUtils.putBoolean(setFitVp_args,1,fit);
                data = setFitVp_args;
                data_len = data.length;
            }
            break;
            case 12: {
            
                int layer = ((Integer)args[0]).intValue();
                CodecUtils.putInt(setImgLayer_args,1,layer);
                data = setImgLayer_args;
                data_len = data.length;
            }
            break;
        }

        // Only the ids handled above set data, so an unknown id sends nothing and returns null.
        if ((data_len != 0) && (data != null))
        {
            // The command id is written into byte 0 of the reused buffer just before sending.
            data[0] = cmdId;
            byte[] ret = caller.call(data,data_offset,data_len);
            
            switch(cmdId)
            {
               // Render replies are passed back undecoded for the caller to interpret.
               case 1:
                   retval = ret;
               break;
               case 2:
                   // do nothing.
               break;
               case 3:{
                   boolean ftvp = CodecUtils.getBoolean(ret,0);
                   retval = new Boolean(ftvp);
               }
               break;
               case 6:{
                   retval = new Integer(CodecUtils.getInt(ret,0));
               }
               break;
               case 5:{
                   int layer = CodecUtils.getInt(ret,0);
                   retval = new Integer(layer);
               }
               break;
               case 10: {
                   String mpass_alg = CodecUtils.getString(ret,0);
                   // Splits the '#'-joined names from processCommand back into classes; an empty
                   // string yields a zero-length array.
                   StringTokenizer stmp = new StringTokenizer(mpass_alg,"#");
                   ArrayList mp_list = new ArrayList();

                   while(stmp.hasMoreTokens())
                   {
                       String mp = stmp.nextToken();
                       mp_list.add(mp);
                   }

                   Class[] mpass_table = new Class[mp_list.size()];

                   for (int i=0;i<mpass_table.length;i++)
                   {
                       String clName = (String) mp_list.get(i);
                       
                       try
                       {
                            mpass_table[i] = Class.forName(clName);
                       }
                       catch(ClassNotFoundException e)
                       {
                        // A class that cannot be loaded is reported and leaves a null entry at its
                        // index, so callers of command 10 may see nulls.
                        System.err.println("Rm2DDispatcher ERROR: Non-existent class=" + clName);
                       }
                   }

                   retval = mpass_table;
                   break;
               }
           }
        }
        
        return retval;
    }
    
    private void loadImageSet(int imageSetID)
    {
        // Looks up the image set by id in the RmServerDataManager singleton; the stored object
        // must be an XpImage array, or the cast throws.
        images = (XpImage[]) RmServerDataManager.instance().getDataObject(imageSetID);
    }
}
