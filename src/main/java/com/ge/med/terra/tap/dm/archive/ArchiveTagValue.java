/*
 * Holds one DICOM element (group, element, VR code, length and value) and moves it to or from a
 * MappedByteBuffer in explicit-VR form. The constructors that take Java values check or record the
 * VR and set the length. write emits the tag, VR, length and value bytes. The reading constructor
 * parses the VR, length and value with fillInData. The three static instances are shared delimiter
 * markers that write recognises only by reference identity. Multi-byte fields follow whatever byte
 * order the buffer already has, except the VR, which readVR packs as two ASCII bytes.
 */
package com.ge.med.terra.tap.dm.archive;

import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.util.dicom.tagValue;
import com.ge.med.terra.tap.util.dicom.vr;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.MappedByteBuffer;
import java.util.Iterator;
import java.util.Vector;

/**
 * A DICOM tag value that can be read from and written to a memory-mapped
 * DICOMDIR buffer.
 *
 */
public class ArchiveTagValue extends tagValue
{
	/**
	 * These markers carry no group, element or value; write compares against them with == and
	 * emits a fixed delimiter, so copies of them would not be treated as delimiters.
	 */
	public static final ArchiveTagValue itemEnd = new ArchiveTagValue();
	public static final ArchiveTagValue itemStart = new ArchiveTagValue();
	public static final ArchiveTagValue seqEnd = new ArchiveTagValue();
	/**
	 * One-byte pads that write appends to odd-length strings.
	 */
	private final byte nullByte[] = {0};
	private final byte spaceByte[] = {' '};
	
	public ArchiveTagValue() {}

    /**
     * The caller must already have consumed the 4-byte group and element, leaving the buffer at
     * the VR or, for 0xfffe items, at the length.
     */
    public ArchiveTagValue(int grp, int elem,MappedByteBuffer out) {
		super(grp,elem);
		fillInData(out);
	}
    /**
     * Only a String value from dmObject sets value and len; any other type leaves both at their
     * inherited defaults. A DA string of 8 or more characters keeps only its first 8 characters.
     */
    public ArchiveTagValue(int grp, int elem, String vr, DMObject dmObject) {
    	copyGEV(grp,elem,vr);
		Object raw = dmObject.getValue(grp,elem);
		String svalue = "";
		if(raw instanceof String) {
			svalue = (String)raw;
			if(vr.equals("DA") && svalue.length() >= 8) {
				value = svalue.substring(0,8);
				len = 8;
			}
			else {
				len = svalue.length();
				value = svalue;
			}
		}
	}
	
	/**
	 * The bytes are stored only for OB or OW; any other VR leaves value unset.
	 */
	public ArchiveTagValue(int grp, int elem, String vr, byte[] value) {
		copyGEV(grp,elem,vr);
		if(vr.equals("OB") || vr.equals("OW")) {
			len = value.length;
			this.value = value;
		}
	}
	/**
	 * The vector's elements are cast to ArchiveTagValue and written in order by write.
	 */
	public ArchiveTagValue(int grp, int elem, String vr, Vector vec) {
		copyGEV(grp,elem,vr);
		if(!vr.equals("SQ")) {
			throw new Error("value not a SQ");
		}
		value = vec;
		
	}
	/**
	 * A null value makes write emit only the sequence header with its undefined length.
	 */
	public ArchiveTagValue(int grp, int elem, String vr) {
		copyGEV(grp,elem,vr);
		if(!vr.equals("SQ")) {
			throw new Error("value not a SQ");
		}
		value = null;
		
	}
	public ArchiveTagValue(int grp, int elem, String vr, int[] value) {
		copyGEV(grp,elem,vr);
		if(!vr.equals("SL")) {
			throw new Error("value not a SL");
		}
		len = value.length *4;
		this.value = value;
		
	}
	/**
	 * Stored as a Long so the full unsigned 32-bit range fits.
	 */
	public ArchiveTagValue(int grp, int elem, String vr, long value) {
		copyGEV(grp,elem,vr);
		if(!vr.equals("UL")) {
			throw new Error("value not a UL");
		}
		len = 4;
		this.value = new Long(value);
		
	}
	public ArchiveTagValue(int grp, int elem, String vr, String value) {
		copyGEV(grp,elem,vr);
		if(vr.equals("DA") && value.length() >= 8) {
			this.value = value.substring(0,8);
			len = 8;
		}
		else {
			len = value.length();
			this.value = value;
		}
	}
	/**
	 * The length is 2 for SS and US and 4 otherwise, but write accepts an Integer value only for
	 * SS, US and SL.
	 */
	public ArchiveTagValue(int grp, int elem, String vr, int value) {
		copyGEV(grp,elem,vr);
		if(vr.equals("SS") || vr.equals("US")) {
			len = 2;
		}
		else {
			len = 4;
		}
		this.value = new Integer(value);
		
	}
	private void copyGEV(int grp, int elem, String vrName) {
		group = grp;
		element = elem;
		vrep = vr.StringVRint(vrName);
		
	}		

	/**
	 * Keeps the low 15 bits and sets the sign bit when i was larger. For example, 0xfffe becomes
	 * 0x7ffe, and since 0xfffe > 0x7ffe the result is 0xfffe as a short (-2).
	 */
	public static void writeUnsignedShort(int i, MappedByteBuffer out) throws IOException
	{
		short val = (short)(i & 0x00007fff);
		if(i > val) val = (short)(val | 0x00008000);
		out.putShort(val);
	}
	
	/**
	 * For example, 0xffffffffL masks to 0x7fffffff, and because i is larger the top bit is set,
	 * giving -1, which is written as bytes ff ff ff ff.
	 */
	public static void writeUnsignedInt(long i, MappedByteBuffer out) throws IOException
	{
		int val = (int)(i & 0x7fffffff);
		if(i > val) val = val | 0x80000000;
		out.putInt(val);
	}
	
	public void write(MappedByteBuffer out) throws IOException
	{
		if (itemEnd == this)
		{
			writeUnsignedShort(0x00fffe, out);
			writeUnsignedShort( 0x00e00d, out);
			writeUnsignedInt(0, out);
			return;
		}
		if (seqEnd == this)
		{
			writeUnsignedShort( 0x00fffe,out);
			writeUnsignedShort( 0x00e0dd,out);
			writeUnsignedInt( 0,out);
			return;
		}
		if (itemStart == this)
		{
			// An item start uses the undefined length 0xffffffff, so the item must later be closed
			// by writing itemEnd.
			writeUnsignedShort( 0x00fffe,out);
			writeUnsignedShort( 0x00e000,out);
			writeUnsignedInt( 0xffffffffL,out);
			return;
		}
		writeUnsignedShort( group,out);
		writeUnsignedShort( element,out);
		out.put( vr.toString( vrep).getBytes());
		// SQ has 2 reserved bytes and an undefined length, followed by the children. No sequence
		// delimiter is written here, so callers write seqEnd themselves.
		if (vr.toString( vrep).equals("SQ"))
		{
			writeUnsignedShort(0,out);
			writeUnsignedInt(0xffffffffL,out);
			if(value != null) {
				Iterator itr = ((Vector)value).iterator();
				while(itr.hasNext()) {
					((ArchiveTagValue)itr.next()).write(out);
				}
			}
			return;
		}
		if ( value instanceof String)
		{
			int len = ( (String)value).length();
			// DICOM values must have even length. For example, "1.2.3" (5 characters) is written
			// with length 6 plus a trailing NUL for UI, or plus a space for any other VR.
			if ((len & 1) == 0)
			{
				writeUnsignedShort(len,out);
				out.put(( (String)value).getBytes());
			}
			else
			{
				len++;
				//handle corner case UI which is null padded to even size.
				writeUnsignedShort(len,out);
				out.put( ( (String)value).getBytes());
				if(vr.toString(vrep).equals("UI")) {
					//add null value
					out.put(nullByte);
				}
				else {
					//else just add space
					out.put(spaceByte);
				}
			}
			return;
		}
		if ( value instanceof Integer)
		{
			Integer ival = (Integer)value;
			//deal with signed and unsigned shorts
			if (vr.toString( vrep).equals("SS"))
			{
				writeUnsignedShort(2, out);
				out.putShort(ival.shortValue());
			}
			else
				if (vr.toString( vrep).equals("US"))
				{
					writeUnsignedShort(2, out);
					writeUnsignedShort(ival, out);
				}
				else if (vr.toString( vrep).equals("SL"))
				{
					writeUnsignedShort(4,out);
					out.putInt(ival.intValue());
				} 
				else 
				{
					throw new Error( "not supported int & " +
						vr.toString( vrep));
			}
			return;
		}
		if ( value instanceof Long)
		{
			long lval = ((Long)value).longValue();
			if (vr.toString( vrep).equals("UL"))
			{
				writeUnsignedShort(4, out);
				writeUnsignedInt( lval, out);
			}
			else
			{
				throw new Error( "not supported long & " +
					vr.toString( vrep));
			}
			return;
		}
		if ( value instanceof int[])
		{
			int[] ival = (int[])value;
			//deal with signed and unsigned shorts
			if (vr.toString( vrep).equals("SS"))
			{
				writeUnsignedShort(2 * ival.length,out);
				for(int i = 0; i < ival.length; ++i) {
					out.putShort((short)ival[i]);
				}
			}
			else
				if (vr.toString( vrep).equals("US"))
				{
					writeUnsignedShort(2 * ival.length,out);
					for(int i = 0; i < ival.length; ++i) {
						writeUnsignedShort(ival[i],out);
					}
				}
				else if (vr.toString( vrep).equals("SL"))
				{
					writeUnsignedShort(4 * ival.length,out);
					// Writing through the int view does not move the buffer's position, so the
					// position is advanced by hand.
					out.asIntBuffer().put(ival);
					out.position(out.position() + 4 * ival.length);
				} 
				else 
				{
					throw new Error( "not supported int[] & " +
						vr.toString( vrep));
				}
			return;
		}
		if ( value instanceof byte[])
		{
			byte[] ival = (byte[])value;
			if (vr.toString( vrep).equals("OB") || vr.toString( vrep).equals("OW"))
			{
				// OB and OW use the long form: 2 reserved bytes and then a 32-bit length.
				writeUnsignedShort(0,out);
				writeUnsignedInt( ival.length,  out);
				out.put( ival, 0, ival.length);
				return;
			}
			else 
			{
				throw new Error( "not supported " +	vr.toString( vrep));
			}
		}
		throw new Error( "not supported " + vr.toString( vrep));
		
	}
	
	private void fillInData(MappedByteBuffer out)
	{
		// Points back at the group field, which the caller has already read.
		fileOffset = out.position() - 4;
		// Item and delimiter tags have no VR; only a 32-bit length follows them.
		if ( group == 0xfffe)
		{
			len = out.getInt() & 0xffffffff;
			return;
		}
		vrep = readVR( out);
		// These VRs use 2 reserved bytes and a 32-bit length; all other VRs use a 16-bit length,
		// masked so that it reads as unsigned.
		if (( vrep == 0x4F42) || // "OB"
					( vrep == 0x4F57) || // "OW"
					( vrep == 0x5351) || // "SQ"
					( vrep == 0x554E) || // "UN"
					( vrep == 0x5554) || // "UT"
					( vrep == 0x4F46)    // "OF"
		)
		{
			out.getShort();
			len = out.getInt() & 0xffffffff;
		} else
		{
			len = out.getShort() & 0xffff;
		}
		if ( len > out.remaining())
		{
			throw new BufferUnderflowException();
		}
		if ( vrep == 0x4154) // "AT"
		{
			int[] tvalue = new int[len / 4];
			out.asIntBuffer().get(tvalue);
			//note: view buffers do not update the position so it is advanced here
			out.position(out.position() + len);
			// A single value is unwrapped into a boxed number; several values are kept as the
			// array.
			if ( tvalue.length == 1)
			{
				value = new Integer( tvalue[0]);
			} else
			{
				value = tvalue;
			}
			return;
		}
		if ( vrep == 0x554c) // "UL"
		{
			int[] tvalue = new int[len / 4];
			out.asIntBuffer().get(tvalue);
			//note: view buffers do not update the position so it is advanced here
			out.position(out.position() + len);
			if ( tvalue.length == 1)
			{
				// The mask keeps large values positive: 0xffffffff becomes 4294967295 rather than
				// -1.
				value = new Long( tvalue[0] & 0xffffffffL);
			} else
			{
				value = tvalue;
			}
			return;
		}
		if ( vrep == 0x534c) // "SL"
		{
			int[] tvalue = new int[len / 4];
			out.asIntBuffer().get(tvalue);
			//note: view buffers do not update the position so it is advanced here
			out.position(out.position() + len);
			if ( tvalue.length == 1)
			{
				value = new Integer( tvalue[0]);
			} else
			{
				value = tvalue;
			}
			return;
		}
		if ( vrep == 0x5353) // "SS"
		{
			short[] tvalue = new short[len / 2];
			out.asShortBuffer().get(tvalue);
			//note: view buffers do not update the position so it is advanced here
			out.position(out.position() + len);
			if ( tvalue.length == 1)
			{
				value = new Integer( tvalue[0]);
			} else
			{
				value = tvalue;
			}
			return;
		}
		if ( vrep == 0x5553) // "US"
		{
			short[] tvalue = new short[len / 2];
			out.asShortBuffer().get(tvalue);
			//note: view buffers do not update the position so it is advanced here
			out.position(out.position() + len);
			if ( tvalue.length == 1)
			{
				// The mask makes the value unsigned, so a stored short of -1 becomes 65535.
				value = new Integer( tvalue[0] & 0xffff);
			} else
			{
				int[] uvalue = new int[tvalue.length];
				for ( int i = 0; i < tvalue.length; i++)
					uvalue[i] = tvalue[i] & 0x0ffff;
				value = uvalue;
			}
			return;
		}
		if ( vrep == 0x464c) // "FL"
		{
			float[] tvalue = new float[len / 4];
			out.asFloatBuffer().get(tvalue);
			//note: view buffers do not update the position so it is advanced here
			out.position(out.position() + len);
			if ( tvalue.length == 1)
			{
				value = new Float( tvalue[0]);
			} else
			{
				value = tvalue;
			}
			return;
		}
		if ( vrep == 0x4644)// "FD"
		{
			double[] tvalue = new double[len / 8];
			out.asDoubleBuffer().get(tvalue);
			//note: view buffers do not update the position so it is advanced here
			out.position(out.position() + len);
			if ( tvalue.length == 1)
			{
				value = new Double( tvalue[0]);
			} else
			{
				value = tvalue;
			}
			return;
		}
		// All other VRs are read as text. trim removes leading and trailing characters at or below
		// a space, which drops both space and NUL padding. A zero length gives an empty string.
		if ( len > 0)
		{
			byte[] bytes = new byte[len];
			out.get(bytes);
			value = new String( bytes, 0, bytes.length).trim();
			return;
		}
		value = "";
	}

	/**
	 * Packs the two ASCII bytes as first<<8 | second, independent of the buffer's byte order; for
	 * example "OB" gives 0x4F42.
	 */
	private int readVR(MappedByteBuffer out)
	{
		int t1 = (int)out.get() & 0xff;
		int t2 = (int)out.get() & 0xff;
		return (0xff00 & (t1 << 8)) | (0x00ff & t2);
	}
}
