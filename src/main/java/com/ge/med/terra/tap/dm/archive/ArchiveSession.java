package com.ge.med.terra.tap.dm.archive;

import com.archimed.dicom.DicomObject;
import com.archimed.dicom.codec.Compression;
import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.DMEvent;
import com.ge.med.terra.tap.dm.DMEventListener;
import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiJob;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.peer.DMiObjectReceiver;
import com.ge.med.terra.tap.dm.peer.DMiSession;
import com.ge.med.terra.tap.dm.sessionFile.peerToPeerComm;
import com.ge.med.terra.tap.util.SimpleUtilities;
import com.ge.med.terra.tap.util.dicom.UidGenerator;
import com.ge.med.terra.tap.util.dicom.dicomParser;
import com.ge.med.terra.tap.util.dicom.tag;
import com.ge.med.terra.tap.util.dicom.tagValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

public class ArchiveSession implements DMiSession {

    static final String REMOVE_FILES_DIR  = "REMOVE";
    private static final int PAD = 10000000;
    private static final boolean READ_ONLY_DEFAULT = true;
    private static final int NON_COMPRESSION = 0;
    private static final int JPEGLossless = 1;
    private static final String JPEG = "JPEG";
    private static final String NEW_FILES_DIR = "new";
    private static final String PATIENT = "patient";
    private static final String STUDY = "study";
    private static final String SERIES = "series";
    private static final String IMAGE = "image";


    /* ========================== Private class consts/methods ======================== */

    /**
     * Patient-level type enum constants, as strings.
     */ 
    private static final String[] PATIENT_TYPES_STR = {
        "patient", "HANGING PROTOCOL"
    };
    
    /**
     * Study-level type enum constants, as strings.
     */ 
    private static final String[] STUDY_TYPES_STR = {
        "study", "HL7 STRUC DOC"
    };
    
    /**
     * Series-level type enum constants, as strings.
     */ 
    private static final String[] SERIES_TYPES_STR = {
        "series"
    };
     
    /**
     * Image-level type enum constants, as strings.
     */ 
    private static final String[] IMAGE_TYPES_STR = {
        "image", 
        "RT DOSE", "RT STRUCTURE SET", "RT PLAN", "RT TREAT RECORD",
        "PRESENTATION",
        "WAVEFORM",
        "SR DOCUMENT", "KEY OBJECT DOC", "SPECTROSCOPY", "RAW DATA", 
        "REGISTRATION", "FIDUCIAL",
        "ENCAP DOC",
        "VALUE MAP",
        "STEREOMETRIC"
    };
    
     /**
      * Patient-level directory record type enum constants, as values.
      */
    private static final Set<String> PATIENT_TYPES = new HashSet<String>(PATIENT_TYPES_STR.length);
    
    /**
     * Study-level directory record type enum constants, as values.
     */
    private static final Set<String> STUDY_TYPES = new HashSet<String>(STUDY_TYPES_STR.length);
    
    /**
     * Series-level directory record type enum constants, as values.
     */
    private static final Set<String> SERIES_TYPES = new HashSet<String>(SERIES_TYPES_STR.length);
    
    /**
     * Image-level directory record type enum constants, as values.
     */
    private static final Set<String> IMAGE_TYPES = new HashSet<String>(IMAGE_TYPES_STR.length);
    
    static 
    {
        // Convert all potential string-type values to uppercase (for case-insensitivity) for fast lookup
    
        for (String type : PATIENT_TYPES_STR)
        {
            PATIENT_TYPES.add(type.toUpperCase());
        }

        for (String type : STUDY_TYPES_STR)
        {
            STUDY_TYPES.add(type.toUpperCase());
        }

        for (String type : SERIES_TYPES_STR)
        {
            SERIES_TYPES.add(type.toUpperCase());
        }

        for (String type : IMAGE_TYPES_STR)
        {
            IMAGE_TYPES.add(type.toUpperCase());
        }
        
    }
    

    /* ========================== Instance vars ======================== */

    /**
     * Directory file. This may be needed to construct a path for image
     * installation.
     */
    File dir;
    boolean readOnlyArchive = READ_ONLY_DEFAULT;
    int initFileLength = 0;
    long actualFileLength = 0;
    MappedByteBuffer mb = null;
    
    /**
     * DICOMDIR top-level Directory, ex: "s:\foo\dicomdir" 
     */ 
    private String mount;

    private int dicomEncodingScheme = NON_COMPRESSION;    
    //path + DICOMDIR
    private String session;
 
    private dicomParser parser;

    /**
     * List of levels in a DICOMDIR: 
     * patient > study > series > image
     */
    private String[] levels = {PATIENT, STUDY, SERIES, IMAGE};

    private tag[][] requiredIETags = new tag[4][];

    private RandomAccessFile out = null;

    private boolean littleEndian = true;

    /**
     * Specific Directory Record Types props for this archive/DICOMDIR, as name/value String pairs
     * (Can be changed via install props file and override props file)
     */
    private Properties dicomdirProps = new Properties();

    /**
     * Per session-specific props, parsed from the named init arguments
     */
    private Properties sessionProps = new Properties();

    private int firstPatientOffset = -1;
    private int lastPatientOffset = -1;
    
    private byte[] bbuff = new byte[32768];
    
    private String path;

    /**
     * Array of listeners among various DM events 
     */ 
    private Vector[] listenerList = new Vector[10];

    protected peerToPeerComm p2pcomm;
   
    public void init(String sessionType, String[] args)  {

        String session= sessionType;
     
        //get override properties for session file compression type
        if (args != null && args.length > 0 && args[0].indexOf("=") != -1) {
           parseNamedParams(args);
        }
        
        String compressionType = sessionProps.getProperty("encoding");
        if (null != compressionType) {
           if (compressionType.equalsIgnoreCase(JPEG)) {
           this.dicomEncodingScheme=JPEGLossless;
        } else if (compressionType.equalsIgnoreCase("NONE")) {
                dicomEncodingScheme=NON_COMPRESSION;
            } else {
                throw new IllegalArgumentException(
                    "Compression scheme not supported: " + compressionType
                );
            }
        }   
        else {
            dicomEncodingScheme=NON_COMPRESSION;
        }
       
        this.readOnlyArchive = sessionProps.getProperty("readonly", String.valueOf(READ_ONLY_DEFAULT)).equalsIgnoreCase("true");
       
        if (Tap.logLevel  >= Tap.LEVEL_FINE ) {
              Tap.log.fine("in session init");
              Tap.log.fine("session===" + session);
        }
        
        String ddir = null;  // DICOM Directory Name
     
        // Change the File.Separators in the given session to either '/' or '\'
        // depending on what type of OS you're on.  This will then be used to 
        // determine if the user input a full path to the DICOMDIR.
        if( File.separatorChar == '/' )
        {
            session = session.replace( '\\', '/' );  // *nix System
        }
        else
        {
            session = session.replace( '/', '\\' );  // Windows System
        }
 
        // Determine whether the user specified a full path to the DICOMDIR
        // file or just the Media-Root (mount point).
        //
        // If the Session-File-Separator ('/' or '\' depending on system) 
        // is not found then we assume that the user only specified the mount
        // point and the DICOMDIR will just be located at that mount point.
        //    Ex: "/opt/iar/Archive"
        //
        // If a Separator is located, that their is a chance that the user
        // fully specified the "DICOMDIR" name.  (Note that no other file
        // name is valid).
        //    Ex: "/opt/iar/Archive/DICOMDIR"
        
        if( session.indexOf( File.separatorChar ) == -1 )
        {   
            mount = session;
        } 
        else 
        {
            int l = session.lastIndexOf( File.separatorChar );
            mount = session.substring( 0, l );
            ddir = 
            ( l >= session.length() - 1 ) ? null : 
                session.substring( l + 1 );
                
            // If the user did not specify the actual DICOMDIR name
            // then set it to null.  
            
            if( ddir != null && !ddir.equalsIgnoreCase( "DICOMDIR" ) )
            {
                mount += File.separatorChar + ddir;
                ddir = null;
            }
        }
        
        Tap.log.log( java.util.logging.Level.INFO, "Mount = {0}", mount );
        Tap.log.log( java.util.logging.Level.INFO, "DICOMDIR File = {0}", ddir );
        
        //set dir to the parent of the DICOMDIR.
        dir = new File(mount);
        if (ddir == null)
            ddir = "DICOMDIR";
        
        // Set the session here to the Media-Root (mount point) + 
        // File Separator ('/' or '\') + DICOMDIR
        session = mount + File.separator + ddir;   
        
        Tap.log.log( java.util.logging.Level.INFO, "Session File = {0}", session ); 
                
        File sesFile = new File(session);
         boolean newFile = false;
        //file(session) location doesn't exist, it is a new session;
        // if the session is readonly as well, throw RT exception
        if (!sesFile.isFile()) {  
            
           if(readOnlyArchive){
              throw new IllegalStateException("Need to create \"" + sesFile + "\", but session is READ-ONLY");
           }

           //check if the directory exists, if not, create it
           try {
              File parentFile = sesFile.getParentFile();
              if (null != parentFile && ! parentFile.exists())
                 parentFile.mkdirs();
              sesFile.createNewFile();
                     
              // Allow for a 10 megs (PAD) fudge factor - when this fills up a runtime 
              // exception will be thrown.
              out = new RandomAccessFile(sesFile.getAbsolutePath(), "rw");
              mb =  out.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, out.length() + PAD);
               
              loadProperties();
              mb.order(ByteOrder.LITTLE_ENDIAN);
              littleEndian = true; //default
              mb.put(new byte[128], 0, 128); //skip the preamble
              mb.put("DICM".getBytes());
              constructHeader(mb);
              initFileLength = mb.position();
              actualFileLength = mb.position(); // same as initFileLength
     
              loadRequiredIETags();
              newFile = true;
           } catch( IOException ioex ) {
              throw new IllegalStateException("Error while creating \"" + sesFile + "\": ", ioex );
           }
        }
 
        if (Tap.logLevel >= Tap.LEVEL_FINE ) {
           Tap.log.fine("fixed session= " + session);
        }
          
        this.session = session;
        if (newFile)
           return;

        loadTagFromExistingDicomDir();
     
        // If we don't have write access, we map in read-only mode
        long existingLength = 0;
        try {
          if( !readOnlyArchive &&
             sesFile.canWrite() ) 
          {
             out = new RandomAccessFile( sesFile.getAbsolutePath(), "rw" );
             existingLength =
             out.length() - 8;
     
             mb = out.getChannel().map( FileChannel.MapMode.READ_WRITE, 0, out.length() + PAD );
             mb.position( (int) existingLength );
          } 
          else 
          {
             out = new RandomAccessFile( sesFile.getAbsolutePath(), "r" );
             existingLength =
             out.length() - 8;
             
             mb = out.getChannel().map( FileChannel.MapMode.READ_ONLY, 0, out.length() );
             mb.position( (int) existingLength );
             readOnlyArchive = true;
          }
           
        } catch( IOException ioex ) {
          throw new IllegalStateException( "Error while opening \"" + sesFile + "\": ", ioex );
        }
             
        if( littleEndian )
          mb.order(ByteOrder.LITTLE_ENDIAN);
        else
          mb.order(ByteOrder.BIG_ENDIAN);
               
        if (! loadTagFromExistingDicomDirA()) {
           //cannot determine the records, then need to find all images
           // and build the tree in session install
           loadProperties();
           loadRequiredIETags();
           actualFileLength = initFileLength;
        } 
    }
   
    
    private void parseNamedParams(String[] args)  {
   
      //every parameter must have the form name=value
      for (int i=0; i < args.length; i++) {
          String param = args[i];
          int ind = param.indexOf("=");
          if (ind == -1) {
              throw new IllegalArgumentException("Wrong parameter syntax: " + param);
          }
          String pname = param.substring(0, ind);
          String pvalue = param.substring(ind+1);
          sessionProps.setProperty(pname, pvalue);
      }   
    }
    
    private void reMapFile(int pos)  {
        try {
          out = new RandomAccessFile( (new File(session)).getAbsolutePath(), "rw" );
          try {
              mb = out.getChannel().map( FileChannel.MapMode.READ_WRITE, 0, out.length() + PAD );
              mb.order( littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN );
              mb.position( pos );
           } catch( IOException ex1 )  { }
        } catch( FileNotFoundException ex )  { }
     }
    
  
    private boolean loadTagFromExistingDicomDirA() {
        ArchiveNode [] ies = new ArchiveNode[4];
        ies[0] = readItem(initFileLength);
        if (ies[0] == null) {
            return false;
        }
        ies[1] = readItem(ies[0].firstChild);
        ies[2] = readItem(ies[1].firstChild);
        ies[3]= readItem(ies[2].firstChild);
      
        for (int i=0; i < ies.length; i++) {
            tagValue [] values = ies[i].tvs;
            ArrayList<tag> tagVects = new ArrayList<tag>();
            for (int j =0; j < values.length; j++) {
                if (values[j].group != 4) {
                    tagVects.add(new tag((short)values[j].group, (short)(values[j].element)));
                }
            }
            requiredIETags[i] = tagVects.toArray(new tag[tagVects.size()]);
        }
       
        return true;
    }
   
    private void loadTagFromExistingDicomDir() {
       parser = new dicomParser();
       try {
           parser.setFile(session);
       } catch (Exception ex) {
           throw new IllegalStateException("Error while parsing \"" + session + "\": ", ex );
       }
      
       tagValue [] tags = new tagValue[4];
       tags[0] = new tagValue(2, 0x0010); //transfer syntax
       tags[1] = new tagValue(0x0004, 0x1200); //first patient offset
       tags[2] = new tagValue(0x0004, 0x1202); //last patient offset
       tags[3] = new tagValue(0x0004, 0x1220); //directory record sequence
       parser.fill(tags);
       parser.clearFile();
       firstPatientOffset = (int)tags[1].getOffset() + 8;
       lastPatientOffset = (int)tags[2].getOffset() + 8;
       if (((Long)tags[1].value).intValue() == 0) {
          //no patients, so patient list is empty: records start after the sequence header
          initFileLength =  (int)tags[3].getOffset() + 12;
       } else { 
          initFileLength =  ((Long)tags[1].value).intValue();
       }
      //have to init the transfer syntax here
       if (tags[0].value != null) {
          String transferUID = (String)tags[0].value;

          if (transferUID.equals("1.2.840.10008.1.2.2"))
             littleEndian = false;
          else if (transferUID.equals("1.2.840.10008.1.2.1"))
             littleEndian = true;
       }
    }
   
    private void loadRequiredIETags() {
        String ieLevel;
        for (int i=0; i < levels.length; i++) {
             ieLevel = dicomdirProps.getProperty(levels[i]);
             loadTags(ieLevel, i);
        }
   
    }
   
    public void reWriteOffsetPatientOffset(int offset) {
        int curPos = mb.position();
        mb.position(firstPatientOffset);
        mb.putInt(offset);
        mb.position(curPos);
    }
   
    public void reWriteOffsetLastPatientOffset(int offset) {
        int curPos = mb.position();
        mb.position(lastPatientOffset);
        mb.putInt(offset);
        mb.position(curPos);
    }
      
   
    private void constructHeader(MappedByteBuffer out) {
        long groupLength = 196L;
        long offsets = 0L;
        int intOff = 0;
        byte [] versionNumber= {0,1};
          
        try {
            //(0002,0000) UL Group length
            new ArchiveTagValue(2, 0, "UL", groupLength).write(out);
            //(0002,0001) OB File Meta information version
            new ArchiveTagValue(2, 1, "OB", versionNumber).write(out);
            //(0002,0002) UI Media Storage SOP CLass UID- 
            new ArchiveTagValue(2, 2, "UI", "1.2.840.10008.1.3.10").write(out);
            //(0002,0003) UI Media Storage SOP Instance UID
            new ArchiveTagValue(2, 3, "UI", UidGenerator.newInstanceUID()).write(out);
            //(0002,0010) UI Transfer Syntax UID
            new ArchiveTagValue(2, 0x0010, "UI", "1.2.840.10008.1.2.1").write(out);
            //(0002,0012) UI Implementation Class UID
            new ArchiveTagValue(2, 0x0012, "UI", "1.2.840.113619.6.311").write(out);
            //(0002,0013) SH Implementation Version Name
            new ArchiveTagValue(2, 0x0013, "SH", "AW4_1_03_5").write(out);
            //(0002,0016) AE Source Application Entity Title
            new ArchiveTagValue(2, 0x0016, "AE", "napa").write(out);
            out.putInt(140, out.position() - 144); //group length: the meta elements after (0002,0000)
          
            //(0004,1130) CS File-set ID
            new ArchiveTagValue(4, 0x1130, "CS", "AW4_1_03_5").write(out);
            //(0004,1200) UL Offset of the First Directory Record of the Root Directory Entity
           
            new ArchiveTagValue(0x0004, 0x1200, "UL", offsets).write(out);
            firstPatientOffset =  out.position() - 4;
           
            //(0004,1202) UL Offset of the Last Directory Record of the Root DIrectory Entity
            new ArchiveTagValue(4, 0x1202, "UL", offsets).write(out);
            lastPatientOffset = out.position() - 4;
           
            //(0004,1212) US File-set Consistency FLag
            new ArchiveTagValue(4, 0x1212, "US", intOff).write(out);
            //(0004,1220) SQ Directory Record Sequence
            new ArchiveTagValue(4, 0x1220, "SQ").write(out);
           
            int currentOffset = out.position();
            out.position(firstPatientOffset);
            out.putInt(currentOffset);
            out.position(lastPatientOffset);
            out.putInt(lastPatientOffset);
            out.position(currentOffset);
          
        } catch (IOException ex)  {
        }
    }
   
    private void loadTags(String ieLevelTags, int level) {
        StringTokenizer st = new StringTokenizer(ieLevelTags, "+");
        this.requiredIETags[level] = new tag[st.countTokens()] ;
        int count = 0;
        while (st.hasMoreTokens()) {
            StringTokenizer comma = new StringTokenizer(st.nextToken(), ",");
            requiredIETags[level][count] = new tag((short)Integer.parseInt(comma.nextToken()), (short)Integer.parseInt(comma.nextToken()));
            count++;
        }
    }
	
    public void findFileEnd(){
        mb.position(initFileLength);
        int group = ((int)mb.getShort() & 0xffff);
        int element = ((int)mb.getShort() & 0xffff);
        if ( group != 0xfffe ||  element != 0xe000) {
            //if file is not little endian, switch
            changeMBEndian();
            mb.position(initFileLength);
            group = ((int)mb.getShort() & 0xffff);
            element = ((int)mb.getShort() & 0xffff);
            if ( group != 0xfffe ||  element != 0xe000)  {
               changeMBEndian();
               actualFileLength = initFileLength;
               return;
            }
        }
          
        // skip the item length
        mb.getInt();
            
        // read tags until the sequence delimiter (fffe, e0dd) or the end of the buffer
        group = ((int)mb.getShort() & 0xffff);
        element = ((int)mb.getShort() & 0xffff);
        while (!(group ==0xfffe && element == 0xE0DD)) {
            new ArchiveTagValue(group, element, mb);
            if (!mb.hasRemaining()) {
                break;
            }
            group = ((int)mb.getShort() & 0xffff);
            element = ((int)mb.getShort() & 0xffff);  
        }
		  
        if (mb.hasRemaining()){
            actualFileLength =  mb.position() + 4;
        } else {
            actualFileLength =  mb.position();
        }
    }
   
    public static String getLevel(String type) {
        
        String typeuc = type.toUpperCase();
        
        if (PATIENT_TYPES.contains(typeuc)) {
            return PATIENT;
        } else if (STUDY_TYPES.contains(typeuc)) {
            return STUDY;
        } else if (SERIES_TYPES.contains(typeuc)) {
            return SERIES;
        } else if (IMAGE_TYPES.contains(typeuc)) {
            return IMAGE;
        } else {
            throw new IllegalArgumentException("Unsupported Directory Record Type: " + type); 
        }
        
    }
   
    public ArchiveNode getRepChildNode(ArchiveNode parent) {
        if (parent.firstChild > 0) {
            return readItem(parent.firstChild);
        } 
        return null;
    }
      
    public ArchiveNode[] getChildNodes(ArchiveNode parent) {
        ArchiveNode repChild = getRepChildNode(parent);
        if (repChild == null) {
            return null;
        } else {
            ArrayList<ArchiveNode> al = new ArrayList<ArchiveNode>();
            al.add(repChild);
            while (repChild.nextSibling > 0) {
                repChild = readItem(repChild.nextSibling);
                al.add(repChild);
            }
            return al.toArray(new ArchiveNode[al.size()]);
           
        }
    }
   
    public ArchiveNode[] getChildNodes(ArchiveNode parent, String level) {
        ArchiveNode[] children = getChildNodes(parent);
        if (children == null) return new ArchiveNode[0];
         while (children.length > 0 && !children[0].level.equalsIgnoreCase(level)) {
            ArrayList<ArchiveNode> al = new ArrayList<ArchiveNode>();
            for (int i=0; i < children.length; i++) {
                ArchiveNode [] th = getChildNodes(children[i]);
                for (int j=0; th != null && j < th.length; j++)
                    al.add(th[j]);
            }
            children = al.toArray(new ArchiveNode[al.size()]);
        }
		
        return children;
    }
	   
    public ArchiveNode[] getSiblingNode(ArchiveNode me) {
        ArchiveNode node = me;
        ArrayList<ArchiveNode> al = new ArrayList<ArchiveNode>();
        al.add(node);
        while (node.nextSibling > 0) {
            node = readItem(node.nextSibling);
            al.add(node);
        } 
        return al.toArray(new ArchiveNode[al.size()]);
    }
   
    public ArchiveNode[] getSiblingNodeA(ArchiveNode me) {
        ArchiveNode firstNode = null;
        if (me.level.equalsIgnoreCase(PATIENT)) {
            // the first patient record is referenced from the header
            int pos = mb.position();
            mb.position(this.firstPatientOffset);
            int firstOffset = mb.getInt();
            firstNode = readItem(firstOffset);
            mb.position(pos);
        } else {
            if (me.level.equalsIgnoreCase(STUDY))
                firstNode = getParentNodes(me, PATIENT);
            else if (me.level.equalsIgnoreCase(SERIES))
                firstNode = getParentNodes(me, STUDY);
            else if (me.level.equalsIgnoreCase(IMAGE))
                firstNode = getParentNodes(me, SERIES);
            if (firstNode == null)
                return null;
            firstNode = readItem(firstNode.firstChild);
        }
        if (firstNode == null)
            return null;
        ArrayList<ArchiveNode> al = new ArrayList<ArchiveNode>();
        al.add(firstNode);
        while (firstNode.nextSibling > 0) {
            firstNode = readItem(firstNode.nextSibling);
            al.add(firstNode);
        }
        return al.toArray(new ArchiveNode[al.size()]);
    }
   
   
    //follow the first-child path down to an image node
    public ArchiveNode getRepImageNode(ArchiveNode node) {
        ArchiveNode parent = node;
        while (!parent.level.equalsIgnoreCase(IMAGE) ) {
            parent = readItem(parent.firstChild);
        } 
       
        if (parent.level.equalsIgnoreCase(IMAGE))
            return parent;
        else 
            return null;
    }
      
    public ArchiveNode getRepImageNodeA(ArchiveNode parent) {
        long offset = parent.firstChild + 30;
        while (offset > 0) {
            mb.position((int) offset);
            long value = mb.getLong();
            offset = value + 30;
        }
        ArchiveNode node =readItem(offset - 30);
        if (node.level.equalsIgnoreCase("image"))
            return parent;
        else
            return null;
    }
    
    public ArchiveNode[] getAllImageNodes(ArchiveNode parent) {
        ArchiveNode[] children = getChildNodes(parent);
        if (children != null && children.length > 0) {
            while (children.length > 0 && !children[0].level.equalsIgnoreCase(IMAGE)) {
                ArrayList<ArchiveNode> al = new ArrayList<ArchiveNode>();
                for (int i=0; i < children.length; i++) {
                    ArchiveNode [] th = getChildNodes(children[i]);
                    for (int j=0; th != null && j < th.length; j++)
                        al.add(th[j]);
                }
                children = al.toArray(new ArchiveNode[al.size()]);
            }
            return children;
        } 
        return null;
   }

   public ArchiveNode getParentNodes(ArchiveNode child, String level) {
       ArchiveNode image = getRepImageNode(child);
       if (null == image)
           return null;
       String imagePath = image.getImagePath();
    
       int currentPosition = mb.position();
       if (actualFileLength == 0) {
          findFileEnd();
       }  
       mb.position((int)actualFileLength);
       DicomCompositeArchive df = new DicomCompositeArchive( this, new File(imagePath), requiredIETags, mb, initFileLength);
       mb.position(currentPosition);
       long parentOffset = 0;
       if (level.equalsIgnoreCase(SERIES))
           parentOffset = df.getSeriesOffset();
       else if (level.equalsIgnoreCase(STUDY))
           parentOffset = df.getStudyOffset();
       else if (level.equalsIgnoreCase(PATIENT))
           parentOffset = df.getPatientOffset();
     
       if (parentOffset > 0) {
           return readItem(parentOffset);
       } else {
           return null;
       }
   }
  
    private  void changeMBEndian() {
        if (mb.order() == ByteOrder.BIG_ENDIAN)
            mb.order(ByteOrder.LITTLE_ENDIAN);
        else
            mb.order(ByteOrder.BIG_ENDIAN);
    }
    
    /** 
     * @param position  absolute position in mmap'd buffer to read item
     * @return ArchiveNode with contents of item, or null if no item is found there. 
     */
    public ArchiveNode readItem( long position ) {
        
        int current =  mb.position();
        
        mb.position( (int) position );
       
        int group = ((int)mb.getShort() & 0xffff);
        int element = ((int)mb.getShort() & 0xffff);
        if ( group != 0xfffe ||  element != 0xe000) {
            changeMBEndian();
            mb.position((int) position);
            group = ((int)mb.getShort() & 0xffff);
            element = ((int)mb.getShort() & 0xffff);
            if ( group != 0xfffe ||  element != 0xe000) {
                changeMBEndian();
                return null;
            }
        }        
        
        int itemlen =  mb.getInt() & 0xffffffff;
        int item_end =  itemlen != -1 ? mb.position() + itemlen : Integer.MAX_VALUE;
        Vector<ArchiveTagValue> vc = new Vector<ArchiveTagValue>();
       
        group = ((int)mb.getShort() & 0xffff);
        element = ((int)mb.getShort() & 0xffff);
        if ( group == 0xfffe && element == 0xe0dd) 
           return null;
        while (( group != 0xfffe && element != 0xE00D )
                  || (group != 0xfffe && element != 0xE000)) {
            vc.add(new ArchiveTagValue(group, element, mb));
            if (!mb.hasRemaining()) { 
                return new ArchiveNode(position, vc);
            }
            group = ((int)mb.getShort() & 0xffff);
            element = ((int)mb.getShort() & 0xffff);
            if (mb.position() > item_end) {
                break;
            }
            if (group == 0) {
                break;
            }
        }
        mb.getInt();

        //Reset the position before returning
        mb.position( current );
        return new ArchiveNode(position, vc);
    }

    public void ClearCache() {}

     
    /**
     * Get the toplevel DMiObjects, ie for each patient in the session
     *
     * @return the patients in the session
     * @see com.ge.med.terra.tap.dm.peer.DMiObject
     */
   	public DMiObject[] getChildren( DMQuery q ) 
    {
        return getRelated(PATIENT, q);
    }

	/**
	 * Gets all DMiObjects of a given type and matching the query
     * specified in <code>q</code>.
     *
     * @param ieType the desired object type.
     * @param q the query the objects must satisfy, or null for all.
     *
     * @return the DMiObjects of type <code>ieType</code> matching
     *         the query <code>q</code>.
     *
     * @see com.ge.med.terra.tap.dm.peer.DMiObject
	 */
	public DMiObject[] getRelated(String ieType, DMQuery q) {
        final java.util.ArrayList<DMiObject> list = new java.util.ArrayList<DMiObject>();
        DMiObjectReceiver rcvr =
            new DMiObjectReceiver() {
                public boolean gotOne(DMiObject ob) {
                    list.add(ob);
                    return true;
                }
            };
        getRelated(ieType, q, rcvr);
        return list.toArray(new DMiObject[0]);
    }


	/**
	 * Gets all DMiObjects of a given type and matching the query
     * specified in <code>q</code>.
     *
     * @param ieType the desired object type.
     * @param q the query the objects must satisfy, or null for all.
     * @param cb the receiver for the DM objects. (Called for each objects
     *  meeting the given criterion)
     *
     * @see com.ge.med.terra.tap.dm.peer.DMiObject
	 */
    public void getRelated(String ieType, DMQuery q, DMiObjectReceiver cb) {
    	ArchiveNode node = readItem(initFileLength);
        if (node == null) //problem
            return;
      
      
        ArchiveNode[] nodes = getSiblingNode(node);
        if (nodes == null)
            return;
      
        while (nodes.length > 0 && !nodes[0].level.equalsIgnoreCase(ieType)) {
            ArrayList<ArchiveNode> al = new ArrayList<ArchiveNode>();
            for (int i=0; i < nodes.length; i++) {
                ArchiveNode [] th = getChildNodes(nodes[i]);
                for (int j=0; th != null && j < th.length; j++) {
                    al.add(th[j]);
                }
            }
            nodes = al.toArray(new ArchiveNode[al.size()]);
        } 
       
        for (int i=0; i < nodes.length; i++) {
           ArchiveObject obj = new ArchiveObject(ieType,null ,this, nodes[i].myOffset);
            if (q != null) {
                if (q.valid(obj)) {
                    if (! cb.gotOne(obj)) {
                        return;
                    }
                } 
            } else {
                if (! cb.gotOne(obj)) {
                    return;
                }
            }
        }
    }
      
    /**
     * The same effect as getRelated(PATIENT, q, cb);
     */
    public void getChildren(DMQuery q, DMiObjectReceiver cb) {
        getRelated(PATIENT, q, cb);
    }
    
    static void buildCompositeList(ArrayList<File> list, File dir) {
        File[] fd = dir.listFiles();
        for (int i = 0; i < fd.length; i++) {
            if (!fd[i].isDirectory())
                list.add(fd[i]);
            else
               buildCompositeList(list, fd[i]);
        }
    }
   
   
    private void compressImage(InputStream is, FileOutputStream fos) throws IOException {
       DicomObject dcm = new DicomObject();
       dcm.read(is);
       try {
           Compression compressedDicom = new Compression(dcm);
           if (dicomEncodingScheme == JPEGLossless) {
               // JPEG lossless compression type code
               compressedDicom.compress(8197);
           }
           compressedDicom.getDicomObject().write(fos, true);
       } catch(Exception ex) {
           if (ex instanceof IOException)
               throw (IOException)ex;
           dcm.write(fos, true);
       }
    }

    public void install( InputStream is ) throws IOException {
        if( readOnlyArchive )
           throw new IllegalStateException( "Can't install: READ-ONLY MEDIA" );
        	
        if (actualFileLength == 0) {
           findFileEnd();
        }
      
  		
        File newdir = new File(dir, NEW_FILES_DIR);
        if (!newdir.exists()) {
            newdir.mkdir();
        }
	     File newFile = File.createTempFile("comp", ".dcm", newdir);
	    
        FileOutputStream fos = new FileOutputStream(newFile);
        try {
        if (dicomEncodingScheme != NON_COMPRESSION) {
            compressImage(is, fos);
        } else {
           int len = 1;
           while( len != -1 ) 
           {
             len = is.read( bbuff );
             if( len > 0 )
             {
               fos.write( bbuff, 0, len );
             }
           }
        }
        } finally {
        fos.close();
        is.close();
        }
        int curPos = mb.position(); 
        mb.position((int)actualFileLength);
       
        DicomCompositeArchive df = new DicomCompositeArchive( this, newFile, requiredIETags, mb, initFileLength);
        if (df.getImagePath().endsWith("DICOM")) {
           mb.position(curPos);
           //remove the temp file
           newFile.delete();
           return;
        }
        
        File finalFile = new File( mount, df.getImagePath() );
        
        //Check if directory structure exists, if not create it 
        File parentFile = finalFile.getParentFile();
        if (null != parentFile && ! parentFile.exists()) 
        {
          parentFile.mkdirs();
        }
        newFile.renameTo(finalFile); // removes newFile from "new" directory - now in finalFile
        
        //We don't call findFileEnd() - will save time and file is still likely open.
        
        actualFileLength = mb.position();
        
        // Notify listeners of the installed file
        String msg = finalFile.getAbsolutePath().replace( '\\', '/' );
        sendEvent( 1, msg, finalFile.getAbsolutePath() );
        
    }
    
    private String processValue(String text) {
        int index = text.indexOf('=');
        if(index >=0) {
            return text.substring(index +1, text.length());
        } 
        return null;
    }
  
    /**
     * @param command the command string
     */
    public String[] send(String command){
       if(command.equalsIgnoreCase("endWrite")){
           close();
       } else if (command.startsWith("Encoding")) {
           //dynamic send encoding x
           String encoding = processValue(command);
           if (encoding  == null) {
               throw new IllegalArgumentException("Not supported send string: " + command);
           }
           
           if (encoding.equalsIgnoreCase(JPEG)) {
              dicomEncodingScheme = JPEGLossless;
           } else if (encoding.equalsIgnoreCase("none")) {
              dicomEncodingScheme = NON_COMPRESSION;
           } else {
              
              throw new IllegalArgumentException("Compression scheme not supported: " + encoding);
           }
       } else if (command.startsWith("path")) {
           //dynamic send path = x
           path = processValue(command);
       } else if (command.startsWith("makeCD") ){
           int position = mb.position();
           try {
               close();
               
               // Cleanup any of the indexing directories...
               SimpleUtilities.deleteFilesRecursively( new File( dir, NEW_FILES_DIR ));
               SimpleUtilities.deleteFilesRecursively( new File( dir, REMOVE_FILES_DIR ));
                
               String  iso = "archive.iso";
               String mkisofs = "mkisofs";
               String[] cdrecordCmd;
               File isoFile = new File(iso);
               Process process; 
               
               if (isoFile.exists()) 
                  isoFile.delete();

               String [] devs = getCdRom(path);
               if (devs == null || devs.length == 0) {
                  reMapFile(position);
                  throw new IllegalStateException("No CD-ROM drive found");
               } 
               else {
                  if (System.getProperty("os.name").startsWith("Windows")) {
                     if (path == null) {

                        mkisofs = "mkisofs";
                        cdrecordCmd = new String[] {
                           "cmd.exe", "/c", "start", "cdrecord", "dev=" + devs[0], iso
                        };
                     } else {
                        if (path.indexOf('"') != -1) {
                           reMapFile(position);
                           throw new IllegalArgumentException("Invalid tool path: " + path);
                        }
                      
                        mkisofs = path + "\\" + "mkisofs";
                        cdrecordCmd = new String[] {
                           "cmd.exe", "/c", "start", "\"\"",
                           "\"" + path + "\\" + "cdrecord\"", "dev=" + devs[0], iso
                        };
                     }
                  } else {
                     cdrecordCmd = new String[] { "cdrecord", "dev=" + devs[0], iso };
                  }
                  
                  process = Runtime.getRuntime().exec(new String[] { mkisofs, "-R", "-o", iso, String.valueOf(dir) });
                  devnull(process.getInputStream());
                  devnull(process.getErrorStream());
                  int t = process.waitFor();
                  t= process.exitValue();
                  Tap.log.log( Level.INFO, "makeCD: exitValue = {0}", process.exitValue() );
  
                  if(t==0) { //process successfully exits
                      process = Runtime.getRuntime().exec(cdrecordCmd);
                      devnull(process.getInputStream());
                      devnull(process.getErrorStream());
                      t = process.waitFor();
                      t= process.exitValue();
    
                      if (Tap.logLevel >= Tap.LEVEL_FINE) {
                         Tap.log.fine("exitValue===" + process.exitValue());
                         Tap.log.fine("position===" + position);
                      }
                  }
                  reMapFile(position);
                  if (t != 0)
                     throw new IllegalStateException("makeCD: exitValue = " + t);
               }
           } catch(Exception ex) {
              if (mb == null)
                 reMapFile(position);
              throw new DMException(ex);
           }
        }
        return null;
     }
   
    public static void devnull(final InputStream is) {
       Thread t=new Thread()
       {
           public void run() 
           {
               byte [] buff = new byte[2000];
               int len;
               try 
               {
                  do 
                  {
                     len = is.read(buff);
                  } while (len >=0);
               } catch (IOException ex){}
           }
       };
       t.setDaemon(true);
       t.setName("devnull");
       t.start();
    }

    public static String []  getCdRom(String path) {
       ArrayList<String> al = new ArrayList<String>(3);
       try {
           Process p;
           String[] scanBus = null;
           if (System.getProperty("os.name").startsWith("Windows")) {
              if (path == null) {
                 scanBus = new String[] { "cdrecord", "-scanbus" };
              } else {
                 scanBus = new String[] { path + "\\" + "cdrecord", "-scanbus" };
              }
           } else { 
              scanBus = new String[] { "cdrecord", "-scanbus" };
           }
           p = Runtime.getRuntime().exec(scanBus);
           devnull(p.getErrorStream());
           LineNumberReader l = new LineNumberReader(new InputStreamReader(p.getInputStream()));
           String str;
           while ((str= l.readLine()) != null) {
               if (str.indexOf("Removable CD-ROM") > 1) {
                  StringTokenizer st = new StringTokenizer(str);
                  al.add(st.nextToken());
               }
           }
       } catch (IOException ex) {
           ex.printStackTrace();
       }
       return al.toArray(new String[al.size()]);
    }
    
    /**
     * Converts the given string composite ID to a DMiComposite
     * instance.
     *
     * @param id the composite ID.
     *
     * @return the composite representation of the composite.
     *
     * @see com.ge.med.terra.tap.dm.peer.DMiComposite
     * @see com.ge.med.terra.tap.dm.peer.DMiObject
     */
     public DMiComposite getComposite(String id) {
        File f = new File(id);
        if (f.exists() && (! f.isDirectory())) {
           return new ArchiveComposite(f, this);
        } 
        return null;
     }
     public void sendEvent( int eventType, String msg, Object source )
     {
       fireEvent( new DMEvent( eventType, msg, source ) );
     }
  
     public void fireEvent( DMEvent event )
     {
       try {
           if (  listenerList[event.getID()] == null )
               return;
       } catch ( ArrayIndexOutOfBoundsException ex ) { 
          return;
       }
      
       Iterator i = listenerList[event.getID()].iterator();
       while ( i.hasNext() ) {
           ((DMEventListener)i.next()).actionPerformed(event);
       }
    }
      
    /**
     * Gets the set of composites within a session
     *
     * @return the array of composites.
     *
     * @see com.ge.med.terra.tap.dm.peer.DMiObject
     * @see com.ge.med.terra.tap.dm.peer.DMiComposite
    */
    public DMiComposite[] getComposites() {
        DMiObject [] images = getRelated(IMAGE, null);
        ArchiveObject obj;
        ArrayList<DMiComposite> al = new ArrayList<DMiComposite>();
        for (int i= 0; i< images.length; i++) {
           obj = (ArchiveObject)images[i];
           DMiComposite [] cmps = obj.getComposites(null);
           if (cmps != null) 
               al.add(cmps[0]); //Only a single image is allowed
        }
        if (al.size() > 0)   
           return al.toArray(new DMiComposite[al.size()]);
        else 
          return null;
    }
   
    /**
     * Gets the number of the composites within a session
     *
     * @return the number of composites.
     *
     * @see com.ge.med.terra.tap.dm.peer.DMiObject
     * @see com.ge.med.terra.tap.dm.peer.DMiComposite
     */
    public int getNumberOfComposites() {
       DMiComposite[] comps = getComposites();
       return null == comps ? 0 : comps.length;
    }
	/**
	 * Saves the given DMiObject to the store, with additional values specified
	 * in <code>prop</code>.
	 *
	 * @param o the object to save.
	 * @param prop the properties to attach.
	 */
    public void save(DMiObject o, Hashtable prop) {
        DMiComposite [] comps = o.getComposites(null);
       
        for (int i= 0; i< comps.length; i++) {
           save(comps[i], prop);
        }
    }
   
	/**
	 * Saves the given DMiObjects to the store, with additional values specified
	 * in <code>prop</code>.
	 *
	 * @param o the objects to save.
	 * @param prop the properties to attach.
	 */
    public void save(DMiObject[] o, Hashtable prop) {
        for (int i= 0; i< o.length; i++) {
           save(o[i], prop);
        }
    }
   
	/**
	 * Saves the given DMiComposite to the store, with additional values specified
	 * in <code>prop</code>.
	 *
	 * @param o the object to save.
	 * @param prop the properties to attach.
	 */
	public void save(DMiComposite o, Hashtable prop) {
       try {
           InputStream in = o.getInputStream();
           install(in);
           in.close();
       } catch (Exception ex) {
           throw new DMException(ex);
       }
    }
   
	
    /**
	 * Send a message to a Job
	 *
	 * @return job
	 **/
  public DMiJob asynSend(String str) {
    	throw new UnsupportedOperationException("Method asynSend() not yet implemented.");

      
    }
	/**
	 * Returns the object whose directory record starts at the given offset,
	 * if the record is of the given level.
	 *
	 * @param type the expected level of the record
	 * @param id  offset string for archive
	 * @return the object, or null if the record has another level
	 */
	public DMiObject getDMiObject(String type, String id){
    	ArchiveNode node =  readItem(Integer.parseInt(id));
        if (node.level.equalsIgnoreCase(type))
           return new ArchiveObject(type, null, this, Integer.parseInt(id));
        else 
           return null;
	}
	/**
	 * Returns suspended jobs
	 *
	 * @return jobs
	 **/
  public DMiJob[] getJobs(){
	  throw new UnsupportedOperationException("Method getJobs() not yet implemented.");

    }
    
    private void loadProperties() 
    {
       FileInputStream instream = null;
       
       try 
       {
           InputStream bundled = getClass().getResourceAsStream( "dicomDir.properties");
           dicomdirProps.load(bundled);
           bundled.close();
           String config = System.getProperties().getProperty("DICOMDIR");
           if (config != null) {
              instream = new FileInputStream(config);
              dicomdirProps.load(instream); //overrides the bundled values with the same keys
              instream.close();
           }
       } 
       catch( IOException ioex )
       {
           //Not a critical problem
           Tap.log.log( java.util.logging.Level.WARNING, "Error loading properties: ", ioex );
           if( null != instream )
           {
               try{ instream.close(); } catch( Exception ex ){}
           }
       }
        
    }
    
    public static void main(String[] args) throws IOException{
       DMSession sess = new DMSession(new String[] {"pesi", "D:\\dev18\\pesiDB"} );
       java.io.File dir = new File("c:\\images\\mr");
       java.io.File[] fd = dir.listFiles();
       ArrayList<File> list = new ArrayList<File>();
       for (int i = 0; i < fd.length; i++) {
           if (!fd[i].isDirectory())
               list.add(fd[i]);
           else
               buildCompositeList(list, fd[i]);
       }
 
       File[] images = list.toArray(new File[list.size()]); 
       for (int i = 0; i < images.length; i++) {
           FileInputStream instream = new FileInputStream(images[i]);
           sess.install(instream);
           instream.close();
       }
    }
   
    public class ArchiveNode {
        public String level;
        public String type;
        public tagValue[] tvs;
        public long nextSibling = -1;
        public long firstChild = -1;
        public long myOffset = -1;
      
        ArchiveNode( long offset, Vector<ArchiveTagValue> vc) {
           this.myOffset = offset;
           tvs = new tagValue[vc.size()];
           for (int i = 0; i < vc.size(); i++) {
               ArchiveTagValue tv = vc.get(i);
               int grp = tv.group;
               int elm = tv.element;
               if (grp == 0x0004 && elm == 0x1430) {
               type = (String)tv.value;
               level = getLevel(type);
               }
               else if (grp == 0x0004 && elm == 0x1400) {
                   nextSibling = ((Long)tv.value).longValue();
               }
               else if (grp == 0x0004 && elm == 0x1420) {
                    firstChild = ((Long)tv.value).longValue();
               }
               tagValue tvv =  new tagValue(grp, elm);
               tagValue.copyFillData(tv, tvv);
               tvs[i] = tvv;
          }
       } 
      
       public void print() {
           System.err.println("level=" + level + ", type=" + type + ", nextSib=" + nextSibling + ", fistChild=" + firstChild + ", myOffset=" + myOffset);
       }
      
       public void writeNextSiblingToDICOMDIR() {
           int curPos = mb.position();
           mb.position((int)myOffset + 16);
           mb.putInt((int)nextSibling);
           mb.position(curPos);
       }
  
       public void writeChildToDICOMDIR() {
           int curPos = mb.position();
           mb.position((int) (myOffset + 38));
           mb.putInt((int)firstChild);
           mb.position(curPos);
       }
      
      
       public String getImagePath() {
            if (level.equalsIgnoreCase(IMAGE)) {
                for (int i=0; i < tvs.length; i++) {
                    if (tvs[i].group == 4 && tvs[i].element == 0x1500) {
                        String fileName = (String)tvs[i].value;
                        if (System.getProperty("os.name").startsWith("Windows")) {
                            fileName = fileName.replace('/', File.separatorChar);
                        } else {
                            fileName = fileName.replace('\\', File.separatorChar);
                        }
                        return mount + File.separator + fileName;
                    }
                }
            }
            return null;
        }
    }
    
   public void truncateToInitialSize() {
      RandomAccessFile thisFile = null;
      try {
         mb.force();
         mb=null;
         out.close();
         System.gc();
         thisFile = new RandomAccessFile(session, "rw");
         thisFile.getChannel().truncate(initFileLength);
         thisFile.close();
         
         reMapFile( initFileLength );
      } catch(IOException ioex) {
         ioex.printStackTrace();
         if( null != thisFile )
         {
            try{ thisFile.close(); } catch( Exception ex ){ }
         }
      }
   }
   
   public void close() {
      RandomAccessFile thisFile = null;
      try {
         findFileEnd();
         
         mb.force();
         mb=null;
         out.close();
         System.gc();
  
         if (!readOnlyArchive) {
           thisFile = new RandomAccessFile(session, "rw");
           thisFile.getChannel().truncate(actualFileLength);
           thisFile.close();
         }
      
         File newdir = new File(dir, NEW_FILES_DIR);
         if (newdir.exists()) {
           newdir.delete();
         }
      } catch(IOException ioex) {
         ioex.printStackTrace();
         if( null != thisFile )
         {
            try{ thisFile.close(); } catch( Exception ex ){ }
         }
      }
   }
    
   public void installFiles(File[] files, boolean destroy) throws FileNotFoundException, IOException {
        for (int j = 0; j < files.length; j++) {
            java.io.File[] fd = files[j].listFiles();
            ArrayList<File> list = new ArrayList<File>();
            for (int i = 0; i < fd.length; i++) {
                if (!fd[i].isDirectory())
                    list.add(fd[i]);
                else
                   buildCompositeList(list, fd[i]);
            }
     
            File[] images = list.toArray(new File[list.size()]); 
            for (int i = 0; i < images.length; i++) {
                FileInputStream instream = new FileInputStream(images[i]);
                try {
                    install(instream);
                } finally {
                    instream.close();
                }
            }
        }  
    }
   
  }
