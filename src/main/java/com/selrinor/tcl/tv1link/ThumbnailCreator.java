/*
 * A background thread that writes a small JPEG thumbnail for each item in the map, to the file
 * path that item.getUri() returns. Videos go through ThumbnailUtils; images are decoded twice,
 * first for their size and then downsampled. Items of any other type, and items whose bitmap comes
 * back null, are skipped. The constructor creates the directory from getThumbnailDir on external
 * storage if needed and only logs when that fails. Errors on one item are printed and the loop
 * goes on to the next.
 */
package com.selrinor.tcl.tv1link;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class ThumbnailCreator extends Thread{

	private static String TAG = "ThumbnailCreator";
	private LinkedHashMap<String, MediaItem> items;
	private String thumbnailDir;
	
	public ThumbnailCreator(LinkedHashMap<String, MediaItem> items) {
		super();
		this.items = items;
		thumbnailDir = getThumbnailDir();
		File f = new File(thumbnailDir);
		if ( !f.exists() && !f.mkdirs() ) {
			Log.v(TAG, "Make thumbnail directory fail! : "+thumbnailDir);
		}
	}
	
	@Override
	public void run() {
		for ( Map.Entry<String, MediaItem> entry : items.entrySet() ){
			MediaItem item = entry.getValue();
			String path = item.getPath();
			String uri = item.getUri();
			Bitmap bm = null;
			if ( item instanceof VideoMediaEntry ){
				// Any exception from the video decoder leaves bm null, so that item is skipped.
				try {
					bm = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
				} catch ( Exception e ){
				}
			} else if ( item instanceof ImageItem2 ) {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// This first pass only fills outWidth and outHeight; it loads no pixels.
				opt.inJustDecodeBounds = true; 
				BitmapFactory.decodeFile(path, opt);
				float maxDim = opt.outWidth;
				if ( opt.outHeight > maxDim ) 
					maxDim = opt.outHeight;
				// Downsamples toward 96 px on the longer side. For example, 1920x1080 gives 1920 /
				// 96 = 20; an image under 96 px gives 0, which becomes 1 (full size).
				int scale = (int)(maxDim / 96);
				if ( scale <= 0 )
					scale = 1;
				opt.inSampleSize = scale;
				opt.inJustDecodeBounds = false;
				bm = BitmapFactory.decodeFile(path, opt);
			}
			if ( bm != null ) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Compressed into memory at JPEG quality 30 of 100, then written out in one go.
				bm.compress(Bitmap.CompressFormat.JPEG, 30, bos);
				OutputStream os;
				try {
					// The item's uri is opened as a plain file path; for VideoMediaEntry it is the
					// thumbnail path stored by setUri.
					os = new FileOutputStream(uri);
					try {
						bos.writeTo(os);
					} finally {
						os.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static String getThumbnailDir(){
		return Environment.getExternalStorageDirectory()+"/.tvlinkthumb/";
	}
}
