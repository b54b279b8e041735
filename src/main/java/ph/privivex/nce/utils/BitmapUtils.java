/*
 * Turns image sources into scaled, orientation-corrected bitmaps, writes them into the app's media
 * folders, and builds avatar, placeholder and status visuals. prepareImage is the central path: it
 * takes a bitmap, a URI or a file path, works out a target size (mostly via calcScaledSize),
 * scales through ScalingUtility, rotates by EXIF, then, depending on type, saves through
 * saveBitmapToFile and returns the bitmap with its path. Static fields carry state between calls:
 * saveFileName for camera saves, lastBitmapSize for the last measured image, statusInfo for the
 * connection icon, and pendingBitmap with dthread for the profile picture loader. loadProfileImage
 * tries several avatar sources in a fixed order and posts results to the main activity's UI
 * thread.
 */
package ph.privivex.nce.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.NCEBaseActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.messages.MessagesCache;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.signup.SignUpActivity;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.ScalingUtility.ScalingLogic;

public class BitmapUtils {

	
	// ======================================================================================
	// BASE METHODS
	// ======================================================================================
	public static String saveFileName = "";
	public static boolean isScaling = false;
	/** Set while the camera or the photo picker started from sign-up is open. */
	public static boolean cameraOpened = false;
	public static boolean pickerOpened = false;
	
	//BITMAP 1
	public static Bitmap loadFileBitmap(String filePath){
		
		// ImageLoader must be initialized with a configuration before any load, so it is set up
		// lazily here on first use.
		if(!ImageLoader.getInstance().isInited())
			VoopeeApplication.initImageLoader(VoopeeApplication.getAppContext());
		
		return ImageLoader.getInstance().loadImageSync("file://"+filePath, VoopeeApplication.displayOptions);
	}
	
	//BITMAP 2
	public static Object[] prepareImage(String filePath, int type, Uri url, boolean isFromCamera, int imageToLoad, Bitmap defexp){
		
		// Returns null, or a two-element array of the bitmap and a path. defexp wins over url,
		// which wins over filePath as the source. The path is a newly saved file for type 0 and
		// -1, and the input path for any other type.
		if(filePath != null){
			try {
				// Paths may arrive URL-encoded. The path of a file that exists is plain and is kept
				// as it is, so a "+" or "%" in a file name stays. If decoding fails, the raw path is kept.
				if(!new File(filePath).exists())
					filePath = URLDecoder.decode(filePath, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		
		// Only the filePath branch below changes this; the bitmap and URL branches pass their own
		// logic straight to ScalingUtility.
		ScalingLogic scalingLogic = ScalingLogic.FIT;
		
		boolean isPng = false;
		Bitmap bitmap 			= null;
		InputStream ist 		= null;
		InputStream ist2 		= null;
		String newPathName 		= null;
		int PIC_SIZE = 0;
		
		//FOR PNGS
		if(filePath != null) {
			// A case-sensitive substring test, so ".png" or ".PNG" anywhere in the path counts,
			// while ".Png" does not. It only picks the re-encoding format for defexp.
			if(filePath.contains(".png") || filePath.contains(".PNG"))
				isPng = true;
		}
		
		// The supplied bitmap is encoded at quality 100 and decoded again, which yields a fresh
		// ARGB_8888 copy and its dimensions in defopts.
		if(defexp != null) {
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			defexp.compress(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] b = baos.toByteArray();
			InputStream bis = new ByteArrayInputStream(b);
			
		    BitmapFactory.Options defopts = new BitmapFactory.Options();
		    defopts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		    defopts.inJustDecodeBounds = false;
		    defopts.inScaled = false;
		    defopts.inDither = false;
		    // With inJustDecodeBounds false this returns the pixels, and outWidth and outHeight
		    // are still filled in.
		    Bitmap unscaledDef = BitmapFactory.decodeStream(bis, null, defopts);
		    int dheight = defopts.outHeight;
			int dwidth = defopts.outWidth;
			
			// 0.75 is the ratio of the 612x816 box, so it decides which side hits the limit first.
			float ratio = (float) ((float) dwidth / (float) dheight);
			
			int height = 816;
			int width = 612;
			
			// Fit the image inside 612x816 while keeping its aspect ratio
			if(dheight > (float) height || dwidth > (float) width) {
				
				// Example: a 1000x2000 image has ratio 0.5, so width becomes (int)(1000 *
				// 816/2000f) = 408 and height 816. A 2000x1000 image has ratio 2, so height
				// becomes (int)(612f/2000 * 1000) = 306 and width 612. An image already inside the
				// box keeps its size.
				if(ratio < 0.75F) {	
					
					 dwidth = (int) (dwidth * ((float) height / dheight));
					 dheight = height;
				} else if(ratio > 0.75F) {
					
					dheight = (int) ((float) width / dwidth * dheight);
					dwidth = width;
				} else {
					
					dheight = height;
					dwidth = width;
				}
			}
			
			// If the round trip decode fails, bitmap stays null. The caller's defexp is recycled
			// here, so it must not be drawn or reused after this call.
			if(unscaledDef != null) {
				
				bitmap = ScalingUtility.createScaledBitmap(unscaledDef, dwidth, dheight, ScalingLogic.FIT);
				
				unscaledDef.recycle();
				
				if(defexp != null)
					defexp.recycle();				
			}
		}else if(url != null) {
			
			HttpURLConnection conn = null;
			try {
				
				// An empty URL leaves the stream null, and the bounds decode below then finds
				// nothing.
				if(url.toString().equals("")) 
					  ist = null;
				else if(url.toString().startsWith("http")) {
					
					// Each HTTP read uses a 5 second connect and a 20 second read timeout. The
					// Connection: close header is only sent on API levels newer than Honeycomb
					// MR2.
					conn = (HttpURLConnection) new URL(url.toString()).openConnection();
					conn.setDoInput(true);
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
						conn.setRequestProperty("Connection", "close"); 
					}
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(20000);
					conn.setRequestProperty("Accept-Encoding", "User-Agent");
					
					int redirectCount = 0;
				    // Redirects are followed by hand, at most 5 times. Each Location is encoded
				    // while the listed punctuation, "%" included, is kept, so already-escaped
				    // sequences are not escaped twice. Follow-up connections get the timeouts but
				    // not the extra headers, and the previous connection is dropped. After the
				    // fifth hop the current response is used as is.
				    while(conn.getResponseCode() / 100 == 3 && redirectCount < 5) {
				    	
				    	String s = Uri.encode(conn.getHeaderField("Location"), "@#&=*+-_.,:!?()/~'%");
						
				    	HttpURLConnection httpurlconnection = null;
						URL url1 = new URL(s);
						httpurlconnection = (HttpURLConnection) url1.openConnection();
						
						httpurlconnection.setConnectTimeout(5000);
						httpurlconnection.setReadTimeout(20000);
						conn.disconnect();
						conn = httpurlconnection;
						redirectCount++;
				    }
					  
					conn.connect();
					ist = conn.getInputStream();
					
				} else if(url.toString().startsWith("content")){
					// content: URIs are opened as contact photos; any other scheme goes through
					// the content resolver.
					ist = ContactsContract.Contacts.openContactPhotoInputStream(VoopeeApplication.getAppContext().getContentResolver(), url);
				} else 
					ist = VoopeeApplication.getAppContext().getContentResolver().openInputStream(url);
				
		        // A bounds-only pass fills outWidth and outHeight without allocating pixels. It
		        // consumes the stream, which is why the source is opened a second time as ist2
		        // below.
		        BitmapFactory.Options options = new BitmapFactory.Options();
		        options.inJustDecodeBounds = true;

		      //Returns null, sizes are in the options variable
		        BitmapFactory.decodeStream(ist, null, options);
		        
		        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				options.inJustDecodeBounds = false;
				options.inScaled = true;
				options.inDither = false;
				options.inTargetDensity = Common.getInstance().getDensityDpi();
				int newWidth =0;
				int newHeight=0;
				// 500 asks for a fixed 500x500 result. Any other value bounds the image by 60dp
				// through calcScaledSize, whose index 0 lands in newHeight and is passed first to
				// createScaledBitmap, so the pair still reaches it as width, height.
				if (imageToLoad==500) {
					newHeight = imageToLoad;
					newWidth  = imageToLoad;	
				}else{
					int dimen = Utils.dpToPx(60);
				
					int dimen1[] = calcScaledSize(options.outWidth,options.outHeight,dimen,false);
					
					newHeight = dimen1[0];
					newWidth =dimen1[1];
				}
				
				// Same source selection as above, repeated to get an unread stream for the full
				// decode.
				if(url.toString().equals("")) 
					  ist2 = null;
				else if(url.toString().startsWith("http")) {
					
					conn = (HttpURLConnection) new URL(url.toString()).openConnection();
					conn.setDoInput(true);
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
						  conn.setRequestProperty("Connection", "close"); 
					}
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(20000);
					conn.setRequestProperty("Accept-Encoding", "User-Agent");

					int redirectCount = 0;
				    while(conn.getResponseCode() / 100 == 3 && redirectCount < 5) {
				    	
				    	String s = Uri.encode(conn.getHeaderField("Location"), "@#&=*+-_.,:!?()/~'%");
						
				    	HttpURLConnection httpurlconnection = null;
						URL url1 = new URL(s);
						httpurlconnection = (HttpURLConnection) url1.openConnection();
						
						httpurlconnection.setConnectTimeout(5000);
						httpurlconnection.setReadTimeout(20000);
						conn.disconnect();
						conn = httpurlconnection;
						redirectCount++;
				   }
				   
					conn.connect();
				  ist2 = conn.getInputStream();
				  
				} else if(url.toString().startsWith("content")){
					ist2 = ContactsContract.Contacts.openContactPhotoInputStream(VoopeeApplication.getAppContext().getContentResolver(), url);
		        }else 
		        	ist2 = VoopeeApplication.getAppContext().getContentResolver().openInputStream(url);
				

				// A null result, for example from an empty URL, leaves bitmap null and nothing is
				// saved for this source.
				Bitmap b = BitmapFactory.decodeStream(ist2,null,options);
				
				if(b != null) {
					bitmap = ScalingUtility.createScaledBitmap(b, newHeight, newWidth, ScalingLogic.FIT);
					b.recycle();
				}
			} catch (Exception e) {
				e.printStackTrace();
				
				return null;
			} finally {
	            // Cleanup runs on success and failure; a close error is only logged.
	            try {
	                if (conn != null)
	                	conn.disconnect();
	                if (ist != null)
	                    ist.close();
	                if (ist2 != null)
	                    ist2.close();
	            } catch (IOException ioe) {
	                ioe.printStackTrace();
	            }
	        }
		} else if(filePath != null) {
			
			// Bounds only. An OutOfMemoryError is logged, and the sizes then keep whatever the
			// options already hold.
			final BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;

	      //Returns null, sizes are in the options variable
	        try {
				BitmapFactory.decodeFile(filePath, options);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			int newWidth = 0;
			int newHeight = 0;
			
		 // Types 0 and -1 keep images smaller than imageToLoad on both sides at their own size.
		 // Larger ones are bounded by imageToLoad on the longer side via calcScaledSize.
		 if (type == 0 || type == -1) {		
			
			scalingLogic   = ScalingLogic.FIT;
			if (options.outWidth < imageToLoad && options.outHeight < imageToLoad) {
				newWidth  = options.outWidth;
				newHeight = options.outHeight;
			}else{
				int dimen = imageToLoad;
				int dimen1[] = calcScaledSize(options.outWidth,options.outHeight,dimen,false);
				
				newWidth = dimen1[0];
				newHeight =dimen1[1];
			}
			
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inJustDecodeBounds = false;
			options.inScaled = true;
			options.inTargetDensity = Common.getInstance().getDensityDpi();
			
		} else if (filePath != null && filePath.contains(Constants.STICKERS_DIR)){
			   scalingLogic   = ScalingLogic.FIT;
			   imageToLoad	 = Utils.dpToPx(150);
		
			 int dimen1[] = calcScaledSize(options.outWidth,options.outHeight,imageToLoad,filePath.contains("VID_THUMBNAIL"));
			 newWidth = dimen1[0];
			 newHeight =dimen1[1];
			
		} else {
			 // 1280 and 500 keep fitting at that bound. Any other size switches to a centre crop
			 // into a 150dp square, so these images come out square.
			 if (imageToLoad==1280 || imageToLoad==500) {
				 scalingLogic   = ScalingLogic.FIT;
										
			}else {
				 scalingLogic   = ScalingLogic.CROP;
				 imageToLoad	= Utils.dpToPx(150);
			}

			options.inJustDecodeBounds = false;
			 PIC_SIZE = imageToLoad;
		
			int dimen1[] = calcScaledSize(options.outWidth,options.outHeight,PIC_SIZE,filePath.contains("VID_THUMBNAIL"));

			if(filePath.contains(Constants.STICKERS_DIR)) {
				
				newWidth = dimen1[0];
				newHeight =dimen1[1];
			} else {
				
				newHeight =PIC_SIZE;
				newWidth =PIC_SIZE;
			}	
		}
		
		// A side left at 0 falls back to imageToLoad, so the scaler never gets a zero size.
		if(newWidth ==0){
			newWidth = imageToLoad;
		}
		
		if(newHeight == 0){
			newHeight = imageToLoad;
		}
		
		// Load an image externally and resize it
		
		Bitmap b = ScalingUtility.decodeScaledFile(filePath, newWidth, newHeight	, scalingLogic);
		
		// The decoded intermediate is released once the final scaled copy exists.
		if(b != null) {
			bitmap = ScalingUtility.createScaledBitmap(b, newWidth, newHeight, scalingLogic);
			b.recycle();
		}
		}
		
		if(bitmap != null) {
			
			// EXIF is read from filePath even when the pixels came from defexp or a URL. A null
			// path leaves the bitmap unchanged.
			bitmap = rotateByExif(bitmap, filePath);	
		}
		
		// With type -1 the bitmap is saved as a post image. imageToLoad 300 marks it as a status
		// image in both save paths, and the URL string, when present, stands in for the source
		// path.
		if(type == -1) {
			
			if(bitmap != null) {
				
				if(imageToLoad == 300)
					if(url != null)
						newPathName = saveBitmapToFile(bitmap, false, url.toString(), true, true);
					else
						newPathName = saveBitmapToFile(bitmap, false, filePath, true, true);
				else
					if(url != null)
						newPathName = saveBitmapToFile(bitmap, false, url.toString(), false, true);
					else
						newPathName = saveBitmapToFile(bitmap, false, filePath, false, true);
			}
			
		} else {
				
			// Type 0 saves through saveBitmapImage, so isFromCamera decides whether the source
			// file is overwritten.
			if(type == 0) {
	
				if(bitmap != null) {
					if(imageToLoad == 300)
						if(url != null)
							newPathName = saveBitmapImage(bitmap, isFromCamera, url.toString(), true);
						else
							newPathName = saveBitmapImage(bitmap, isFromCamera, filePath, true);
					else
						if(url != null)
							newPathName = saveBitmapImage(bitmap, isFromCamera, url.toString(), false);
						else
							newPathName = saveBitmapImage(bitmap, isFromCamera, filePath, false);	
				}
										
			} else {
				// Other types save nothing and report the (possibly decoded) input path.
				newPathName = filePath;
			}
		}
		
		// When nothing could be decoded from an absolute, non-sticker path, only the last path
		// segment is handed to mmsPhotoFetcher; for example "/a/b/c.jpg" becomes "c.jpg".
		if(bitmap == null) {
			if(!TextUtils.isEmpty(filePath)) {
				if(filePath.startsWith("/")) {
					if(filePath != null && !filePath.contains(Constants.STICKERS_DIR)) {
						String fileName;
						if(filePath != null && filePath.contains("/")) {
							fileName = filePath.substring(filePath.lastIndexOf("/")+1);
						}
						else
							fileName = filePath;
	
					   VoopeeApplication.mmsPhotoFetcher.fetchFile(fileName);
					}
				}
			}
		}
		
		if(bitmap != null) {
			// Recorded as "widthxheight", e.g. "612x408", for getLastBitmapSize. The path map is
			// persisted after each successful image.
			lastBitmapSize = bitmap.getWidth() + "x" + bitmap.getHeight();
			Common.getInstance().saveImagePathMap(MessagesCache.getInstance().imagePathMap);
			
			Object[] objectToReturn = {bitmap, newPathName};
			return objectToReturn;
		} else
			return null;
	}
	
	
	
	//BITMAP 3
	public static Object[] prepareImageNoBitmap(String filePath, int type, Uri url, boolean isFromCamera,int imageToLoad){
			// With no bitmap supplied, prepareImage reads from url or filePath instead.
			return prepareImage(filePath,type, url,isFromCamera, imageToLoad,null);
	}
	
	
	private static String saveBitmapImage(Bitmap bitmap, boolean fromCamera, String path, boolean isStatus) {
		
		// A non-post save; fromCamera and isStatus choose the folder and file name.
		return saveBitmapToFile(bitmap, fromCamera, path, isStatus, false);
	}
	

	
	/**
	 * Picks a destination from the flags, encodes the bitmap there and returns that path. With
	 * isPostImage the destination comes from NCEFileUtility. Otherwise it is a sticker file, an
	 * existing mapped copy, a new file in IMAGES_DIR, or, from the camera, a named copy plus an
	 * overwrite of the source file.
	 */
	private static String saveBitmapToFile(Bitmap bitmap, boolean fromCamera, String pathName, boolean isStatus,boolean isPostImage) {
		
		OutputStream outStream 	= null;
		OutputStream optionalOutStream = null;
		OutputStream optionalOutStream2 = null;
		
		// Recreates the app folders first when SmsMmsUtils reports some required files missing.
		if(SmsMmsUtils.hasRequiredFiles() == false)
			VoopeeApplication.createAppDirectories();
		
		// Either activity may be null. The post image branch below depends on which one exists and
		// on its current page.
		NCEBaseActivity activity = HalfPriceAndroidClientActivity.getInstance() != null ? HalfPriceAndroidClientActivity.getInstance() : SignUpActivity.getInstance();
		
		// Returned on error until a target path has been chosen
		String newPathName = pathName;
		
		try 
		{
			File f = null;
			boolean isPng = false;
			String fileName = "";
			String timeStamp 		= Common.getInstance().getTimeStamp();
			
			// A null source path counts as PNG, so such images are saved losslessly with a .png
			// name.
			if(pathName == null || (pathName != null && (pathName.contains(".png") || pathName.contains(".PNG")))) {
				
				isPng = true;
			} 
			
			// Check Files and Create Directories
			File file = new File(Constants.APP_DIR);
			// mkdir creates one level only, so the parent folders are created first and in this
			// order.
			if (!file.exists())
				file.mkdir();		    
			file = new File(Constants.MEDIA_DIR);
			if (!file.exists())
				file.mkdir();
			file = new File(Constants.IMAGES_DIR);
			if (!file.exists())
				file.mkdir();
		    
			if (isPng) 
			{
				fileName = "Voopee_IMG_" + timeStamp + ".png";
			} 
			else 
			{
				fileName = "Voopee_IMG_" + timeStamp + ".jpeg";
			}
			
			if(isPostImage)
			{

				// && binds tighter than ||, so sign-up alone is enough for the temp file. If
				// neither activity instance exists, the currentPage read in the else branch throws
				// and the catch returns the original path.
				if (activity instanceof HalfPriceAndroidClientActivity && ((HalfPriceAndroidClientActivity) activity).currentPage == 5 || activity instanceof SignUpActivity)
					f = NCEFileUtility.getTempImageFile();
				else
					f = NCEFileUtility.getPostImageFile(HalfPriceAndroidClientActivity.getInstance().currentPage == 4);
					
				newPathName = f.toString();
				outStream = new FileOutputStream(newPathName);
			}
			else
			{
				// Replaced in each branch below. It is only returned if an exception comes before
				// that replacement.
				newPathName = Environment.getExternalStorageDirectory().getPath() + "/Voopee/Voopee_IMG_" + timeStamp + ".jpeg";
			
				if (!fromCamera) {
					 // Status images go to the stickers folder; the extension follows isPng.
					 if(isStatus) {
						 
						newPathName = Constants.STICKERS_DIR + "Voopee_Sticker_" + timeStamp +(isPng ? ".png" : ".jpeg");
						outStream = new FileOutputStream(newPathName);
					} else if(pathName != null && MessagesCache.getInstance().imagePathMap.get(pathName) != null && MessagesCache.getInstance().imagePathMap.get(pathName).contains(Constants.IMAGES_DIR)){
						File file1 = new File(MessagesCache.getInstance().imagePathMap.get(pathName));
					    
						if(file1.exists())
							return MessagesCache.getInstance().imagePathMap.get(pathName);
						
						newPathName = Constants.IMAGES_DIR + fileName;
						outStream = new FileOutputStream(newPathName);
					} else {
						newPathName = Constants.IMAGES_DIR + fileName;
						outStream = new FileOutputStream(newPathName);
					}
				}  else {
						// Keep a copy in the images folder and overwrite the original file
						if(saveFileName == null || (saveFileName != null && saveFileName.equals(""))) {
							saveFileName = pathName.substring(pathName.lastIndexOf("/")+1);
						}
						
						newPathName = Constants.IMAGES_DIR + saveFileName;
						optionalOutStream = new FileOutputStream(Constants.IMAGES_DIR + saveFileName);
						optionalOutStream2 = new FileOutputStream(pathName);
						
						if (isPng) {
							bitmap.compress(Bitmap.CompressFormat.PNG, 80, optionalOutStream);
							bitmap.compress(Bitmap.CompressFormat.PNG, 80, optionalOutStream2);
						} else {
							bitmap.compress(Bitmap.CompressFormat.JPEG, 80, optionalOutStream);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 80, optionalOutStream2);
						}
					}
			}
				
			// Only the single-target branches open outStream; the camera branch has already
			// written both of its copies. PNG ignores the quality value, so 100 versus 80 only
			// matters for JPEG.
			if (outStream != null) 
			{
				if (isPng) 
					bitmap.compress(Bitmap.CompressFormat.PNG, isPostImage ? 100 : 80, outStream);
				else 
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
			}

			return newPathName;
		} 
		catch (Exception exception) 
		{
			exception.printStackTrace();
			return newPathName;
		} 
		finally 
		{
			// All three streams are closed here whatever path was taken; a close error is only
			// logged.
			try
			{
				if (outStream != null) 
				{
					outStream.close();
				}
				
				if (optionalOutStream != null) 
				{
					optionalOutStream.close();
				}
				
				if(optionalOutStream2 != null)
				{
					optionalOutStream2.close();
				}
				
			} catch (final IOException e) 
			{
				e.printStackTrace();
			} 
		}
	}

	/**
	 * Returns {width, height}. Both sides go through dpToPx, then the longer side is capped at
	 * dimensionHolder and the other is divided by the truncated integer ratio. With dpToPx as
	 * identity, 3000x2000 and a 1280 bound give 3000/1280 = 2, so 1280x1000. dimensionHolder must
	 * be positive, as it is a divisor. A square takes the first branch.
	 */
	private static int[] calcScaledSize(int widthOriginal,int heightOriginal,int dimensionHolder,boolean isThumbnail){
		
		int dimensions[] = new int[2];
		int height = Utils.dpToPx(heightOriginal);
		int width = Utils.dpToPx(widthOriginal);

		if(width  >= height && width >= dimensionHolder){
			
			dimensions[0] = dimensionHolder;
			dimensions[1] = (int) Math.floor(height / (width / dimensionHolder ));
		}
		else if(height >= dimensionHolder){
	
			dimensions[0] = (int) Math.floor(width / (height / dimensionHolder ));
			dimensions[1] = dimensionHolder;  
		}
		else
		{
			// Images smaller than the bound keep their size, or become a square of the bound for
			// video thumbnails.
			if(isThumbnail){
				dimensions[0] = dimensionHolder;
				dimensions[1] = dimensionHolder;
			}else{
				dimensions[0] = width;
				dimensions[1] = height; 
			}
		}
		
		return dimensions;
	}
	
	/**
	 * A BitmapDrawable yields its own backing bitmap. Any other drawable is painted at its
	 * intrinsic size, and createBitmap throws when that size is zero or negative, as for a plain
	 * color drawable.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
	    Bitmap bitmap = null;

	    if(drawable == null) {
	    	
	    	return null;
	    } else if(drawable instanceof BitmapDrawable) {
	    	
	        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
	        return bitmapDrawable.getBitmap();
	    }

	    bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	    drawable.draw(canvas);

	    return bitmap;
	}
	
	/**
	 * The output is a width-by-width square, so the source is stretched to that square and its
	 * height does not count; 200x300 becomes a 200x200 disc of radius 100. A theme-coloured disc
	 * is drawn first, then the image circle tinted by the theme colour with MULTIPLY.
	 */
	public static Bitmap toCircleBitmap(Bitmap bitmap) {	

		if(bitmap == null) 	
			return null;

		int minBitmapSize = bitmap.getWidth();

		Bitmap circularBitmap 	= Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(), Config.ARGB_8888);
		Canvas canvas = new Canvas(circularBitmap);
		Paint paint = new Paint();
	
		paint.setAntiAlias(true);
		paint.setColor(Common.getInstance().getThemeColor());
		canvas.drawCircle(minBitmapSize/2, minBitmapSize/2, minBitmapSize/2, paint);
		paint = new Paint();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
		paint.setShader(new BitmapShader(Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getWidth(), false), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		paint.setColorFilter(new PorterDuffColorFilter(Common.getInstance().getThemeColor(), PorterDuff.Mode.MULTIPLY));
		canvas.drawCircle(minBitmapSize/2, minBitmapSize/2, minBitmapSize/2, paint);		
			
		return circularBitmap;
	}
	
	/**
	 * The circle's centre and radius are (w - 2b)/2 + b, about half the width; w = 100 and b = 5
	 * give 45 + 5 = 50. SRC_IN keeps bitmap pixels only inside that circle. The rect spans width
	 * by width, so a taller bitmap is cut to its top square.
	 */
	public static Bitmap cropCircle(Bitmap bitmap, int borderWidth) {
	    
		int dimensionDiff 	= (bitmap.getWidth() - (borderWidth*2)) / 2;
	    Bitmap output 		= Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(), Config.ARGB_8888);
	    Canvas canvas 		= new Canvas(output);
	    final Rect rect 	= new Rect(0, 0, bitmap.getWidth(), bitmap.getWidth());
	    
	    final Paint paint = new Paint();
	    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
	    paint.setAntiAlias(true);
	    paint.setFilterBitmap(true);
	    paint.setDither(true);
	    
	    canvas.drawARGB(0, 0, 0, 0);
	    canvas.drawCircle(dimensionDiff+borderWidth, dimensionDiff+borderWidth, dimensionDiff+borderWidth, paint);
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);

	    return output;    
	}
	
	/**
	 * pixels is a dp value converted to the corner radius. SRC_IN paints the source only where the
	 * grey rounded rectangle was drawn, so the corners stay transparent.
	 */
	public static Bitmap roundCorners(Bitmap bitmap, int pixels) {
		
		
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int strokeWidth = Utils.dpToPx(0);
		int radius = Utils.dpToPx(pixels);

		Bitmap output = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, w, h);
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(color);
		canvas.drawRoundRect(rectF, radius, radius, paint);
	 
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
	    
	    paint.setColor(Color.TRANSPARENT);
	    paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawRoundRect(rectF, radius, radius, paint);


		return ((output != null) ? output : bitmap);
	}
	
	/**
	 * A sample size of 3 is rounded down by BitmapFactory to the nearest power of two, so the
	 * thumbnail is decoded at half size on each side.
	 */
	public static Bitmap decodeThumbnail(String path) {
		
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 3;
		 
		return BitmapFactory.decodeFile(path, options);
	}
	

	/**
	 * Set by createTapToViewBitmap from the screen density; sizeFactor lifts the text baseline,
	 * while thumbnailSize and thumbnailLimit are public outputs.
	 */
	private static int sizeFactor;
	public static int thumbnailSize;
	public static int thumbnailLimit;
	/**
	 * A view count below 1 shows "Viewed" instead. The main activity instance must exist, since
	 * its display metrics choose the size factors.
	 */
	public static Bitmap createTapToViewBitmap(long viewCount) {
		int textLength		 = 11;
		String msg 			 = "Tap to view";
		
		if(viewCount < 1L) 
			msg="Viewed";
	
		final DisplayMetrics dm = HalfPriceAndroidClientActivity.getInstance().getResources().getDisplayMetrics();
		final int densityDpi = dm.densityDpi;
		switch (densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				sizeFactor = 2;
				thumbnailSize = 64;
				thumbnailLimit = 300;
				break;
			
			case DisplayMetrics.DENSITY_MEDIUM:
				sizeFactor = 2;
				thumbnailSize = 86;
				thumbnailLimit = 300;
				break;
				
			case DisplayMetrics.DENSITY_HIGH:
				sizeFactor = 2;
				thumbnailSize = 129;
				thumbnailLimit = 300;
				break;
				
			case DisplayMetrics.DENSITY_XHIGH:
				sizeFactor = 1;
				thumbnailSize = 172;
				thumbnailLimit = 300;
				break;
				
			case DisplayMetrics.DENSITY_XXHIGH:
				sizeFactor = 1;
				thumbnailSize = 172;
				thumbnailLimit = 300;
				break;
				
			default:
				sizeFactor = 1;
				thumbnailSize = 172;
				thumbnailLimit = 300;
				break;
			}  
		
		Bitmap base 	= BitmapFactory.decodeResource(VoopeeApplication.getAppContext().getResources(), R.drawable.mediaplaceholder512x512);
		Bitmap scaled 	= Bitmap.createScaledBitmap(base, Utils.dpToPx(150), Utils.dpToPx(150), false);
		
		Typeface offFont  		 = Typeface.create("Helvetica Neue", Typeface.NORMAL);
	    Paint bg = new Paint();
	    
	    bg.setTypeface(offFont);
	    bg.setColor(Color.TRANSPARENT);
	    bg.setStyle(Paint.Style.FILL);
	    
	    // The scaled placeholder is copied as a mutable ARGB_8888 bitmap, because a Canvas can
	    // only draw into a mutable one.
	    Bitmap conf 	= scaled.copy(Bitmap.Config.ARGB_8888, true);	    
	    Canvas canvas 	= new Canvas(conf);
	    canvas.drawPaint(bg);
 
	    bg.setColor(Color.rgb(178,178,178));
	    // Text size is 11 times the system density, e.g. 22px at density 2. The baseline sits one
	    // text height (sizeFactor 1) or two (sizeFactor 2) above the bottom edge, horizontally
	    // centred.
	    bg.setTextSize(textLength * Resources.getSystem().getDisplayMetrics().density);
	   
	    bg.setTextAlign(Paint.Align.CENTER);
	    canvas.drawText(msg, (canvas.getWidth() / 2), (int)(canvas.getHeight()-((bg.descent() - bg.ascent())*sizeFactor)), bg);
	    
		// Corners are rounded with an 8dp radius.
		return roundCorners(conf, 8);
	}
	
	/**
	 * Public entry to the same EXIF rotation that prepareImage applies.
	 */
	public static Bitmap correctOrientation(Bitmap bm, String imagePath) {
		
		return rotateByExif(bm, imagePath);
	}
	
	/**
	 * Orientation values 3, 6 and 8 rotate by 180, 90 and 270 degrees into a new bitmap. Any other
	 * value, a null path or an EXIF read error returns the input unchanged. The input is not
	 * recycled here.
	 */
	private static Bitmap rotateByExif(Bitmap bm, String filePath) {
		
		 Bitmap correctBmp;
		 final Matrix matrix = new Matrix();
		
		 if(filePath != null) {
			 try {
				ExifInterface exif = new ExifInterface(filePath);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
				                ExifInterface.ORIENTATION_NORMAL);
				
				if(orientation == 3) {
					
					matrix.postRotate(180);
					correctBmp= Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
					return correctBmp;
				} else if(orientation == 6) {
	
					matrix.postRotate(90);
					correctBmp= Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
					return correctBmp;
				} else if(orientation == 8) {
		
					matrix.postRotate(270);
					correctBmp= Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
					return correctBmp;
				}
			 } catch(Exception e) {
				
				 e.printStackTrace();
			 }
		 }
		
		 return bm;
	}
	
	/**
	 * Encodes to memory at JPEG quality 80 before touching the disk. An empty path becomes a
	 * timestamped "VID_THUMBNAIL_" name in IMAGES_DIR, the marker prepareImage checks for
	 * thumbnails. The path is returned even when the write failed, and a null path throws.
	 */
	public static String saveThumbnailJpeg(Bitmap bitmap, String filePath) {
		
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
			
			if(filePath.equals("")) { 
			filePath =Constants.IMAGES_DIR + "VID_THUMBNAIL_"+Common.getInstance().getTimeStamp()+".jpg";  
			}
			File file = new File(filePath);
			
			FileOutputStream fileOutPutStream = null;
			
			try {
				file.createNewFile();
				fileOutPutStream = new FileOutputStream(file);	
				fileOutPutStream.write(outputStream.toByteArray());
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				
				try {
					if (fileOutPutStream != null)
						fileOutPutStream.close();
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			return filePath;
	}
	
	/**
	 * Null until prepareImage succeeds or updateBitmapSizeAsync finishes.
	 */
	public static String getLastBitmapSize() {
		return lastBitmapSize;
	}
	
	public static String lastBitmapSize;
	/**
	 * Measures bounds only, on a new thread, so a read right after this call may still see the
	 * previous value. On a decode error BitmapFactory reports -1 for both sides, giving "-1x-1".
	 */
	public static void updateBitmapSizeAsync(final String pathToImageFile) {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				
				BitmapFactory.decodeFile(pathToImageFile, options);
				int  imageHeight = options.outHeight;
				int  imageWidth = options.outWidth;
	
				lastBitmapSize = (imageWidth + "x" + imageHeight);
			}
		}).start();
	}
	
	/**
	 * The name chosen by the last camera save, or empty.
	 */
	public static String getSavedFileName() {

		return saveFileName;
	}

	// ======================================================================================
	// INTERFACE METHODS
	// ======================================================================================
	
	
	public static Bitmap getDefaultBitmap (){
		// Decoded fresh on each call, so every caller gets its own bitmap.
		return BitmapFactory.decodeResource(VoopeeApplication.getAppContext().getResources(), R.drawable.default_tiny_avatar_volume);
	}
	
	public static Bitmap getDefaultThumbnail() {
		// A 100dp square copy of the default avatar.
		return Bitmap.createScaledBitmap(getDefaultBitmap(),Utils.dpToPx(100), Utils.dpToPx(100), false);
	}
	
	/**
	 * Contact ids -1 and 0 get the whale placeholder. Otherwise the stored photo URI for the id is
	 * loaded, or the contact's content URI when none is stored, and a failed load falls back to
	 * the default avatar.
	 */
	public static Bitmap getContactBitmap(long contactID)
	{	
		Bitmap resultBitmap = null;
		
		if(contactID != -1 && contactID != 0 && contactID != 0)
		{
			if(ContactManager.getInstance().photoUris.get(String.valueOf(contactID)) != null && !TextUtils.isEmpty(ContactManager.getInstance().photoUris.get(String.valueOf(contactID)))) {
						
					String uri = ContactManager.getInstance().photoUris.get(String.valueOf(contactID));
					resultBitmap = VoopeeApplication.avatarFetcher.loadBitmap(uri);
				
					if(resultBitmap != null)
						return resultBitmap;
			} else 
			{
				String uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID).toString();
				resultBitmap = VoopeeApplication.avatarFetcher.loadBitmap(uri);
	
				if(resultBitmap != null)
					return resultBitmap;
			}
			
			return getDefaultAvatar(VoopeeApplication.getAppContext());
		} else
			return resultBitmap = ScalingUtility.decodeScaledResource(
					VoopeeApplication.getAppContext().getResources(), 
					R.drawable.whale, 
					(int)VoopeeApplication.getAppContext().getResources().getDimension(R.dimen.contacts_thumbnail_width), 
					(int)VoopeeApplication.getAppContext().getResources().getDimension(R.dimen.contacts_thumbnail_width),
					ScalingLogic.FIT);
    }
	
	/**
	 * A missing file returns null without decoding; an undecodable one also yields null. A null
	 * path throws from the File constructor.
	 */
	public static Bitmap decodeFileIfExists(String filePath) {
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		if(new File(filePath).exists())
	        return BitmapFactory.decodeFile(filePath, options);
		
		
		return null; 
	}
	
	/**
	 * Scaled to a square of the contacts thumbnail width; getPlaceholderBitmap does the same with
	 * the whale image.
	 */
	public static Bitmap getDefaultAvatar(Context context) {
		
		return ScalingUtility.decodeScaledResource(
				VoopeeApplication.getAppContext().getResources(), 
				R.drawable.default_avatar_volume, 
				(int)context.getResources().getDimension(R.dimen.contacts_thumbnail_width), 
				(int)context.getResources().getDimension(R.dimen.contacts_thumbnail_width),
				ScalingLogic.FIT);
	}
	
	public static Bitmap getPlaceholderBitmap(Context context) {
		
		return ScalingUtility.decodeScaledResource(
				VoopeeApplication.getAppContext().getResources(), 
				R.drawable.whale, 
				(int)context.getResources().getDimension(R.dimen.contacts_thumbnail_width), 
				(int)context.getResources().getDimension(R.dimen.contacts_thumbnail_width),
				ScalingLogic.FIT);
	}
	
	/**
	 * Slot 0 holds a Drawable and slot 1 a status label; null until setStatusIcon runs.
	 */
	private static Object[] statusInfo;

	// Status icon and label of the last connection state
	public static Object[] getStatusInfo() {
		
		return statusInfo;
	}
	
	/**
	 * Flags 1 and 2 mean connected, 4 connecting, 6 failed and 0 offline. Any other flag still
	 * replaces the array, leaving both slots null. The More screen list is refreshed afterwards
	 * when it is showing.
	 */
	public static void setStatusIcon(int flag){
		
		statusInfo = new Object[2];
		switch (flag) {
			case 1:
			case 2:{
				
				if(Common.getInstance().isRectStatusIcon())
					statusInfo[0] = VoopeeApplication.getAppContext().getResources().getDrawable(R.drawable.rect_green);
				else
					statusInfo[0] = VoopeeApplication.getAppContext().getResources().getDrawable(R.drawable.circle_green);
				statusInfo[1] = "connected";
			}
			break;

			case 4:{
				
				statusInfo[0] = VoopeeApplication.getAppContext().getResources().getDrawable(R.drawable.circle_yellow);
				statusInfo[1] = "connecting";		
			}
			break;
			case 6:{
				
				statusInfo[0] = VoopeeApplication.getAppContext().getResources().getDrawable(R.drawable.circle_red);
				statusInfo[1] = "failed to connect";
			}
			break;
			case 0:{
				
				statusInfo[0] = VoopeeApplication.getAppContext().getResources().getDrawable(R.drawable.circle_gray);
				statusInfo[1] = "offline";	
			}
			break;
		}
		
		if(HalfPriceAndroidClientActivity.getInstance() != null) {
			if(HalfPriceAndroidClientActivity.getInstance().moreManager != null) {
				
				if(MoreManager.getMoreView() != null)
					MoreManager.getMoreView().adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Takes the smaller of the rounded height/1024 and width/1024 ratios, then raises it until the
	 * sampled pixel count is at most 2048*1024. For 4000x3000: 3 versus 4 gives 3, and 12,000,000
	 * / 9 is under the limit. A ratio rounded to 0 divides to infinity, so the loop lifts it back
	 * to at least 1.
	 */
	private static int computeSampleSize(BitmapFactory.Options options) {
	    
		final int MAX_HEIGHT = 1024;
	    final int MAX_WIDTH = 1024;
	    
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	
	    if (height > MAX_HEIGHT || width > MAX_WIDTH) {
	    	 inSampleSize = Math.round((float)height / (float)MAX_HEIGHT);
	    	 int inSampleSize2 = Math.round((float)width / (float)MAX_WIDTH);
	
	        if (inSampleSize >= inSampleSize2) {
	            inSampleSize = inSampleSize2;
	        }
	    }
	
	    float totalPixels = (width * height);
	    int maxImageSize = 2048 * 1024;
	
	    while ((totalPixels / (inSampleSize * inSampleSize)) > maxImageSize) {
	    	inSampleSize ++; 
	    }
	
	    return inSampleSize;
	}
	
	/**
	 * Written by the decode thread or the caller and read by the UI runnables that show it.
	 */
	static Bitmap pendingBitmap;
	/**
	 * Only one temp image decode is tracked; a new call interrupts and replaces it.
	 */
	private static Thread dthread;
	public static boolean isLoading = false;
	/**
	 * Sources in order: the default avatar flag, a non-empty temp image decoded on a worker
	 * thread, the user photo URI, the contact photo found by mobile number, then the stored
	 * profile file. If none applies the view is left as it is. Errors are only logged.
	 */
	public static void loadProfileImage(final ImageView imageView) {
		
		try {
			
			if(Common.getInstance().isDefaultAvatar()) {
		
				HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						imageView.setImageResource(R.drawable.tiny_default_avatar_volume);
					}
				});
			} else {
				
				File imageTemp = NCEFileUtility.getTempImageFile();
				File imagePerm = NCEFileUtility.getProfileImageFile();
				if(imageTemp.exists() && imageTemp.length() > 0) {
					
					if(dthread != null)
						dthread.interrupt();
					
					dthread = null;
					
					if(Common.getInstance().isDefaultAvatar()) {
						
						imageView.setBackgroundResource(0);
						imageView.setImageResource(R.drawable.tiny_default_avatar_volume);
						
					} else {
						
					final File imagePrev = NCEFileUtility.getTempImageFile();
					
					if(imagePrev.exists() && imagePrev.length() > 0) {
						
						dthread = new Thread(new Runnable() {
							
							@Override
							public void run() {
								
								// The cache key is the text after the last "_" in the path, e.g.
								// "/x/img_12.jpg" becomes "12.jpg". On a cache miss the file is
								// decoded from disk.
								pendingBitmap = VoopeeApplication.avatarFetcher.getCachedBitmap(imagePrev.getPath() != null && imagePrev.getPath().contains("_") ? imagePrev.getPath().substring(imagePrev.getPath().lastIndexOf("_")+1) : imagePrev.getPath());
								 
								if(pendingBitmap == null)
									pendingBitmap = BitmapUtils.decodeFileIfExists(imagePrev.getPath());
								
								if(pendingBitmap != null) {
									
									HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											
											// Only this path clears the avatar loading flag.
											Common.getInstance().setAvatarLoading(false);
											
											imageView.setBackgroundResource(0);
											imageView.setImageBitmap(pendingBitmap);
										}
									});
								} else {
									// A temp image that cannot be decoded is removed, so the next call goes on to
									// the other sources instead of decoding the same file again.
									imagePrev.delete();
									BitmapUtils.loadProfileImage(imageView);
								}
							}
						});
						
						dthread.start();
					} else 
						BitmapUtils.loadProfileImage(imageView);
					}
				} else if(ContactManager.getInstance().userPhotoUris.get(StringUtils.normalize(Common.getInstance().getUserId())) != null) {
					
					HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							// The fetcher is resumed first in case it was paused, then loads the
							// URI into the view.
							VoopeeApplication.avatarFetcher.setPauseWork(false);
							VoopeeApplication.avatarFetcher.loadImage(ContactManager.getInstance().userPhotoUris.get(StringUtils.normalize(Common.getInstance().getUserId())), imageView, true);
						}
					});
				} else if(ContactManager.getInstance().contactsByNumber.get(StringUtils.normalize(Common.getInstance().getMobileNumber())) != null
						&& ContactManager.getInstance().photoUris.get(ContactManager.getInstance().contactsByNumber.get(StringUtils.normalize(Common.getInstance().getMobileNumber())).getContactId()) != null) {
					
					HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {

							VoopeeApplication.avatarFetcher.setPauseWork(false);
							VoopeeApplication.avatarFetcher.loadImage(ContactManager.getInstance().photoUris.get(ContactManager.getInstance().contactsByNumber.get(StringUtils.normalize(Common.getInstance().getMobileNumber())).getContactId()), imageView, true);
						}
					});
				} else if(imagePerm.exists() && imagePerm.length() > 0) {
					
					// Unlike the temp image, this lookup and decode run on the calling thread,
					// with the same key rule.
					pendingBitmap = VoopeeApplication.avatarFetcher.getCachedBitmap(imagePerm.getPath().contains("_") ? imagePerm.getPath().substring(imagePerm.getPath().lastIndexOf("_")+1) : imagePerm.getPath());
					
					if(pendingBitmap == null)
						pendingBitmap = BitmapUtils.decodeFileIfExists(imagePerm.getPath());
					
					if(pendingBitmap != null) {
						
						HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								imageView.setBackgroundResource(0);
								imageView.setImageBitmap(pendingBitmap);
							}
						});
						
					} else {
						
						// A stored profile file that cannot be decoded shows the default avatar
						// instead.
						HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								imageView.setImageResource(R.drawable.tiny_default_avatar_volume);
							}
						});
					}
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static File createImageFile(Context context) {
		
        // Locale.US keeps the timestamp digits ASCII on any device locale. createTempFile adds
        // random digits between prefix and suffix, so names stay unique.
        String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_";
        File image = null;
        
        // The folder comes from context.getDir, so it lives in app-private storage.
        final String nce_private = context.getDir(".localstorage.documents", Context.MODE_PRIVATE).getAbsolutePath();

        final File storageDir = new File(nce_private + Constants.PHOTOS_DIR);
        
        if(!storageDir.exists())
        	storageDir.mkdirs();
	    
        try {
            image = File.createTempFile (
                imageFileName,  /* prefix */
                ".jpg",                /* suffix */
                storageDir.getAbsoluteFile()      /* directory */
            );
        } catch (IOException ex) {
            // The error is logged and null is returned.
            ex.printStackTrace();
        }
        
        return image;
    }

    /**
     * Two passes: the bounds pass picks a sample size through computeSampleSize, then a fresh
     * stream decodes the pixels. EXIF is read from a stream above API 23 and from the URI path
     * otherwise, and the bitmap is rotated by 90, 180 or 270 degrees as needed.
     */
    public static Bitmap loadScaledBitmap(Context context, Uri selectedImage) throws IOException {
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		
		InputStream imageStream = context.getContentResolver().openInputStream(selectedImage);
		BitmapFactory.decodeStream(imageStream, null, options);
		imageStream.close();		
		options.inSampleSize = computeSampleSize(options);
        options.inJustDecodeBounds = false;
        
        imageStream = context.getContentResolver().openInputStream(selectedImage);
        Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
        
        ExifInterface exif = null;
        
        InputStream imageStream2 = context.getContentResolver().openInputStream(selectedImage);
        
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.M)
            exif = new ExifInterface(imageStream2);
        else
            exif = new ExifInterface(selectedImage.getPath());
        
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            {
                bitmap = rotateBitmap(bitmap, 90);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_180:
            {
                bitmap = rotateBitmap(bitmap, 180);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_270:
            {
                bitmap = rotateBitmap(bitmap, 270);
                break;
            }
            default:
                break;
        }
        return bitmap;
	}

    /**
     * orientation is an angle in degrees. The input is recycled after rotating, unlike in
     * rotateByExif, so callers must use only the returned bitmap.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int orientation)
    {

        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        return rotatedBitmap;
    }

}
