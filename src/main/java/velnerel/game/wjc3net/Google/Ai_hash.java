/*
 * Holds one search-table entry and stores it as three ints in a record file, with the first int
 * packing both depths and the ply.
 */
package velnerel.game.wjc3net.Google;

import velnerel.lib.Wipi_RMS_File;

public class Ai_hash
{
	short	nPly;
	byte	nSeekedDepth;
	byte	nDepth;	
	int		hash;
	int		value;

	//===== constructor
	Ai_hash() { }
	
	Ai_hash(Wipi_RMS_File rms) 
	{ 
		int packed = rms.readInt();
		nPly = (short)(0x0000ffff & packed);
		nSeekedDepth = (byte)(0x000000ff & (packed>>16));
		nDepth = (byte)(0x000000ff & (packed>>24));
		
		hash = rms.readInt();
		value = rms.readInt();
	}

	//===== record
	public void	save(Wipi_RMS_File rms)
	{
		// Bits 24-31 hold nDepth, bits 16-23 nSeekedDepth and bits 0-15 nPly, the layout the
		// reading constructor unpacks.
		int packed = nDepth;
		packed <<= 8;
		packed |= nSeekedDepth & 0xff;
		packed <<= 16;
		packed |= nPly & 0xffff;
		rms.writeInt(packed);
		
		rms.writeInt(hash);
		rms.writeInt(value);
	}
}
