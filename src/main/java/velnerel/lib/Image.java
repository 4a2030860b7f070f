/*
 * Wraps an Android Bitmap together with a separate display size and optional origin points. Its
 * factories build images from bytes, streams, resources, content URIs, private files, sub-regions
 * and canvas captures. Byte input may start with a little-endian header of origin offsets, which
 * is skipped before the rest is decoded. The display size starts at the bitmap size and changes
 * through zoom and the force methods, and getPoint and hitTest map between display units and
 * bitmap pixels. Output is JPEG for sending and signatures, PNG for private files.
 */
package velnerel.lib;

import android.content.ContentResolver;
import android.content.ContextWrapper;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class Image implements MSNetwork.Transmittable {

	public Bitmap bmp = null;
	public Bitmap shadowBmp = null;

	public float width = 0,height = 0; // 표시 크기 (zoom, forceSize 등으로 조정된다)

	/**
	 * Origin offsets in bitmap pixels, read from the byte header; nOriginCount stays 0 when there
	 * is no header.
	 */
	private int[] xOff = null;
	private int[] yOff = null;
	private int 	nOriginCount = 0;

	public Image() {}

	/**
	 * Cached hash from getSignature; 0 means it has not been computed yet.
	 */
	private int signature = 0;

	/**
	 * JPEG quality used by send and getSignature.
	 */
	static final int DEFAULT_QUALITY = 40;

	public static Image createImage(byte[] imagedata, int imageoffset,int imagelength)
	{
		Image ximg = new Image();
		try {
			// The header is a marker int, an origin count int, then one x and y short pair per
			// origin. With 2 origins, 8 + 2*4 = 16 bytes are skipped before decoding.
			if ( is_pngx(imagedata, imageoffset) ) {
				ximg.nOriginCount = readIntC(imagedata, imageoffset + 4);
				if ( ximg.nOriginCount > 0 ) {
					ximg.xOff = new int[ximg.nOriginCount];
					ximg.yOff = new int[ximg.nOriginCount];
					for (int i = 0; i < ximg.nOriginCount; i++) {
						ximg.xOff[i] = readShortC(imagedata, imageoffset + 8 + i * 4);
						ximg.yOff[i] = readShortC(imagedata, imageoffset + 10 + i * 4);
					}
				}
				imageoffset += ximg.nOriginCount*4 + 8 ;
				imagelength -= ximg.nOriginCount*4 + 8 ; 				
			}
			ximg.bmp = BitmapFactory.decodeByteArray(imagedata, imageoffset,imagelength); }
		catch (Exception x) {}
		// Decode failures, including exceptions swallowed above, log a hash of the input and
		// return null.
		if ( ximg.bmp == null ) {
			Log.e("velnerel.lib", "Image decode error:hash=" + Arrays.hashCode(imagedata) );
			return null;		
		} else {
			ximg.width = ximg.bmp.getWidth();
			ximg.height = ximg.bmp.getHeight();
		}
		return ximg;
	}
	
	public static Image createImage(int RID)
	{
		Image img = new Image();
		img.bmp = BitmapFactory.decodeResource(GameView.mContext.getResources(), RID);
		img.width = img.bmp.getWidth();
		img.height = img.bmp.getHeight();
		return img;
	}


	public static Image createImage(
			InputStream in,
			int nLen) throws IOException {
		byte[] bytes = new byte[nLen];
		int nPos = 0, nReads = 0;
		// read may return fewer bytes than asked, so this loops until nLen bytes arrive; reaching
		// end of stream first throws.
		while (nPos < nLen) {
			nReads = in.read(bytes, nPos, nLen - nPos);
			if ( nReads < 0 )
				throw new IOException("Image creation failed");
			nPos += nReads;
		}

		return Image.createImage(bytes, 0, bytes.length);
	}

	public static Image createImage(Uri uri) throws IOException {

		ContentResolver cr = GameView.mContext.getContentResolver();

		AssetFileDescriptor thePhoto = cr.openAssetFileDescriptor(uri, "r");
		Image ximg = new Image();
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at one eighth of each side, so 4000x3000 becomes 500x375.
			options.inSampleSize=8;
			ximg.bmp = BitmapFactory.decodeStream(thePhoto.createInputStream(),null, options);		
		} catch (Exception e) {
		}
		if(ximg.bmp == null) {
			Log.e("velnerel.lib", "Image decode decodeStream");
			return null;
		}
		ximg.width = ximg.bmp.getWidth();
		ximg.height = ximg.bmp.getHeight();
		return ximg;
	}

	/**
	 * Landscape sources are scaled to twice the target height and portrait ones to twice the
	 * width, keeping aspect. The result is drawn at the centre point of a 2w x 2h bitmap whose
	 * display size is w x h. For example, 1000x500 with w = h = 100 becomes 400x200 on a 200x200
	 * canvas.
	 */
	public static Image createImage(Uri uri, int width, int height) throws IOException {

		Image img = createImage(uri);
		if ( img.width >= img.height )
		{
			img.forceSize(-1, height*2);
		} else {
			img.forceSize(width*2, -1);
		}
		Image imgS = Image.createImage(width*2, height*2);
		Graphics g = imgS.getGraphics();
		g.drawImage(img, width, height, 3);
		imgS.width = width;
		imgS.height = height;
		return imgS;
	}

	public static Image createImage(int width, int height)
	{
		Image img = new Image();
		// RGB_565 has no alpha channel.
		img.bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		img.width = width;
		img.height = height;
		return img;
	}

	public static Image createSmartImage(Image src, int width, int height)
	{
		Image img = new Image();
		// Display size is taken from the arguments, whatever the bitmap's size.
		img.bmp = Bitmap.createBitmap(src.bmp);
		img.width = width;
		img.height = height;
		return img;
	}

	//src의 일부 영역을 잘라 새 이미지를 만든다.
	public static Image createImage(Image src, int offsetX, int offsetY, int width, int height)
	{
		Image img = new Image();
		
		height = Math.min(height, src.bmp.getHeight());
		
		img.bmp = Bitmap.createBitmap(src.bmp, offsetX, offsetY, width, height);
		img.width = width;
		img.height = height;
		return img;
	}
	
	/**
	 * Converts logical coordinates to bitmap pixels by dividing by the canvas scale and adding the
	 * matrix translation, clips to the bitmap, and returns null when nothing overlaps. With rX 2,
	 * translation 5 and x 10 this gives pixel 10; a width of 40 covers 20 pixels, reported back as
	 * display width 40.
	 */
	public static Image createImage(Graphics g, float x, float y, float width, float height)
	{		
		Image img = new Image();
		float values[]	= new float[9];
		Matrix	m	= g.getMatrix();
		
		m.getValues(values);
		x = (x / g.rX + values[Matrix.MTRANS_X]);
		y = (y / g.rY + values[Matrix.MTRANS_Y]);
		Rect wrc = new Rect(Math.round(x), Math.round(y), Math.round(x + width  / g.rX), Math.round(y + height / g.rY));
		if ( wrc.intersect( new Rect(0,0,g._bmp.getWidth(), g._bmp.getHeight())) ) {
			img.bmp = Bitmap.createBitmap(g._bmp, wrc.left, wrc.top, wrc.width(), wrc.height());
			img.width = img.bmp.getWidth() * g.rX;
			img.height = img.bmp.getHeight() * g.rY;
		} else {
			img = null;
		}
		return img;
	}
	
	
	public static Image createImage(String strPrivatePath)
	{
		ContextWrapper cw = new ContextWrapper(GameView.mContext);		
		try { 
			FileInputStream fin = cw.openFileInput(strPrivatePath);
			Image img = new Image();
			img.bmp = BitmapFactory.decodeStream(fin);
			fin.close();
			img.width = img.bmp.getWidth();
			img.height = img.bmp.getHeight();
			return img;
		} catch (Exception e) { e.printStackTrace(); }		
		return null;
	}
	
	/**
	 * Same fit and centring as the Uri version, but returns null when the private file cannot be
	 * read.
	 */
	public static Image createImage(String strPrivatePath, int width, int height) throws IOException {
		Image img = createImage(strPrivatePath);
		if ( img == null )
			return null;
		if ( img.width >= img.height ) {
			img.forceSize(-1, height*2);
		} else {
			img.forceSize(width*2, -1);
		}
		Image imgS = Image.createImage(width*2, height*2);
		Graphics g = imgS.getGraphics();
		g.drawImage(img, width, height, 3);
		imgS.width = width;
		imgS.height = height;
		return imgS;
	}
	
	public boolean write2File(String strPrivatePath) {
		if ( bmp != null ) {
			ContextWrapper cw = new ContextWrapper(GameView.mContext);		
			try { 
				FileOutputStream fout = cw.openFileOutput(strPrivatePath , 0);

				// Writes PNG at quality 100 into app-private storage; mode 0 makes the file
				// private to the app.
				bmp.compress(Bitmap.CompressFormat.PNG,100,fout);

				fout.flush();
				fout.close();
				return true;
			} catch (Exception e) { e.printStackTrace(); }	
		}
		return false;
	}
	
	public boolean write2Stream(OutputStream out, int nQuality) {
		if ( bmp != null ) {
			try {
				bmp.compress(Bitmap.CompressFormat.JPEG, nQuality, out);
				out.flush();
				return true;
			} catch (Exception e) { Log.d("velnerel.lib", "write2Stream error:" + e.toString()); }	
		}
		return false;
	}

	@Override
	public boolean receive(InputStream in, int nLen) throws IOException 
	{
		// Always reports failure.
		return false;
	}

	@Override
	public void send(OutputStream out) throws IOException 
	{
		write2Stream(out, DEFAULT_QUALITY);
	}

	/**
	 * Hashes the JPEG encoding once and caches it, so later changes to the bitmap do not change
	 * the result.
	 */
	public int getSignature() {
		if ( signature == 0 ) {
			ByteArrayOutputStream _out = new ByteArrayOutputStream();
			write2Stream(_out, DEFAULT_QUALITY);
			signature = Arrays.hashCode(_out.toByteArray());
		}
		return signature;
	}

	public Graphics getGraphics() {
		return new Graphics(bmp);
	}

	/**
	 * Works from the bitmap's pixel size, so repeated calls do not compound.
	 */
	public Image zoom(float rX, float rY) {
		width = bmp.getWidth() * rX;
		height = bmp.getHeight() * rY;	
		return this;
	}

	/**
	 * Resets the display size to the bitmap size, then derives a non-positive side from the other
	 * to keep aspect. A 200x100 bitmap with forceSize(-1, 50) becomes 100x50.
	 */
	public Image forceSize(float w, float h) {
		width = bmp.getWidth();
		height = bmp.getHeight();			
		if ( w <= 0 && h <= 0 ) return this;
		if ( w <= 0 ) return forceHeight(h);
		if ( h <= 0 ) return forceWidth(w);
		width = w;
		height = h;	
		return this;
	}

	/**
	 * Keeps the aspect of the current display size, not of the bitmap.
	 */
	public Image forceWidth(float w) {
		height = (w / width) * height;	
		width = w;	
		return this;
	}

	public Image forceHeight(float h) {
		width = (h / height) * width;	
		height = h;		
		return this;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	/**
	 * Maps an origin from bitmap pixels to display units; offset 10 on a 100-pixel-wide bitmap
	 * shown 50 wide gives 5. Indexes beyond the stored origins give the centre.
	 */
	public void getPoint(int nIndex, PointF pt)
	{
		if ( nIndex >= nOriginCount )
			pt.set(width / 2, height / 2);
		else {
			pt.x = xOff[nIndex] * width / bmp.getWidth();
			pt.y = yOff[nIndex] * height / bmp.getHeight();
		}
	}

	/**
	 * The alpha-only bitmap is made once and cached.
	 */
	public Bitmap extractAlpha() {
		if (bmp != null && shadowBmp == null)
			shadowBmp = bmp.extractAlpha();
		return shadowBmp;
	}

	public boolean hitTest(float dx, float dy, int anchor){
		// Anchor bits RIGHT and HCENTER mean right and horizontal centre; BOTTOM and VCENTER mean
		// bottom and vertical centre. The point is shifted into the image's top-left frame before
		// the bounds check.
		if ( (anchor & Graphics.RIGHT) == Graphics.RIGHT ) {
			dx += width;
		} else if ( (anchor & Graphics.HCENTER) == Graphics.HCENTER ) {
			dx += width / 2;				
		}
		if ( (anchor & Graphics.BOTTOM) == Graphics.BOTTOM ) {
			dy += height;
		} else if ( (anchor & Graphics.VCENTER) == Graphics.VCENTER ) {
			dy += height / 2;					
		}
		if (dx < 0 || dx >= width || dy < 0 || dy >= height)
			return false;
		// Maps display coordinates back to bitmap pixels before sampling.
		dx = bmp.getWidth() * dx / width;
		dy = bmp.getHeight() * dy / height;

		// 투명 픽셀이면 hit가 아니다.
		if ( bmp.getPixel((int) dx, (int) dy) == 0 ) return false;
		return true;
	}

	/**
	 * Compares the first little-endian int with a fixed marker value.
	 */
	private static boolean is_pngx(byte[] imagedata, int imageoffset) {
		return (readIntC(imagedata, imageoffset) == 2020044400);    		
	}

	/**
	 * Little-endian, so bytes 01 02 00 00 read as 0x0201, which is 513.
	 */
	private static int readIntC(byte[] imagedata, int imageoffset) {
		int value = (imagedata[imageoffset + 3] & 0xff) << 24;
		value |= (imagedata[imageoffset + 2] & 0xff) << 16;
		value |= (imagedata[imageoffset + 1] & 0xff) << 8;
		value |= (imagedata[imageoffset] & 0xff);
		return value;
	}

	/**
	 * Little-endian signed 16-bit, so bytes FF FF read as -1.
	 */
	private static short readShortC(byte[] imagedata, int imageoffset) {
		short value = (short) ((imagedata[imageoffset + 1] & 0xff) << 8);
		value |= (imagedata[imageoffset] & 0xff);
		return value;
	}
}
