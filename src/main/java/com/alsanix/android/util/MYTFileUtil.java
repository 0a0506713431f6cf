/*
 * Locates and creates per-app storage folders for tour data and app assets, unpacks zip archives
 * into a folder, copies bundled assets into internal storage, and offers small filename and size
 * helpers. The external-folder getters first call canWriteToStorage and throw IOException unless
 * external media is mounted writable. getTourStorageFolder prefers an existing writable per-tour
 * folder under the legacy path and otherwise uses the app-specific external files directory. The
 * filename filters pick XML files by prefix when listing a tour folder. The class holds no state;
 * context comes from MYTApplication or from the caller.
 */
package com.alsanix.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.alsanix.android.core.MYTApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nz.co.meldavia.android.util.JSAApplicationUtil;

public class MYTFileUtil {

	/**
	 * Utility method to get the storage directory for tour data.
	 */
	public static File getTourStorageFolderLegacy() throws IOException {

		// Throws instead of returning a path the app could not write to.
		if ( !canWriteToStorage() ) {
			throw new IOException("Can not write to external storage.");
		}
		
		File extDir = Environment.getExternalStorageDirectory();
		// Builds Android/data/<package>/tours/ under the external storage root; the mkdirs result
		// is ignored, so the same File is returned whether the folder already existed or was just
		// created.
		File appsDir = new File(extDir, String.format("Android/data/%s/tours/", JSAApplicationUtil.getAppPackageInfo(MYTApplication.getContext()).packageName));
		appsDir.mkdirs();
		
		return appsDir;
	}
	
	/**
	 * Utility method to get the storage directory for tour data.
	 */
	public static File getTourStorageFolderKitkat() throws IOException {

		if ( !canWriteToStorage() ) {
			throw new IOException("Can not write to external storage.");
		}
		
		File extDir = MYTApplication.getContext().getExternalFilesDir(null);
		// The leading slash does no harm, because File treats it as a child name of extDir.
		File appsDir = new File(extDir, "/tours/");
		appsDir.mkdirs();
		
		return appsDir;
	}

	public static File getTourStorageFolder(int tourId) throws IOException {

		// The legacy folder is used only if it already exists and is writable. Building it also
		// creates the legacy tours parent as a side effect. For tourId 7 this checks .../tours/7/,
		// and the per-tour folder itself is never created here.
		File legacyFolder = new File(getTourStorageFolderLegacy() + File.separator + tourId + File.separator );

		if(legacyFolder.exists() && legacyFolder.canWrite()){
			return legacyFolder;
		} else {
			return new File(getTourStorageFolderKitkat()+ File.separator + tourId + File.separator );
		}
	}

	public static File getToursStorageFolder() throws IOException {
		// Same path as the Kitkat tours folder, which that call also creates.
		return new File(getTourStorageFolderKitkat().getPath());
	}

	public static class TourFilenameFilter implements FilenameFilter {

		@Override
		public boolean accept(File dir, String name) {
			// The prefix has no separator, so both "tour.xml" and "tours_2.xml" match; the match
			// is case-sensitive.
			return name.startsWith("tour") && name.endsWith(".xml");
		}
		
	};
	
	public static class PointFilenameFilter implements FilenameFilter {

		@Override
		public boolean accept(File dir, String name) {
			return name.startsWith("point_") && name.endsWith(".xml");
		}
		
	};
	
	public static class AttachmentFilenameFilter implements FilenameFilter {

		@Override
		public boolean accept(File dir, String name) {
			return name.startsWith("attachment_") && name.endsWith(".xml");
		}
		
	};
	
	public static class PolylineFilenameFilter implements FilenameFilter {

		@Override
		public boolean accept(File dir, String name) {
			return name.startsWith("polyline_") && name.endsWith(".xml");
		}
		
	};
	
	/**
	 * Checks if the device can write to the EXTERNAL storage
	 * @return Returns true if available
	 */
	private static boolean canWriteToStorage() {
		
		// Only MEDIA_MOUNTED counts as writable; read-only media and every other state return
		// false.
		String state = Environment.getExternalStorageState();
		
		if ( Environment.MEDIA_MOUNTED.equals(state) ) {
	        
			return true;
	        
	    } else if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ) {
	        
	    	return false;
	    	
	    } else {
	    	
	        return false;
	    }
	}
	
	/**
	 * Creates the .nomedia file under the storage folder(s) which tells the Android OS to not index the tour media items
	 */
	public static boolean createNoMediaFile() {
		
		// Returns true if .nomedia already exists or was just created. It sits in the root of the
		// app's external files dir, the parent of the Kitkat tours folder.
		if ( canWriteToStorage() ) {
		
			File appsDir = MYTApplication.getContext().getExternalFilesDir(null);	
			File noMediaFile = new File(appsDir, ".nomedia");
		
			try {
				if ( noMediaFile.exists() ) {
					return true;
				}
				
				if ( noMediaFile.createNewFile() ) {
					return true;
				}
				
			} catch (IOException e) {
				
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
    /**
     * Unzips a zip file.
     * 
     * @param zipFilePath The absolute path of the @zipFile on the file system
     * @param targetDirectory The @File object of the target directory.
     */
    public static void unzip(String zipFilePath, File targetDirectory) throws IOException {
  
    	if ( MYTApplication.isDebugging() ) {
    		
    		Log.i("MYT", "Unzipping file '" + zipFilePath + "' to: " + targetDirectory.getAbsolutePath());
    	}
    	
        if ( !targetDirectory.isDirectory() ) {
        	
            targetDirectory.mkdirs();
        }

        ZipEntry zipEntry;
        FileOutputStream fileoutputstream;
        ZipFile zipFile = new ZipFile(zipFilePath);
        Enumeration<?> emu = zipFile.entries();
        // One 128 KB buffer is reused for every entry.
        byte[] buffer = new byte[128 * 1024];
        
        while (emu.hasMoreElements()) {
        	
            zipEntry = (ZipEntry) emu.nextElement();
            InputStream in = zipFile.getInputStream(zipEntry);
            String zipEntryName = zipEntry.getName();
            
            File file = new File(targetDirectory, zipEntryName);
            
            // Check for zip-slip vulnerability...
            String canonicalPath = file.getCanonicalPath();
            String canonicalTarget = targetDirectory.getCanonicalPath();
            
            // Canonical paths resolve ".." and symlinks, so an entry such as "../x" lands outside
            // the target and aborts the extraction with SecurityException; files written before
            // that point stay on disk.
            if ( !canonicalPath.equals(canonicalTarget) && !canonicalPath.startsWith(canonicalTarget + File.separator) ) {
            	
				throw new SecurityException("Illegal zip file path: '" + zipEntryName + "'");
            }
            
            // Directory entries are skipped only after the path check; their folders are created
            // through the mkdirs of the files inside them.
            if ( zipEntryName.endsWith("/") ) {
            	
                continue;
            }

            file.getParentFile().mkdirs();
            
            fileoutputstream = new FileOutputStream(file);
            
            int bytesRead;
            
            while ( true ) {
            	
                // Any non-positive read ends the copy, including -1 at end of stream.
                bytesRead = in.read(buffer);
                
                if (bytesRead > 0) {
                    
                	fileoutputstream.write(buffer, 0, bytesRead);
                	
                } else {
                	
                    break;
                }
            }

            in.close();
            fileoutputstream.close();
        }
    }
    
	/**
	 * Utility method to get the storage directory for app assets.
	 */
	public static File getAppAssetsStorageFolder() throws IOException {

		if ( !canWriteToStorage() ) {
			throw new IOException("Can not write to external storage.");
		}
		
		File extDir = Environment.getExternalStorageDirectory();
		// Same layout as the legacy tours folder, but under app_assets/.
		File appsDir = new File(extDir, String.format("Android/data/%s/app_assets/", JSAApplicationUtil.getAppPackageInfo(MYTApplication.getContext()).packageName));
		appsDir.mkdirs();
		
		return appsDir;
	}
	
	public static String stripFileExtension(String fileName) {
		
        int pos = fileName.lastIndexOf(".");
        
        // pos > 0 leaves dotfiles such as ".nomedia" and names without a dot unchanged; "a.b.xml"
        // becomes "a.b".
        if ( pos > 0 ) {
        	
            fileName = fileName.substring(0, pos);
        }
        
        return fileName;
	}
	
	public static long getFileSizeInMB(long filesizeInBytes) {
		
		// Integer division truncates: 1,572,864 bytes (1.5 MB) gives 1.
		return filesizeInBytes / (1024 * 1024);
	}

	public static boolean copyFileFromAssets(Context context, String filename) throws IOException {
		
		AssetManager assets = context.getAssets();
		
		InputStream in = null;
		OutputStream out = null;
		
		try {
			
			in = assets.open(filename);
			// The asset name is reused as a path under the internal files dir, so a name with
			// subfolders needs those folders to exist before FileOutputStream can open it.
			File outFile = new File(context.getFilesDir(), filename);
			out = new FileOutputStream(outFile);
			copyFile(in, out);
			
		} catch(IOException e) {
			
			// Open and copy failures are logged, reported, and turned into false; the finally
			// block still runs, and an IOException from close propagates to the caller.
			Log.e("tag", "Failed to move file from assets to local storage: " + filename, e);
			MYTRaygunUtil.sendException(e);
			
			return false;
			
		} finally {
			
			if ( in != null ) {
				
				in.close();
				
			}
			
			if ( out != null ) {
				
				// Flushes before closing so buffered bytes reach the file.
				out.flush();
				out.close();
			}
		}
		
		return true;
	}

     private static void copyFile(InputStream in, OutputStream out) throws IOException {
		 
         // Copies in 1 KB chunks until read returns -1; neither stream is closed here, since the
         // caller owns them.
         byte[] buffer = new byte[1024];
         int read;
         
         while ( (read = in.read(buffer)) != -1 ){
        	 
           out.write(buffer, 0, read);
         }
     }
}
