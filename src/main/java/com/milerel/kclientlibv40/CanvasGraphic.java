/*
 * Provides a form field that paints onto the bitmap canvas of a DrawingView: filled rectangles,
 * lines, rectangles, ellipses, wrapped text and image files, each followed by an invalidate of the
 * view. Position and size are stored per layout in bounds, selected by
 * CDadosCarregados.formDialog.layoutIndex, and turned into pixels through formDialog.toPixels when
 * the view is attached, re-laid out or resized. attachView must run before drawing reaches the
 * screen, since view is null until then and again after unbind. The monochrome flag starts true
 * and is cleared by any colour other than exact black or white, or by any image; saveImage passes
 * it on for BMP output.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CanvasGraphic extends BaseField {
    String fontName;
    int textColor=Color.rgb(0,0,0);
    int fontSize=0;
    int fontStyle=0;
    int textAlign=1;
    /**
     * Nothing here sets it back to true; setPaintColor, setFont, drawLine, drawRect, drawEllipse
     * and setBackgroundColor clear it on a colour other than exact opaque Color.BLACK or
     * Color.WHITE, and drawImage clears it unconditionally.
     */
    boolean monochrome=true;
    /**
     * All three event flags are allowed until setEvents runs, which clears them and re-enables
     * only the names it finds.
     */
    boolean hasX10=true;
    boolean hasX11=true;
    boolean hasX12=true;
    
    /**
     * Null until attachView and again after unbind; the draw and layout methods that test it leave
     * the screen alone while it is null.
     */
    public DrawingView view=null;
    

    
    public CanvasGraphic() 
    {
    	super();
    	
    	fieldType=7;
    	alignment=0;
    	// One LayoutBounds per orientation, indexed by CDadosCarregados.formDialog.layoutIndex, so that value must be 0
    	// or 1.
    	bounds = new LayoutBounds[2];
    	for(int ix=0; ix<bounds.length; ix++)
    		bounds[ix]=new LayoutBounds();
    	value="";
    }
    
	@Override
	public int getKind() {
		return 0;
	}


	@Override
	public boolean attachView(AbsoluteLayout parent, int id, Context context, View reuse) 
	{		
		// A reused view is cast to DrawingView, so reuse must be one or the cast throws
		// ClassCastException.
		if(reuse==null)
	        view = new DrawingView(this,context);
		else
			view = (DrawingView)reuse;
        	                
        // The configured string is saved first because setBackgroundColor overwrites
        // backgroundColor; applying the default and then the saved value leaves the configured
        // colour on the view and in the field, while both get the monochrome check.
        String configuredBackground=this.backgroundColor;
        setBackgroundColor(this.defaultBackground);
        setBackgroundColor(configuredBackground);
        setEnabled(this.enabled);
        setActionHandler(this.actionHandler);
        
        // A new view gets its id and is added to parent; a reused view is not added again, only
        // its params are rewritten. toPixels is passed 1 for left and width and 2 for top and
        // height throughout.
        if(reuse==null)
        {
	        this.setViewId(id);
	        parent.addView(getView(),id, 
	        		new AbsoluteLayout.LayoutParams(CDadosCarregados.formDialog.toPixels(bounds[CDadosCarregados.formDialog.layoutIndex].getWidth(),1),CDadosCarregados.formDialog.toPixels(bounds[CDadosCarregados.formDialog.layoutIndex].getHeight(),2),
	        				CDadosCarregados.formDialog.toPixels(bounds[CDadosCarregados.formDialog.layoutIndex].getLeft(),1), CDadosCarregados.formDialog.toPixels(bounds[CDadosCarregados.formDialog.layoutIndex].getTop(),2)));
        }
        else
        {
        	// The cast requires the reused view to already carry AbsoluteLayout params, i.e. to
        	// sit in an AbsoluteLayout.
        	AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)view.getLayoutParams();
            lp.x = CDadosCarregados.formDialog.toPixels(bounds[CDadosCarregados.formDialog.layoutIndex].getLeft(),1);
            lp.y = CDadosCarregados.formDialog.toPixels(bounds[CDadosCarregados.formDialog.layoutIndex].getTop(),2);
            lp.width = CDadosCarregados.formDialog.toPixels(bounds[CDadosCarregados.formDialog.layoutIndex].getWidth(),1);
            lp.height = CDadosCarregados.formDialog.toPixels(bounds[CDadosCarregados.formDialog.layoutIndex].getHeight(),2);
            view.setLayoutParams(lp);
        }
        
        // The drawing bitmap gets the same pixel width and height as the view's layout params.
        view.setBitmapSize(CDadosCarregados.formDialog.toPixels(bounds[CDadosCarregados.formDialog.layoutIndex].getWidth(),1),CDadosCarregados.formDialog.toPixels(bounds[CDadosCarregados.formDialog.layoutIndex].getHeight(),2));        
                
        return true;
	}

	@Override
	public boolean unbind() 
	{
		// Only the reference is dropped; the view is not removed from its parent here, and later
		// draw calls skip the canvas.
		this.view=null;
		return true;
	}

	public void drawFilledRect(int left, int top, int width, int height)
	{
		if(view!=null)
		{
			// An all-zero call also clears view.modified; a zero width or height expands to the
			// view's current size, so (0,0,0,0) fills the whole view.
			if(left==0 && top==0 && width==0 && height==0)
				view.modified=false;
			
			if(width==0)
				width=view.getWidth();
			if(height==0)
				height=view.getHeight();
		}
		
		// Outline and fill both use the parsed background colour with a 1-pixel outline; with no
		// view, drawRect still runs its monochrome checks and returns.
		drawRect(left,top,width,height,CUtil.parseBackgroundColor(this.backgroundColor),1,true,CUtil.parseBackgroundColor(this.backgroundColor));
		
	}

	public void saveImage(String fileName, int format) throws Exception
	{
		try
		{
			File fout = new File(fileName);
			// Format 1 writes BMP with the monochrome flag, 2 JPEG at quality 100, 3 always
			// throws, 4 TIFF, 5 PNG; any other value writes nothing and returns normally. view is
			// not null-checked, so attachView must have run.
			switch(format)
			{
				case 1:
				{
					// BMP
					CUtil.saveBitmap(view.bitmap,1,this.monochrome,fileName,false);
					break;
				}
				case 2:
				{
					// JPEG
					fout.createNewFile();
				    FileOutputStream ostream = new FileOutputStream(fout);
			        
				    view.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
			        
			        ostream.flush();
			        ostream.close();
					break;
				}
				case 3:
				{
					// GIF
					throw new Exception("GIF encoding is not supported on Android!");
				}
				case 4:
				{
					// TIFF
					CUtil.saveTiff(view.bitmap,fileName);
					break;
				}
				case 5:
				{
					// PNG
					fout.createNewFile();
				    FileOutputStream ostream = new FileOutputStream(fout);	
				    
				    view.bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
			        ostream.flush();
			        ostream.close();
			        
					break;
				}
			}
		}
		catch(OutOfMemoryError err)
		{
			// Only OutOfMemoryError is rewrapped, as a checked Exception carrying the error text;
			// IOExceptions pass through unchanged.
			throw new Exception("Out of memrory!\r\n"+err.getMessage());
		}
	}
	
	@Override
	public void prepareLayout() {
		
	}


	@Override
	public void setVisible(boolean visible) 
	{
		if(view!=null)
			view.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
		
	}

	@Override
	public void setContent(String content) 
	{
		this.content=content;		
		// The content string is read as a colour and becomes the paint colour, so it may clear
		// monochrome.
		setPaintColor(CUtil.parseColor(content));
	}

	@Override
	public void setContentType(int contentType) 
	{
		this.contentType=contentType;
	}

	public void setPaintColor(int color)
	{
		if(this.view!=null)
			this.view.paint.setColor(color);
		
		// Only exact opaque black or white keep monochrome; e.g. 0xFF000001 or a semi-transparent
		// black clears it, and the flag is updated even when no view exists.
		if(color!=Color.BLACK && color!=Color.WHITE)
			this.monochrome=false;
	}
	
	public void setLineWidth(int width)
	{
		if(this.view!=null)
			this.view.paint.setStrokeWidth(width);
	}
		
	
	public void setFont(String name, int size, int style, int align, int color)
	{
		this.fontName=name;
		this.fontSize=size;
		this.fontStyle=style;
		this.textAlign=align;
		this.textColor=color;
		
		if(color!=Color.BLACK && color!=Color.WHITE)
			this.monochrome=false;
		
		// apply to the paint object
		if(this.view!=null)
		{
			this.view.paint.setTypeface(CUtil.getTypeface(name, style));
			// The text size goes through toScreenTextSize; the stored textColor is applied later
			// by drawText rather than here.
			this.view.paint.setTextSize(CDadosCarregados.formDialog.toScreenTextSize(size));
		}			
	}
	
	
	/**
	 * Returns an empty string on success, otherwise a message. scale 2 stretches the image to the
	 * window, 3 fits it keeping aspect ratio and centres it, any other value copies pixels
	 * unscaled from the image's top-left. transp 2 or 4 make one colour transparent, 3 keeps the
	 * file's own alpha.
	 */
	public String drawImage(int left, int top, int width, int height, int scale, String fileName, 
			int jpegQuality, int transp, int transColor)
	{
		if(view==null)
			return "Graphic object not created!";
		
		// Cleared before loading, so even a failed load marks the canvas as not monochrome.
		this.monochrome=false;
		
		// assume max size of image is screen size minus position...
		int maxw=0;
		int maxh=0;
		
		// inJustDecodeBounds decodes only the header, filling outWidth and outHeight without
		// allocating pixels.
		BitmapFactory.Options imageBounds = new BitmapFactory.Options();
		imageBounds.inJustDecodeBounds=true;
		try(FileInputStream in=new FileInputStream(fileName))
		{
			BitmapFactory.decodeStream(in, null,imageBounds);
		}
		catch(Exception e)
		{
			return "Unable to load file!\r\n" + e.getMessage();
		}
		
		
		// With EXIF rotation on, a 90 or 270 degree tag swaps the measured width and height so
		// later sizing matches the displayed orientation; any failure reading EXIF is ignored and
		// the raw size is kept.
		if(CDadosCarregados.exifRotation)
		{
		try
		{ExifInterface exif = new ExifInterface(fileName);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 
					ExifInterface.ORIENTATION_UNDEFINED); 
		    if (orientation == ExifInterface.ORIENTATION_ROTATE_90 
		            || orientation == ExifInterface.ORIENTATION_ROTATE_270)
		    {
		    	// image is rotated... reverse w,h...
		    	int temp = imageBounds.outWidth;
		    	imageBounds.outWidth = imageBounds.outHeight;
		    	imageBounds.outHeight = temp;
		    }

		}
		catch(Exception e)
		{		
		}
		catch(OutOfMemoryError err)
		{			
		}
		}
		
		
		// A zero width or height means "up to the canvas edge" measured from left or top.
		if(width==0)
			maxw = view.canvasWidth-left;
		else
			maxw = width;
		
		if(height==0)
			maxh = view.canvasHeight-top;
		else
			maxh = height;
		
		Bitmap bmImg=null;

		try
		{
		// Unscaled path: files not ending in PNG, JPG or JPEG (case-insensitive) are decoded
		// whole; those three go through BitmapRegionDecoder so only the top-left part that can be
		// drawn is decoded.
		if(scale!=2 && scale!=3)
		{
			String upperName = fileName.toUpperCase();
			if(!CUtil.right(upperName,3).equals("PNG") && !CUtil.right(upperName,3).equals("JPG") 
					&& !CUtil.right(upperName,4).equals("JPEG"))
			{
				try(FileInputStream in=new FileInputStream(fileName))
				{
					bmImg=BitmapFactory.decodeStream(in);
					if(CDadosCarregados.exifRotation)
						bmImg=CUtil.rotateFromExif(bmImg, fileName);
				}
				catch (Exception e) 
				{				
					return "Unable to load file!\r\n" + e.getMessage();
				}
			}
			else
			{
				// only decode the part of the image that can be drawn
				if(maxw>imageBounds.outWidth)
					maxw=imageBounds.outWidth;
				if(maxh>imageBounds.outHeight)
					maxh=imageBounds.outHeight;
				
				BitmapRegionDecoder decoder;
				try
				{
					decoder = BitmapRegionDecoder.newInstance(fileName, false);
					bmImg = decoder.decodeRegion(new Rect(0,0,maxw,maxh), null);
					
					if(CDadosCarregados.exifRotation)
						bmImg=CUtil.rotateFromExif(bmImg, fileName);
					
				}
				catch (IOException e) 
				{
					return "Unable to load file!\r\n" + e.getMessage();
				}
			}
		}
		else
		{
			// restrict the size of the window if it's too large
			if(maxw>(view.canvasWidth-left))
				maxw=view.canvasWidth-left;
			if(maxh>(view.canvasHeight-top))
				maxh=view.canvasHeight-top;
			
			// When the image covers the window in both directions it is subsampled by the smaller
			// rounded ratio so the decoded bitmap stays about window-sized or larger. E.g.
			// 4000x3000 into 400x600 gives widthRatio 10, heightRatio 5, so inSampleSize 5 and
			// roughly 800x600 is decoded.
			if(maxw<=imageBounds.outWidth && maxh<=imageBounds.outHeight)
			{
				int heightRatio = Math.round((float)(imageBounds.outHeight)/maxh);
				int widthRatio = Math.round((float)(imageBounds.outWidth)/maxw);
				
				// prescale by the smaller ratio to avoid extra memory for big photos
				int ratio;
				if(heightRatio>=widthRatio)
				{
					ratio = widthRatio;
				}
				else
				{
					ratio = heightRatio;
				}
				
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inSampleSize=ratio;
				try(FileInputStream in=new FileInputStream(fileName))
				{
					bmImg=BitmapFactory.decodeStream(in, null,opt);
					
					if(CDadosCarregados.exifRotation)
						bmImg=CUtil.rotateFromExif(bmImg, fileName);
				}
				catch (Exception e) 
				{				
					return "Unable to load file!\r\n" + e.getMessage();
				}
			}
			else
			{
				// An image smaller than the window in either direction is decoded at full size;
				// the draw step scales it.
				try(FileInputStream in=new FileInputStream(fileName))
				{
					bmImg=BitmapFactory.decodeStream(in);
					if(CDadosCarregados.exifRotation)
						bmImg=CUtil.rotateFromExif(bmImg, fileName);
				}
				catch (Exception e) 
				{				
					return "Unable to load file!\r\n" + e.getMessage();
				}
			}
		}
				
		// decodeStream returns null rather than throwing when the data is not a recognised image.
		if(bmImg==null)
			return "Unable to load file!\r\n" + fileName;
		
		
		// check for specified transparent color
		int transparent=0;
		// transp 2 takes the top-left pixel forced to full alpha; transp 4 uses transColor as
		// given. Pixels are compared after being made opaque, so transColor only matches when its
		// alpha is 0xFF.
		if(transp==4)
			transparent=transColor;
		else if(transp==2)
			transparent=bmImg.getPixel(0, 0)|Color.argb(255, 0, 0, 0);
		
		// Every value except 3 rebuilds the bitmap with all pixels opaque, and 2 or 4 then zero
		// the alpha of matching pixels while keeping their RGB; e.g. transColor 0xFFFFFFFF turns
		// each white pixel into 0x00FFFFFF.
		if(transp!=3)
		{
		
			if(!bmImg.isMutable())
				bmImg=bmImg.copy(Bitmap.Config.ARGB_8888, true);
			
		    // One int per pixel, so this array costs width*height*4 bytes on top of the bitmap; an
		    // OutOfMemoryError here is caught below and reported as a message.
		    int[] allpixels = new int[bmImg.getWidth()*bmImg.getHeight()];
		    bmImg.getPixels(allpixels, 0, bmImg.getWidth(), 0, 0, bmImg.getWidth(), bmImg.getHeight());
		    
		    int opaqueAlpha=Color.argb(255,0,0,0);
		    int rgbMask=Color.argb(0,255,255,255);
		    
		    // make every pixel opaque, then clear the alpha of pixels matching the transparent color
		    for(int i = 0; i < allpixels.length; i++)
		    {
		    	allpixels[i]|=opaqueAlpha;
		        if(transp==4 || transp==2)
		        {		        	
		            if(allpixels[i]==transparent)
		            {		            	
		                allpixels[i]&=rgbMask;
		            }
		        }
		    }
		    
		    bmImg=Bitmap.createBitmap(bmImg.getWidth(), bmImg.getHeight(), Bitmap.Config.ARGB_8888);
		    bmImg.setPixels(allpixels, 0, bmImg.getWidth(), 0, 0, bmImg.getWidth(), bmImg.getHeight());
		}
		
	    
		// restrict the size of the rectangle used to draw...
		maxw=(width==0?view.canvasWidth-left:width);
		maxh=(height==0?view.canvasHeight-top:height);
		
		// A null source rectangle draws the whole bitmap into the window clipped to the canvas,
		// ignoring aspect ratio.
		if(scale==2)
		{
			// stretch the whole image into the rectangle
			if(maxw>view.canvasWidth-left)
				maxw=view.canvasWidth-left;
			if(maxh>view.canvasHeight-top)
				maxh=view.canvasHeight-top;
			
			Rect dst=new Rect(left,top,left+maxw,top+maxh);
			
			view.canvas.drawBitmap(bmImg, null, dst, CDadosCarregados.paint);
		}
		else if(scale==3)
		{	
			// shrink the window proportionally if it's too large
			if(maxw>(view.canvasWidth-left))
			{
				// An oversized window is shrunk proportionally; e.g. canvas 800 wide, left 0,
				// window 1000x500: ratio = 1-200/1000 = 0.8, giving 800x400.
				double ratio = 1.0-(double)(maxw-(view.canvasWidth-left))/maxw;
				maxw=view.canvasWidth-left;
				maxh=(int)(maxh*ratio);
			}
			if(maxh>(view.canvasHeight-top))
			{
				double ratio = 1.0-(double)(maxh-(view.canvasHeight-top))/maxh;
				maxh=view.canvasHeight-top;
				maxw=(int)(maxw*ratio);
			}
			
			// Both image sides exceed the window, so the larger fractional overage sets the scale.
			// E.g. image 1000x500 into 400x400: widthOverage 0.6, heightOverage 0.2, height
			// becomes 500*0.4 = 200 and top moves down by 200/2 = 100 to centre it.
			if(maxw<bmImg.getWidth() && maxh<bmImg.getHeight())
			{
				
				double widthOverage = (double)(bmImg.getWidth()-maxw)/bmImg.getWidth();
				double heightOverage = (double)(bmImg.getHeight()-maxh)/bmImg.getHeight();
				
				// whichever is bigger forces the ratio...
				if(widthOverage>=heightOverage)
				{
					// use width
					double diff = maxh-(int)(bmImg.getHeight()*(1.0-widthOverage));
					maxh=(int)(bmImg.getHeight()*(1.0-widthOverage));
					
					// now need to center this on top
					top+=(int)Math.abs(diff/2.0);
				}
				else
				{
					// use height
					double diff = maxw-(int)(bmImg.getWidth()*(1.0-heightOverage));
					maxw=(int)(bmImg.getWidth()*(1.0-heightOverage));
					
					// now need to center this on top
					left+=(int)Math.abs(diff/2.0);
				}
				
			}
			else if(maxw<bmImg.getWidth())
			{
				// use width
				double ratio=1.0-(double)(bmImg.getWidth()-maxw)/bmImg.getWidth();
				double diff = maxh-(int)(bmImg.getHeight()*ratio);
				maxh=(int)(bmImg.getHeight()*ratio);
				
				// now need to center this on top
				top+=(int)Math.abs(diff/2.0);
				
			}
			else if(maxh<bmImg.getHeight())
			{
				// use height
				double ratio=1.0-(double)(bmImg.getHeight()-maxh)/bmImg.getHeight();
				double diff = maxw-(int)(bmImg.getWidth()*ratio);
				maxw=(int)(bmImg.getWidth()*ratio);
				
				// now need to center this on top
				left+=(int)Math.abs(diff/2.0);
				
			}
			else
			{
				// clipping window is larger!
				
				double widthOverage=(double)(maxw-bmImg.getWidth())/bmImg.getWidth();
				double heightOverage=(double)(maxh-bmImg.getHeight())/bmImg.getHeight();
				
				// grow by the smaller ratio so nothing will be clipped
				if(widthOverage>=heightOverage)
				{
					// use height
					int newWidth=(int)(bmImg.getWidth()*(heightOverage+1.0));
					
					// now need to center this on top
					left+=(int)Math.abs((newWidth-maxw)/2.0);
					maxw=newWidth;
				}
				else
				{
					// use width
					int newHeight=(int)(bmImg.getHeight()*(widthOverage+1.0));
					
					// now need to center this on top
					top+=(int)Math.abs((newHeight-maxh)/2.0);
					maxh=newHeight;
				}							
			}
			
			Rect dst=new Rect(left,top,left+maxw,top+maxh);
			
			view.canvas.drawBitmap(bmImg, null, dst, CDadosCarregados.paint);
			
		}
		else
		{
			// set up the size and destination rectangle sizes and left/top
			if(width==0)
				width=bmImg.getWidth();
			if(height==0)
				height=bmImg.getHeight();
			
			// restrict the size of the window if it's too large
			if(width>(view.canvasWidth-left))
				width=view.canvasWidth-left;
			if(height>(view.canvasHeight-top))
				height=view.canvasHeight-top;
			
			Rect src=new Rect(0,0,width,height);
			Rect dst=new Rect(left,top,left+width,top+height);
			
			view.canvas.drawBitmap(bmImg, src, dst, CDadosCarregados.paint);
		}
		}
		catch(OutOfMemoryError err)
		{
			return "Out of memory!\r\n" + err.getMessage();
		}
		
		// Reached only on success; every failure returns before the view is invalidated.
		view.invalidate();
		
		return "";
	}

	
	public void drawText(String text, int left, int top, int width, int height)
	{
		if(view==null)
			return;
		
		// Paired with restorePaint at the end; the colour, stroke width, style and alignment set
		// in between are the changes made to the shared paint.
		view.savePaint();
		
		view.paint.setColor(this.textColor);
		view.paint.setStrokeWidth(0);
		view.paint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		Rect lineBounds = new Rect();
		
		String currentText = text;

		int currentTop = top;
		while(!currentText.equals(""))
		{		
			// wrapping must occur here in order to impose the
			// width restriction
			
			// space, CR, and LF all indicate line breaks
			int count = view.paint.breakText(currentText, true, width, null);
			
			// need to look for CR or LF, then deal with the extra spaces
			int lineBreak = CUtil.left(currentText,count).indexOf(13);
			if(lineBreak<0)
				lineBreak=CUtil.left(currentText,count).indexOf(10);
			
			int lastSpace=-1;
			// An explicit break inside the fitted run wins; otherwise, if more text remains beyond
			// the fit, the line ends at the last space. E.g. "ab cd ef" with count 7 has no CR or
			// LF and its last space at 5, so count becomes 5.
			if(lineBreak>=0 && lineBreak<count)
				count=lineBreak;
			else if(count<currentText.length())
			{
				lastSpace=CUtil.left(currentText,count).lastIndexOf(32);
				if(lastSpace>=0 && lastSpace<=count)
					count=lastSpace;
			}
		
			// count=0 with lineBreak=-1 and lastSpace=-1 means no  more text... can leave and finish up
			if(count<=0 && lineBreak==-1 && lastSpace==-1)		
			{
				// no more text
				break;
			}
			
			String line = CUtil.left(currentText,count);
			
			// new current text needs to have any extra spaces removed...
			currentText=CUtil.mid(currentText, count);
			
			// if lineBreak>=0 then must remove CR or LF
			if(lineBreak>=0)
			{
				// A CRLF pair is consumed as a single break.
				if(currentText.startsWith("\r\n"))
				{
					currentText=CUtil.mid(currentText,2);
				}
				else if(currentText.startsWith("\r"))
				{
					// a single CR must be removed
					currentText=CUtil.mid(currentText,1);
				}
				else if(currentText.startsWith("\n"))
				{
					// a single LF must be removed
					currentText=CUtil.mid(currentText,1);
				}
			}
			
			// if lastSpace >=0 then the next character should be a space
			if(lastSpace>=0)
			{
				// only need to strip a single space
				if(currentText.startsWith(" "))
					currentText=CUtil.mid(currentText,1);
			}
			
			// measure the line
			view.paint.getTextBounds(line, 0, line.length(), lineBounds);
			
			// The baseline moves before drawing, so the first line sits 1.2 line heights below
			// top; e.g. a 20-pixel bounds height advances 24. The bounds are the ink box of this
			// line, so spacing varies with its glyphs.
			currentTop+=lineBounds.height()*1.2;
	
			// A line whose baseline passes the bottom of the box is not drawn, and neither is any
			// later line.
			if(currentTop>top+height)
				break;
			
			// textAlign 2 centres on the middle of the box, 3 aligns to its right edge, any other
			// value aligns to left.
			if(this.textAlign==2)
			{
				view.paint.setTextAlign(Paint.Align.CENTER);
				view.canvas.drawText(line, left+(width/2), currentTop, view.paint);
			}
			else if(this.textAlign==3)
			{
				view.paint.setTextAlign(Paint.Align.RIGHT);
				view.canvas.drawText(line, left+width, currentTop, view.paint);
			}
			else
			{
				view.paint.setTextAlign(Paint.Align.LEFT);
				view.canvas.drawText(line, left, currentTop, view.paint);
			}
		}
		
		
		view.invalidate();
		
		view.restorePaint();
	}
	
	public void drawLine(int x1, int y1, int x2, int y2, int color, int lineWidth, int style)
	{
		if(color!=Color.BLACK && color!=Color.WHITE)
			this.monochrome=false;
		
		if(view==null)
			return;
		
		view.savePaint();
		
		view.paint.setColor(color);
		
		// Style 1 sets STROKE; 2 and 3 add a dash pattern but keep the paint's current style;
		// other values change neither.
		switch(style)
		{
			case 1:
			{
				// solid
				view.paint.setStyle(Paint.Style.STROKE);
				break;
			}
			case 2:
			{
				// dashed: 10 line widths of pen, then a space of 8
				view.paint.setPathEffect( new DashPathEffect(new float[]{lineWidth*10, lineWidth*8},
				        0) );
				
				break;
			}
			case 3:
			{
				// dotted: one line width of pen, then a space of 4
				view.paint.setPathEffect( new DashPathEffect(new float[]{lineWidth, lineWidth*4},
				        0) );
				
				break;
			}
		}
		
		// set the line width on the paint object
		view.paint.setStrokeWidth(lineWidth);
		
		
		
		view.canvas.drawLine(x1, y1, x2, y2, view.paint);
		// need to update this drawing...
		view.invalidate();
		
		view.restorePaint();
	}
	
	public void drawRect(int left, int top, int width, int height, int lineColor, int lineWidth, boolean fill, int fillColor)
	{
		if(lineColor!=Color.BLACK && lineColor!=Color.WHITE)
			this.monochrome=false;

		if(fill && fillColor!=Color.BLACK && fillColor!=Color.WHITE)
			this.monochrome=false;

		if(view==null)
			return;
		
		
		view.savePaint();
		
		// width and height are extents, so the rectangle spans left to left+width and top to
		// top+height.
		Rect rect = new Rect(left,top,left+width,top+height);
		
		// The fill is drawn first so the outline in lineColor is always painted on top of it.
		if(fill)
		{
			view.paint.setStyle(Paint.Style.FILL);
			view.paint.setColor(fillColor);
			view.canvas.drawRect(rect, view.paint);
		}

		
		view.paint.setColor(lineColor);
		view.paint.setStyle(Paint.Style.STROKE);			
		view.paint.setStrokeWidth(lineWidth);
		
		view.canvas.drawRect(rect, view.paint);
		
		view.invalidate();
		
		view.restorePaint();
	}
	
	/**
	 * width and height are extents from left/top. The fill is drawn before the
	 * outline.
	 */
	public void drawEllipse(int left, int top, int width, int height, int lineColor, int lineWidth, boolean fill, int fillColor)
	{
		if(lineColor!=Color.BLACK && lineColor!=Color.WHITE)
			this.monochrome=false;

		if(fill && fillColor!=Color.BLACK && fillColor!=Color.WHITE)
			this.monochrome=false;

		if(view==null)
			return;
		
		view.savePaint();
		
		RectF oval = new RectF(left,top,left+width,top+height);
		
		if(fill)
		{
			view.paint.setStyle(Paint.Style.FILL);
			view.paint.setColor(fillColor);
			view.canvas.drawOval(oval, view.paint);
		}

		view.paint.setStyle(Paint.Style.STROKE);
		view.paint.setColor(lineColor);
		view.paint.setStrokeWidth(lineWidth);
		
		view.canvas.drawOval(oval, view.paint);
		view.invalidate();
		
		view.restorePaint();
	}	
	
	@Override
	public void setBackgroundColor(String colorText) 
	{
		// The raw string is kept so drawFilledRect and attachView can parse it again later.
		backgroundColor=colorText;
		
		int color=CUtil.parseBackgroundColor(colorText);
		
		if(view!=null)
			this.view.setBackgroundColor(color);
		
		if(color!=Color.BLACK && color!=Color.WHITE)
			this.monochrome=false;

	}

	@Override
	public void setEnabled(boolean enabled) 
	{
		this.enabled=enabled;
		
	}

	@Override
	public void setActionHandler(ActionHandler handler) 
	{
		actionHandler=handler;
		
	}

	@Override
	public void setEvents(String events) 
	{		
		// set the actual allowed ones from the string
		hasX10=false;
		hasX11=false;
		hasX12=false;

		// events must not be null; an empty string leaves all three flags off, matching is
		// case-insensitive and unknown tokens are ignored.
		if(events.equals(""))
			return;

		// events will be a string of delimited states which are allowed
		CMyToken tokens = new CMyToken(events,CDadosCarregados.tokenSeparator);
		while(tokens.HasTokens())
		{
			String token = tokens.GetNextToken();
			
			if(token.equalsIgnoreCase("X10"))
				hasX10=true;
			else if(token.equalsIgnoreCase("X11"))
				hasX11=true;
			else if(token.equalsIgnoreCase("X12"))
				hasX12=true;
		}
	}

	@Override
	public void setTag(String tag) 
	{		
		this.tag=tag;
	}

	@Override
	public String getTag() 
	{
		return tag;
	}

	@Override
	public void setDescription(String description) 
	{
		this.description=description;
	}

	@Override
	public String getDescription() 
	{
		return description;
	}

	@Override
	public View getView() 
	{
		return view;
	}
	
	@Override
	public void refreshLayout() 
	{
		if(view==null)
			return;
		
		this.prepareLayout();

		int mode=CDadosCarregados.formDialog.layoutIndex;
		// Replaces the layout params with new ones built from the current layout's bounds; no
		// adjustHorizontal or adjustVertical step runs here.
		view.setLayoutParams(new AbsoluteLayout.LayoutParams(CDadosCarregados.formDialog.toPixels(this.bounds[mode].getWidth(),1),
				CDadosCarregados.formDialog.toPixels(this.bounds[mode].getHeight(),2),CDadosCarregados.formDialog.toPixels(this.bounds[mode].getLeft(),1),CDadosCarregados.formDialog.toPixels(this.bounds[mode].getTop(),2)));
	}

	@Override
	public void setLeft(int left) 
	{
		// In layout 1 on device type 2, the converted value is what gets stored and laid
		// out.
		if(CDadosCarregados.formDialog.layoutIndex==1 && CDadosCarregados.deviceType==2)
		{
			left=CDadosCarregados.formDialog.adjustHorizontal(left);
		}
		
		// Only the current layout's slot changes; the other layout's bounds keep their value.
		this.bounds[CDadosCarregados.formDialog.layoutIndex].setLeft(left);
		
		if(view!=null)
		{	
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)view.getLayoutParams();
			// Only x is changed on the existing params, which must be AbsoluteLayout params set by
			// attachView.
			lp.x = CDadosCarregados.formDialog.toPixels(left,1);
			view.setLayoutParams(lp);		
		}
	}

	@Override
	public void setTop(int top) 
	{
		if(CDadosCarregados.formDialog.layoutIndex==1 && CDadosCarregados.deviceType==2)
		{
			// Same conversion rule as setLeft, using adjustVertical for the vertical axis.
			top=CDadosCarregados.formDialog.adjustVertical(top);
		}
		
		this.bounds[CDadosCarregados.formDialog.layoutIndex].setTop(top);
		
		if(view!=null)
		{	
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)view.getLayoutParams();
			lp.y = CDadosCarregados.formDialog.toPixels(top,2);
			view.setLayoutParams(lp);	
		}
	}

	@Override
	public void setWidth(int width) 
	{
		if(CDadosCarregados.formDialog.layoutIndex==1 && CDadosCarregados.deviceType==2)
		{
			width=CDadosCarregados.formDialog.adjustHorizontal(width);
		}
		
		this.bounds[CDadosCarregados.formDialog.layoutIndex].setWidth(width);
		
		if(view!=null)
		{
			// must always update the views position/size params if it already exists...
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)view.getLayoutParams();
			lp.width = CDadosCarregados.formDialog.toPixels(width,1);
			view.setLayoutParams(lp);		
		}
	}

	@Override
	public void setHeight(int height) 
	{
		if(CDadosCarregados.formDialog.layoutIndex==1 && CDadosCarregados.deviceType==2)
		{
			height=CDadosCarregados.formDialog.adjustVertical(height);
		}
		
		this.bounds[CDadosCarregados.formDialog.layoutIndex].setHeight(height);
		
		if(view!=null)
		{
			// must always update the views position/size params if it already exists...
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)view.getLayoutParams();
			lp.height = CDadosCarregados.formDialog.toPixels(height,2);
			view.setLayoutParams(lp);	
		}
	}

	@Override
	public int getLeft() 
	{
		// Returns the stored value for the current layout, which is the adjusted value when a
		// setter converted it.
		return this.bounds[CDadosCarregados.formDialog.layoutIndex].getLeft();
	}

	@Override
	public int getTop() 
	{
		return this.bounds[CDadosCarregados.formDialog.layoutIndex].getTop();
	}

	@Override
	public int getWidth() 
	{
		return this.bounds[CDadosCarregados.formDialog.layoutIndex].getWidth();
	}

	@Override
	public int getHeight() 
	{
		return this.bounds[CDadosCarregados.formDialog.layoutIndex].getHeight();
	}
	
	public void setViewId(int id)
	{
		viewId=id;		
		// view must be non-null here; attachView calls this only right after creating a new view.
		this.view.setId(id);		
	}



	
}
