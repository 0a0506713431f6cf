package nz.co.meldavia.android.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.test.AndroidTestCase;
import android.test.ServiceTestCase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

/**
 * Assorted android unit testing utilities.
 */
public class JSAUnitTestUtil
{
	/**
	 * Return the test context for the test case, or null if it cannot be retrieved.
	 * 
	 * @param atc
	 * @return							the test context
	 */
	public static Context getTestContext(AndroidTestCase atc)
	{
		try
		{
			// getTestContext is looked up through ServiceTestCase and invoked reflectively on an
			// AndroidTestCase. Any failure returns null, so callers then fail on that null
			// context.
			Method getTestContextMethod = ServiceTestCase.class.getMethod("getTestContext");
			return (Context) getTestContextMethod.invoke(atc);
		}
		catch (Exception ignore)
		{}

		return null;
	}

	/**
	 * Load the asset resource from the assets folder.
	 * 
	 * @param atc
	 * @param assetName
	 * @return							the asset contents
	 * @throws IOException 
	 */
	public static String readAssetAsString(AndroidTestCase atc, String assetName) throws IOException
	{
		Context context = getTestContext(atc);

		return readAssetAsString(context, assetName);
	}

	/** 
	 * Load the asset resource from the assets folder.
	 * 
	 * @param context
	 * @param assetName
	 * @return							the asset contents
	 * @throws IOException
	 */
	public static String readAssetAsString(Context context, String assetName) throws IOException
	{
		InputStream assetInputStream = context.getAssets().open(assetName);

		try
		{
			// The stream is closed in the finally block whether or not reading it throws, and an
			// exception from close is ignored.
			return JSAStringUtil.convertInputStreamToString(assetInputStream);
		}
		finally
		{
			try
			{
				assetInputStream.close();
			}
			catch (Exception e)
			{}
		}
	}

	/**
	 * Copy an asset file in the assets folder to a destination on the file system. Be careful to use
	 *  an absolute path fo the resource file.
	 * 
	 * @param atc
	 * @param assetName
	 * @param destination
	 */
	public static void copyAssetToFile(AndroidTestCase atc, String assetName, File destination) throws IOException
	{
		Context context = getTestContext(atc);

		copyAssetToFile(context, assetName, destination);
	}

	/**
	 * Copy an asset file in the assets folder to a destination on the file system. Be careful to use
	 *  an absolute path fo the resource.
	 * 
	 * @param context
	 * @param assetName
	 * @param destination
	 */
	public static void copyAssetToFile(Context context, String assetName, File destination) throws IOException
	{
		// getParentFile() returns null for a path with no parent, so a bare relative name throws
		// here. This is why the docs ask for an absolute path.
		destination.getParentFile().mkdirs();

		InputStream assetInputStream = context.getAssets().open(assetName);

		// Closing assetInputStream here is left to JSAFileUtil.copyFile.
		JSAFileUtil.copyFile(assetInputStream, destination.getAbsolutePath());
	}

	/**
	 * Copy an asset file in the assets folder to a destination on the file system. The file will be
	 *  in the external files directory, with the given name and extension. Be careful to use
	 *  an absolute path fo the resource.
	 *  
	 * @param atc
	 * @param assetName
	 * @param tempFileName
	 * @return							the copied file
	 * @throws IOException
	 */
	public static File copyAssetToTempFile(AndroidTestCase atc, String assetName, String tempFileName) throws IOException
	{
		Context context = getTestContext(atc);

		return copyAssetToTempFile(context, assetName, tempFileName);
	}

	/**
	 * Copy an asset file in the assets folder to a destination on the file system. The file will be
	 *  in the external files directory, with the given name and extension. Be careful to use
	 *  an absolute path fo the resource.
	 *  
	 * @param context
	 * @param assetName
	 * @param tempFileName
	 * @return							the copied file
	 * @throws IOException
	 */
	public static File copyAssetToTempFile(Context context, String assetName, String tempFileName) throws IOException
	{
		File tempFile = getTempFile(context, tempFileName);
		JSAUnitTestUtil.copyAssetToFile(context, assetName, tempFile);

		return tempFile;
	}

	/**
	 * Copy an asset file in the assets folder to a destination on the file system. File is copied to a point within the 
	 * private files directory and is writable by the entire world. Be careful to use an 
	 * absolute path fo the resource.
	 * 
	 * @param atc
	 * @param assetName
	 * @param fileName
	 * @throws IOException
	 */
	public static void copyAssetToPrivateFile(AndroidTestCase atc, String assetName, String fileName) throws IOException
	{
		Context context = getTestContext(atc);

		copyAssetToPrivateFile(context, assetName, fileName);
	}

	/**
	 * Copy an asset file in the assets folder to a destination on the file system. File is copied to a point within the 
	 * private files directory and is writable by the entire world. Be careful to use an 
	 * absolute path fo the resource.
	 * 
	 * @param context
	 * @param assetName
	 * @param fileName
	 * @throws IOException
	 */
	@SuppressLint("WorldWriteableFiles")
	public static void copyAssetToPrivateFile(Context context, String assetName, String fileName) throws IOException
	{
		InputStream assetInputStream = context.getAssets().open(assetName);

		// MODE_WORLD_WRITEABLE makes the file writable by other apps. Newer Android versions
		// reject this mode with a SecurityException.
		JSAFileUtil.copyFile(assetInputStream, context.openFileOutput(fileName, Context.MODE_WORLD_WRITEABLE));
	}

	/**
	 * Copy a raw asset to the file at the given path.
	 * 
	 * @param atc
	 * @param resourceId
	 * @param destination
	 * @throws IOException 
	 */
	public static void copyRawAssetToFile(AndroidTestCase atc, int resourceId, File destination) throws IOException
	{
		Context context = getTestContext(atc);

		copyRawAssetToFile(context, resourceId, destination);
	}

	/**
	 * Copy a raw asset to the file at the given path.
	 * 
	 * @param context
	 * @param resourceId
	 * @param destination
	 * @throws IOException 
	 */
	public static void copyRawAssetToFile(Context context, int resourceId, File destination) throws IOException
	{
		ByteArrayOutputStream resourceBytes = JSAResourceUtil.getRawResource(context, resourceId);
		byte[] inputBytes = resourceBytes.toByteArray();

		// The bytes are copied out of the buffer before it is closed.
		resourceBytes.close();
		destination.getParentFile().mkdirs();

		// Any existing file at destination is overwritten.
		FileOutputStream fileOutputStream = new FileOutputStream(destination);
		try
		{
			fileOutputStream.write(inputBytes);
		}
		finally
		{
			fileOutputStream.close();
		}
	}

	/**
	 * Copy the given raw asset to the external files directory with the given name. Returns the file reference of the 
	 *  temp file.
	 * @param atc
	 * @param resourceId
	 * @param tempFileName
	 * @return							the copied file
	 * @throws IOException 
	 */
	public static File copyRawAssetToTempFile(AndroidTestCase atc, int resourceId, String tempFileName) throws IOException
	{
		Context context = getTestContext(atc);

		return copyRawAssetToTempFile(context, resourceId, tempFileName);
	}

	/**
	 * Copy the given raw asset to the external files directory with the given name. Returns the file reference of the 
	 *  temp file.
	 * @param context
	 * @param resourceId
	 * @param tempFileName
	 * @return							the copied file
	 * @throws IOException 
	 */
	public static File copyRawAssetToTempFile(Context context, int resourceId, String tempFileName) throws IOException
	{
		File tempFile = getTempFile(context, tempFileName);
		copyRawAssetToFile(context, resourceId, tempFile);

		return tempFile;
	}

	/**
	 * Generate an external files directory file with the given path.
	 * 
	 * @param atc
	 * @param tempFileName
	 * @return							the file
	 */
	public static File getTempFile(AndroidTestCase atc, String tempFileName)
	{
		Context context = getTestContext(atc);

		return getTempFile(context, tempFileName);
	}

	/**
	 * Generate an external files directory file with the given path.
	 * 
	 * @param context
	 * @param tempFileName
	 * @return							the file
	 */
	@TargetApi(8)
	public static File getTempFile(Context context, String tempFileName)
	{
		// getExternalFilesDir can return null when external storage is unavailable. new File(null,
		// name) then resolves the name against the working directory.
		File externalFilesDir = context.getExternalFilesDir(null);

		return new File(externalFilesDir, tempFileName);
	}

	/**
	 * Generate a file with the given name within an external files directory folder.
	 * 
	 * @param atc
	 * @param folderName
	 * @param tempFileName
	 * @return							the file
	 */
	public static File getTempFolderFile(AndroidTestCase atc, String folderName, String tempFileName)
	{
		Context context = getTestContext(atc);

		return getTempFolderFile(context, folderName, tempFileName);
	}

	/**
	 * Generate a file with the given name within an external files directory folder.
	 * 
	 * @param context
	 * @param folderName
	 * @param tempFileName
	 * @return							the file
	 */
	public static File getTempFolderFile(Context context, String folderName, String tempFileName)
	{
		File folder = getTempFolder(context, folderName);

		return new File(folder, tempFileName);
	}

	/**
	 * Generate an external files directory folder with the given path.
	 * 
	 * @param atc
	 * @param folderName
	 * @return							the folder
	 */
	public static File getTempFolder(AndroidTestCase atc, String folderName)
	{
		Context context = getTestContext(atc);

		return getTempFolder(context, folderName);
	}

	/**
	 * Generate an external files directory folder with the given path.
	 * 
	 * @param context
	 * @param folderName
	 * @return							the folder
	 */
	@TargetApi(8)
	public static File getTempFolder(Context context, String folderName)
	{
		File externalFilesDir = context.getExternalFilesDir(null);
		File folder = new File(externalFilesDir, folderName);

		// An existing directory is reused. A plain file at the same path is rejected rather than
		// replaced.
		if (folder.exists() && folder.isDirectory()) return folder;
		else if (folder.exists()) throw new IllegalStateException("folder specified exists as file: " + folder);

		// mkdirs also returns false if another thread creates the folder first, and that case is
		// treated as a failure here.
		boolean success = folder.mkdirs();
		if (!success) throw new IllegalStateException("folder cannot be constructed: " + folder);

		return folder;
	}

	/**
	 * Clear the application's data.
	 * 
	 * @param context
	 */
	public static void clearApplicationData(Context context)
	{
		File cache = context.getCacheDir();
		// The app's data root is taken to be the parent of the cache directory.
		File appDir = new File(cache.getParent());

		if (!appDir.exists()) return;

		// list() returns null if the directory cannot be read, and this loop then throws
		// NullPointerException.
		String fileNames[] = appDir.list();

		for (String fileName : fileNames)
		{
			// Don't delete the lib directory.
			if (fileName.equals("lib")) continue;

			JSAFileUtil.deleteFileOrDirectory(new File(appDir, fileName));
		}
	}
}
