/*
 * Serializes values into a fixed-size in-memory buffer, saves it as an app-private file, and reads
 * such a file back with an integrity check. open sets up the buffer and the shared cursor
 * nPosition. Every read and write call moves nPosition forward, so a file must be read with the
 * same calls in the same order it was written. In write mode close stores a CRC-32 of the data in
 * bytes 0–3, may encrypt, and writes the file; in read mode open decrypts and checks that CRC
 * before any read.
 */
package velnerel.lib;

import android.content.Context;
import android.content.ContextWrapper;
import android.provider.Settings;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Random;

public class Wipi_RMS_File
{
	/**
	 * init reads this when an instance is built, so a later change only affects the CRC seed of
	 * new instances; encrypt and decrypt read it at call time.
	 */
	public static int SECURE_LEVEL=0;	// 0이면 기본 CRC, 1 이상이면 키 CRC, 2 이상이면 암호화+키 CRC 

	/**
	 * Starting CRC register passed to crc(); a file only passes the check if it is read with the
	 * same value it was written with.
	 */
	private int crcSeed = 0xffffffff;
	/**
	 * A fixed seed makes encrypt and decrypt regenerate the same 256-byte pad.
	 */
	private int otpSeed = 20110420;
	public int nFileSize;
	/**
	 * Write-mode buffer size; bytes 0–3 hold the CRC, so the default leaves 4092 bytes for data,
	 * and writing past the end throws ArrayIndexOutOfBoundsException.
	 */
	public int RMS_MAX_SIZE = 4096;
	
	private int nPosition = 0;
	private FileInputStream hInFile;
	private FileOutputStream hOutFile;
	private boolean bWriteMode = false;
	byte[] iobuffer = null;
	byte[] otp = new byte[256];
	/**
	 * ANDROID_ID bytes or a fixed fallback; they steer the pad index, so an encrypted file only
	 * decrypts with the same key bytes.
	 */
	private byte [] deviceKey;
	static Random rnd = new Random();
	
	public Wipi_RMS_File() { init(); }
	public Wipi_RMS_File(int nNewFileSize)
	{
		RMS_MAX_SIZE = nNewFileSize;
		init();			
	}
	
	public void init()
	{
		if(SECURE_LEVEL>0) {
			crcSeed = 0x6B637566;
		} else {
			crcSeed = 0xffffffff;
		}	
		otpSeed = 20110420;
		
		try {
			// Any exception here, such as a null id, switches to the fixed key.
			deviceKey = Settings.System.getString(GameView.mContext.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes();
		} catch (Exception e) {
			deviceKey = "88Light".getBytes();
		}		
	}
	
	static public void delete(String strFileName)
	{
		ContextWrapper cw = new ContextWrapper(GameView.mContext);
		try { cw.deleteFile(strFileName); } catch (Exception e1) { }
	}
	/**
	 * Write mode only allocates the buffer and starts at offset 4; the file itself is created by
	 * close. Read mode loads the whole file, decrypts it and compares the stored CRC with one
	 * computed over the rest, returning false if the file is missing or the check fails.
	 */
	public boolean open(String strKey, boolean bWrite)
	{
		nPosition = 0;
		bWriteMode = bWrite;
		hInFile = null;
		hOutFile = null;
		this.strKey = strKey;
		ContextWrapper cw = new ContextWrapper(GameView.mContext);
		if(bWrite ) // write
		{
			try
			{
				iobuffer = new byte[RMS_MAX_SIZE];
				nPosition = 4;
				nFileSize = RMS_MAX_SIZE - nPosition;
				return true;
			} catch(Exception e1) { Log.d("RMS", "RMS.open():"+e1.toString());  }
		} else {	// read
			try
			{
				hInFile = cw.openFileInput(strKey);
				// available() is taken as the whole file length; all of it must be in iobuffer
				// because the CRC covers every byte after the first four.
				iobuffer = new byte[hInFile.available()];
				hInFile.read(iobuffer);	
				
			} catch(Exception e)
			{
				close();
				return false;	// 화일 없음
			}
			
			try {
				nFileSize = iobuffer.length - 4;
				decrypt();
				// readInt() consumes bytes 0–3 here, leaving nPosition at 4, where the data
				// begins.
				if( readInt() != crc(iobuffer, 4, iobuffer.length - 4, crcSeed) ) {
					close();
					return false;
				}
				return true;
			} catch (Exception e) { Log.d("RMS", "RMS.open():"+e.toString()); }
			close();
		}		
		return false;
	}
	
	/**
	 * In write mode this is the only step that opens and writes the file, so skipping it loses the
	 * data. The CRC is written before encryption, which is why open decrypts first and checks
	 * afterwards.
	 */
	public void close()
	{
		try {
			if(bWriteMode)	// write
			{
				ContextWrapper cw = new ContextWrapper(GameView.mContext);
				hOutFile = cw.openFileOutput(strKey, Context.MODE_PRIVATE);
				writeInt(iobuffer, 0, crc(iobuffer, 4, nPosition-4, crcSeed));
				encrypt();
				// Only the used nPosition bytes are stored, so the file length is the data length
				// plus 4.
				hOutFile.write(iobuffer,0,nPosition);
				hOutFile.close();
				hOutFile = null;
				iobuffer = null;
			}
			if( hInFile != null )
			{
				hInFile.close();
				hInFile = null;
				iobuffer = null;
			}
		} catch(Exception e) { Log.d("RMS", "RMS.close():"+e.toString());}
		try { if( hOutFile != null ) hOutFile.close(); } catch(Exception e) { }
		hOutFile = null;
	}	
		
	//여기서부터 RMS함수들
	void decrypt() {
		// Same seed gives the same pad; pos is a running sum of key bytes, and byte i is shifted
		// back by otp[pos & 0xff]. With key bytes {3,5}: byte 0 uses otp[3], byte 1 otp[8], byte 2
		// otp[11].
		if(SECURE_LEVEL>=2) {
			rnd.setSeed(otpSeed);
			rnd.nextBytes(otp);
			int keyLength = deviceKey.length;
			int pos = 0;
			for(int i=0;i<iobuffer.length;i++) { 
				byte c = iobuffer[i];
				pos += deviceKey[i%keyLength];
				c -= otp[pos&0xff];
				iobuffer[i] = c;
			}
		}
	}
	void encrypt() {
		if(SECURE_LEVEL>=2) {
			rnd.setSeed(otpSeed);
			rnd.nextBytes(otp);
			int keyLength = deviceKey.length;
			int pos = 0;
			for(int i=0;i<iobuffer.length;i++) { 
				byte c = iobuffer[i];
				pos += deviceKey[i%keyLength];
				c += otp[pos&0xff];
				iobuffer[i] = c;
			}
		}
	}
			
	/**
	 * Any stored value other than 1 reads as false.
	 */
	public boolean readBool()	// 4 Byte
	{
		return readInt() == 1;
	}	
	public byte readByte()	// 1 Byte
		{ 
			return iobuffer[nPosition++ ]; 
		}
	public int readInt() // 4 Byte 
	{
		int nRtn = readInt(iobuffer, nPosition);
		nPosition+=4;
		return nRtn;
	}
	
	public int readInt(byte[]buffer, int offset) // 4 Byte 
		{ 
			int nW=0;
			nW += (buffer[offset] & 0xff) << 24;
			nW += (buffer[offset+1] & 0xff) << 16;
			nW += (buffer[offset+2] & 0xff) << 8;
			nW += (buffer[offset+3] & 0xff);
			return nW;
		}	

	/**
	 * Big-endian over 8 bytes, matching writeLong's high int then low int.
	 */
	public long readLong() // 8 Byte 
	{ 
		long nW = 0;
		int t = 56;
		for(int i=0;i<8;i++){			
			nW |= ((long)(iobuffer[ nPosition++ ] & 0xFF)) << t;
			t -= 8;
		}
		return nW;
	}
	public void readIntArray(int[] array) { for (int i=0; i<array.length; i++) array[i] = readInt(); }	// 4*N Byte
	public void readByteArray(byte[] buffer)	// N Byte
	{
		System.arraycopy(iobuffer, nPosition, buffer, 0, buffer.length);
		nPosition += buffer.length;
	}
	/**
	 * trim() drops writeString's zero padding: writeString("ab", 4) stores 'a','b',0,0 and
	 * readString(4) returns "ab".
	 */
	public String readString(int nSize)
	{
		byte[] buffer = new byte[nSize];
		readByteArray(buffer);
		return (new String(buffer)).trim();				
	}
	
	public void writeBool(boolean b)			// 4 Byte 
		{ 
			writeInt(b ? 1 : 0);
		}	
	public void writeByte(byte c)			// 1 Byte
		{ 
			iobuffer[nPosition++] = c;
		}
	
	public void writeInt(int n) // 4 Byte 
	{
		writeInt(iobuffer, nPosition, n);
		nPosition+=4;
	}
	
	public void writeInt(byte[] buffer, int offset, int n) // 4 Byte 
	{
		buffer[offset+3] = (byte)((n  )&0xFF);
		buffer[offset+2] = (byte)((n>>8 )&0xFF);
		buffer[offset+1] = (byte)((n>>16)&0xFF);
		buffer[offset+0] = (byte)((n>>24)&0xFF);
	}
	
	public void writeLong(long l) // 8 Byte 
		{ 
			writeInt((int)((l>>32)&0xFFFFFFFF));
			writeInt((int)(l&0xFFFFFFFF));
		}
	public void writeIntArray(int[] array) { for (int i=0; i<array.length; i++) writeInt(array[i]); }	// 4 * N Byte
	public void writeByteArray(byte[] buffer)	// N Byte
	{
		System.arraycopy(buffer, 0, iobuffer, nPosition, buffer.length);
		nPosition += buffer.length;		
	}
	public void writeString(String strData, int nMAX)	// N Byte
	{
		byte[] buffer = new byte[nMAX];
		// Bytes in the platform default charset are cut to nMAX and zero-padded, so exactly nMAX
		// bytes are always written.
		System.arraycopy(strData.getBytes(), 0, buffer, 0, Math.min(strData.getBytes().length, nMAX));
		writeByteArray(buffer);
	}

	String strKey;
	
	// CRC를 획득
	private int[] crc_table = null;
	
	/**
	 * Table for the reflected CRC-32 polynomial 0xEDB88320, one entry per byte value.
	 */
	protected void make_crc_table()
	{
		int n,k,c;

		crc_table = new int[256];
		for( n = 0; n < 256; n ++)
		{
			c = n;
			for(k = 0; k < 8; k++)
			{
				if((c&1)==1)
					c = 0xedb88320^(c>>>1);
				else
					c = c>>>1;
			}
			crc_table[n] = c;
		}
	}

	/**
	 * One table lookup per byte over len bytes from start; the table is built on first use.
	 */
	protected int update_crc(int crc, byte[] buf, int start, int len)
	{
		int n;
		int c = crc;
	
		if (crc_table==null)
			make_crc_table();
		for(n = 0; n < len; n ++)
		{
			c = crc_table[(c ^ buf[n+start]) & 0xFF] ^ (c >>> 8);
		}
		return c;
	}	
	
	/**
	 * With preKey 0xffffffff this is standard CRC-32; the SECURE_LEVEL seed gives a different
	 * checksum for the same bytes.
	 */
	protected int crc(byte[] buf, int start, int len, int preKey)
	{
		return update_crc(preKey, buf, start, len)^0xffffffff;
	}	
}
