package com.ge.med.terra.tap.dm.archive;

import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.util.dicom.dicomParser;
import com.ge.med.terra.tap.util.dicom.tag;
import com.ge.med.terra.tap.util.dicom.tagValue;
import com.ge.med.terra.tap.util.dicom.vr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.util.Vector;
import java.util.logging.Level;

/**
 * The DicomCompositeArchive class is used to add a dicom image(dicomFile)
 * to the directory record items contained in a DICOMDIR archive.
 *
 */
public class DicomCompositeArchive
{
	private static final char MULTI_DELIM_CHAR = '\\';
	private static final String LEVELS[] =
	{ "PATIENT", "STUDY", "SERIES", "IMAGE" };

	//the following tags will be used to index the dataset
	//the granularity is defined by the following levels
	private static dicomParser parser = new dicomParser();
	private static tagValue[]	imageTags =
					{ new tagValue( 0x0004, 0x1510), // Referenced SOP Class UID in File
					new tagValue( 0x0004, 0x1511), // Referenced SOP Instance UID in File
					new tagValue( 0x0004, 0x1512)
	};// Referenced Transfer Syntax UID in File
										
	private final tagValue[][] ieTags = new tagValue[4][];
	private final tagValue[] patientIDTags =
	{ new tagValue( 0x0010, 0x0020), // Patient ID
		new tagValue( 0x0010, 0x0030)
	};// Patient Birth Date
	
	private final tagValue[] studyIDTags =
	{ new tagValue( 0x0020, 0x000d)
	};// Study Instance UID
	
	private final tagValue[] seriesIDTags =
	{ new tagValue( 0x0020, 0x000e)
	};// Series Instance UID
	
	private final tagValue[] imageIDTags =
	{ new tagValue( 0x0004, 0x1511)
	};// Referenced SOP Instance UID in File
	
	private final tagValue[][] idTags =
	{ patientIDTags, studyIDTags, seriesIDTags, imageIDTags };
	
	private int[] ieNumbers =
	{ 0, 0, 0, 0 };
	
	private File dicomFile;
	
	private ArchiveSession thisSess;
	private int streamEnd;
	
	private String imagePath = "DICOM";
	private static final String TOP_LEVEL_DIR = "DICOM";
	private int offsetToChild =	0;
	private int offsetToNextSibling = 0;
	private int childOffset = 0;
	private int siblingOffset = 0;
	private boolean newWrite = true;
	
	//hold info about where levels are on disk
	private long patientOffset =	0;
	private long studyOffset = 0;
	private long seriesOffset = 0;
	private long imageOffset = 0; 

	public DicomCompositeArchive( ArchiveSession session, File file, tag[][] tags,
		MappedByteBuffer stream, int firstRec)
	{
		thisSess = session;
		dicomFile = file;
		fillInKeyTags( tags);
		streamEnd = stream.position();
		insertIE( stream, stream.position(), firstRec, 0);
	}
	
	private void fillInKeyTags( tag[][] tags)
	{
		for ( int i = 0; i < LEVELS.length; i++)
		{
			ieTags[i] = new tagValue[tags[i].length];
			for ( int j = 0; j < tags[i].length; j++)
			{
				ieTags[i][j] =
					new tagValue( tags[i][j].group, tags[i][j].element);
				ieTags[i][j].vrep =
					dicomParser.getDictionary().getVR( tags[i][j].group,
						tags[i][j].element);
			}
			getValues( ieTags[i]);
			getValues( idTags[i]);
		}
		
		// fill in path tags array
		tagValue[] parseTags =
		{ new tagValue( 0x0002, 0x0002), // Media Storage SOP Class UID
			new tagValue( 0x0002, 0x0003), // Media Storage SOP Instance UID
			new tagValue( 0x0002, 0x0010)
		};// Transfer Syntax UID
		getValues( parseTags);
		copyTags( parseTags, imageTags);
		//fill in the id tag and use the new value for image id
		parseTags = new tagValue[]
		{ parseTags[1] };
		copyTags( parseTags, imageIDTags);
	}
	
	private static void copyTags( tagValue[] parseTags, tagValue[] destTags)
	{
		for ( int i = 0; i < parseTags.length; i++)
		{
			destTags[i].len = parseTags[i].len;
			destTags[i].value = parseTags[i].value;
			destTags[i].vrep =
				dicomParser.getDictionary().getVR( parseTags[i].group,
					parseTags[i].element);
		}
	}
	
	private Vector<ArchiveTagValue> readItem(MappedByteBuffer out)
	{
		Vector<ArchiveTagValue> items = new Vector<ArchiveTagValue>();
		int group = out.getShort() & 0xffff;
		int element = out.getShort() & 0xffff;
		if ( ( group == 0xfffe) && ( element == 0xe000))// item start
		{
			int len = out.getInt() & 0xffffffff;
			group = out.getShort() & 0xffff;
			element = out.getShort() & 0xffff;
			while ((( group != 0xfffe) && ( element != 0xe00d))
			||  (( group != 0xfffe) && ( element != 0xe000)))
			{
				items.add( new ArchiveTagValue( group, element, out));
				// if this is a key tag to an item or sequence then get offset
				if ( ( group == 0x0004)
					&& ( element == 0x1400))
				{
					offsetToNextSibling =
						out.position() - 4;
				}
				if ( ( group == 0x0004)
					&& ( element == 0x1420))
				{
					offsetToChild =
						out.position() - 4;
				}
				if ( !out.hasRemaining()) break;
				group = out.getShort() & 0xffff;
				element = out.getShort() & 0xffff;
			}
			// be sure to get end of sequence marker
			if ( out.hasRemaining()) out.getInt();
			if ( items.size() == 0)
			{
				throw new IllegalStateException( "Unable to find any directory record items");
			}
			return items;
		}
		throw new IllegalStateException( "DICOMDIR stream is not at the end of a sequence");
	}
	
	private void insertIE( MappedByteBuffer out, long endOffset,
					long old, int level)
	{
		if ( level > 3) return;
		try
		{
			if ( endOffset != old)
			{
				out.position( (int)old);
				Vector vec = readItem( out);
				int i, j;
				// check if this object belongs to parent
				boolean theSame = true;
				for ( i = 0; i < idTags[level].length; i++)
				{
					tagValue idTag = idTags[level][i];
					for ( j = 0; j < vec.size(); j++)
					{
						ArchiveTagValue entry =
							(ArchiveTagValue)vec.get( j);
						if ( ( idTag.group == entry.group)
							&& ( idTag.element == entry.element))
						{
							if ( !compareValue( idTag, entry))
								theSame = false;
							break;
						}
					}
					if ( !theSame) break;
				}
				//get sibling and child offsets
				for ( j = 0; j < vec.size(); j++)
				{
					ArchiveTagValue entry =
						(ArchiveTagValue)vec.get( j);
					if ( ( entry.group == 0x0004)
						&& ( entry.element == 0x1400))
					{
						siblingOffset = ((Long)entry.value).intValue();
					}
					else if ( ( entry.group == 0x0004)
						&& ( entry.element == 0x1420))
					{
						childOffset = ((Long)entry.value).intValue();
					}
				}
				//increment one for the object at this level
				this.ieNumbers[level]++;
				// if the same level is found then recurse here
				if ( theSame)
				{
					fillInLevelOffset( level, old);
					out.position( childOffset);
					insertIE( out, streamEnd, out.position(),
						level + 1);
					return;
				}
				// object is a sibling so continue search
				//first fix sibling link if is 0
				if ( siblingOffset == 0)
				{
					out.position( offsetToNextSibling);
					ArchiveTagValue.writeUnsignedInt( streamEnd - 8,
						out);
					out.position( streamEnd);
				}
				else
				{
					out.position( siblingOffset);
				}
				insertIE( out, streamEnd, out.position(), level);
				return;
			}
			// no more items found so add based on level
// if newwrite is true we should check if the next is end of sequence
// and if so get back before length to prepare for a write
			if ( newWrite)
			{
				out.position( out.position() - 8);
				int grp = out.getShort() & 0xffff;
				int elem = out.getShort() & 0xffff;
				if (( grp == 0xfffe)
				&&  ( elem == 0xe0dd))
				{
					out.position( out.position() - 4);
				}
				else
				{
					out.position( out.position() + 4);
				}
				newWrite = false;
			}
			if ( level == 0) thisSess.reWriteOffsetLastPatientOffset( out.position());
			ArchiveTagValue.itemStart.write( out);
			(new ArchiveTagValue( 0x0004,
				0x1400, "UL", (long)siblingOffset)).write( out);
			offsetToNextSibling = out.position() - 4;
			(new ArchiveTagValue( 0x0004,
				0x1410, "US", 0xffff)).write( out);

			(new ArchiveTagValue( 0x0004,
				0x1420, "UL", (long)childOffset)).write( out);
			offsetToChild = out.position() - 4;

			(new ArchiveTagValue( 0x0004,
				0x1430, "CS", LEVELS[level])).
				write( out);
			//increment one for the object at this level
			this.ieNumbers[level]++;
			// need to check type of item to get the correct IDs
			if ( level == 3)
			{
				//need to make a man -made directory path based on the ieNumbers array content.
				imagePath = TOP_LEVEL_DIR;
				for ( int levelCount = 0; levelCount <= level; levelCount++)
				{
					//get level string and first two chars of string and append directory level number.
					imagePath = imagePath + File.separator + LEVELS[levelCount].substring( 0, 2) + Integer.toString(this.ieNumbers[levelCount]);
				}
				// after a delete the count can name a file still there: take the next free number
				while ( new File( thisSess.dir, imagePath).exists())
				{
					imagePath = imagePath.substring( 0, imagePath.lastIndexOf( File.separatorChar) + 1) + "IM" + ( ++this.ieNumbers[level]);
				}
				String imagePathTagValue = imagePath.replace( File.separatorChar, MULTI_DELIM_CHAR);
				(new ArchiveTagValue( 0x0004,
					0x1500, "CS",
					imagePathTagValue)).write( out);
				for ( int tagNum = 0; tagNum < imageTags.length; tagNum++)
				{
					writeTag( imageTags[tagNum], out);
				}
				
			}
			//write the tag values from the tagValue array
			for ( int tagNum = 0; tagNum < ieTags[level].length; tagNum++)
			{
				writeTag( ieTags[level][tagNum], out);
			}
			ArchiveTagValue.itemEnd.write( out);
			if ( level == 3) ArchiveTagValue.seqEnd.write( out);
				//fill in the child offset
			int currentOffset = out.position();
			out.position( offsetToChild);
			out.putInt( level < 3 ? currentOffset : 0);
			out.position( currentOffset);
			insertIE( out, out.position(), out.position(),
				level + 1);
		}
		catch ( IOException ex) 
		{ 
		}
		catch ( ReadOnlyBufferException robex) 
		{
			Tap.log.warning("Incomplete or corrupt data set.  Attempted to update a read-only archive.");
		}
	}
	
	private boolean compareValue( tagValue t1, tagValue t2)
	{
		if ( t1.vrep != t2.vrep) return false;
		if ( t1.value.equals(t2.value)) return true;
		return false;
	}
	
	private void writeTag( tagValue value, MappedByteBuffer stream)
	{
		try
		{
			if ( value.value instanceof String)
			{
				if ( value.vrep == 0)
				{
					value.vrep = dicomParser.getDictionary().getVR(
						value.group, value.element);
				}
				(new ArchiveTagValue( value.group, value.element,
					vr.toString( value.vrep), (String)value.value)).write(
					stream);
			}
		}
		catch ( IOException ex)
		{}
	}
	private void getValues( tagValue[] list)
	{
		try
		{
			if ( dicomFile.getName() != null)
			{
				parser.setFile( dicomFile.getAbsolutePath());
			}
			parser.fill( list);
			parser.clearFile();
		}
		catch ( FileNotFoundException ex)
		{
			Tap.log.log( Level.WARNING, "Error loading values for tags: ", ex);
		}
		
	}
	
	private void fillInLevelOffset(int level, long old) {
		if(level == 0) {
			patientOffset = old;
		} else if(level == 1) {
			studyOffset = old;
		} else if(level == 2) {
			seriesOffset = old;
		} else if(level == 3) {
			imageOffset = old;
		}
	}

	/**
	 * @return the imagePath
	 */
	public String getImagePath() {
		return imagePath;
	}

	/**
	 * @return the patientOffset
	 */
	public long getPatientOffset() {
		return patientOffset;
	}

	/**
	 * @return the studyOffset
	 */
	public long getStudyOffset() {
		return studyOffset;
	}

	/**
	 * @return the seriesOffset
	 */
	public long getSeriesOffset() {
		return seriesOffset;
	}

	/**
	 * @return the imageOffset
	 */
	public long getImageOffset() {
		return imageOffset;
	}   	
}
