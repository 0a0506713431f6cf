/*
 * Runs a local HTTP server on fixed port 8080 that serves the extracted panorama archive of one
 * tour stop. The constructor derives the zip path from the stop's panorama attachment.
 * unzipPanorama or isPanoramaUnzipped must then run so that mIndexFolder, the directory holding
 * index.html, is set before serve can return files. Request paths are mapped onto that directory,
 * kept inside it by comparing canonical paths, and answered with a MIME type picked from the file
 * extension.
 */
package com.alsanix.android.ui.panorama;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.util.MYTFileUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class MYTPanoramaWebServer extends NanoHTTPD
{
	public static final String TAG        = MYTPanoramaWebServer.class.getSimpleName();
	public static final int    PORT       = 8080;
	private static final String INDEX_FILENAME = "index.html";

	private final String                mZipFilePath;
	private final MYTTourStopAttachment mPanoramaAttachment;
	@NonNull
	private final MYTTourStop           mStop;
  /**
   * Stays null until one of the unzip methods finds index.html; until then serve answers 404.
   */
  private 		String                mIndexFolder;

	public MYTPanoramaWebServer(@NonNull MYTTourStop stop)
	{
		super(PORT);

		mStop               = stop;
		mPanoramaAttachment = stop.getTourStopPanorama();
		// Throws for a stop with no panorama, so callers must check before constructing the
		// server.
		if (mPanoramaAttachment == null) throw new IllegalStateException("Should not be starting web server without panorama attachment");
		mZipFilePath        = stop.getFilePath(mPanoramaAttachment);
	}

	public boolean isPanoramaUnzipped()
	{
		// Every ".zip" in the path is replaced, e.g. "/data/stop1.zip" becomes "/data/stop1/";
		// only the folder's existence is checked, not its contents.
		String unzippedFolderPath = mZipFilePath.replace(".zip", "/");
		File unzippedFolder = new File(unzippedFolderPath);
		if (!unzippedFolder.exists()) return false;
		// The recursive search runs only when the folder exists and no index folder is known yet.
		if (mIndexFolder == null) mIndexFolder = findIndexFileFolder(unzippedFolder);
		return true;
	}

	public boolean unzipPanorama()
	{
		String unzippedFolderPath = mZipFilePath.replace(".zip", "/");
		File unzippedFolder = new File(unzippedFolderPath);
		boolean success = true;
		// An existing folder is reused without extracting again, but the index lookup below still
		// runs.
		if (unzippedFolder.exists()) Log.d(TAG, "Panorama already unzipped");
		else
		{
			try                                     { MYTFileUtil.unzip(mZipFilePath, unzippedFolder); }
			catch (Exception e) { e.printStackTrace(); MYTRaygunUtil.sendException(e); return false; }
		}

		// The result stays true even when index.html is not found; a null mIndexFolder then makes
		// serve answer 404.
		mIndexFolder = findIndexFileFolder(unzippedFolder);

		return success;
	}

	@Override
	public Response serve(IHTTPSession session)
	{
		Method method = session.getMethod();
		String uri = session.getUri();
		Map<String, String> parms = session.getParms();

		System.out.println(method + " '" + uri + "' '" + parms + "'");
		if (uri.equals("/favicon.ico"))
			return new Response(Response.Status.NOT_FOUND, "text/plain", "No favicon");

		try
		{
			// The root maps to index.html, so "/" serves "<index folder>/index.html".
			if (uri.equals("/")) uri = "/" + INDEX_FILENAME;
			String mimeType = getMimeType(uri);
			// Paths resolve against the folder holding index.html, not the unzip root. If
			// mIndexFolder is null there is nothing to serve.
			if (mIndexFolder == null)
				return new Response(Response.Status.NOT_FOUND, "text/plain", "An error occurred");
			File file = new File(mIndexFolder + uri);
			// Only serve files inside the panorama folder
			String folderPath = new File(mIndexFolder).getCanonicalPath() + File.separator;
			// Canonical paths resolve ".." and links, e.g. "/../other" under folder "/a/b" becomes
			// "/a/other", which lacks the "/a/b/" prefix and gets 404. The appended separator
			// keeps a sibling such as "/a/bc" from matching.
			if (!file.getCanonicalPath().startsWith(folderPath))
				return new Response(Response.Status.NOT_FOUND, "text/plain", "An error occurred");
			// A missing file throws FileNotFoundException, an IOException, which ends in the 404
			// below; otherwise the Response sends the stream's contents.
			FileInputStream fis = new FileInputStream(file);
			return new Response(Response.Status.OK, mimeType, fis);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			MYTRaygunUtil.sendException(e);
		}

		return new Response(Response.Status.NOT_FOUND, "text/plain", "An error occurred");
	}

	@NonNull
	private String getMimeType(@NonNull String uri)
	{
		// Suffix match only and case-sensitive, so ".JPG" or ".woff" is logged and served as
		// text/plain.
		if 			(uri.endsWith(".js"))   return "application/javascript";
		else if (uri.endsWith(".html")) return "text/html";
		else if (uri.endsWith(".svg"))  return "image/svg+xml";
		else if (uri.endsWith(".png"))  return "image/png";
		else if (uri.endsWith(".jpg"))  return "image/jpeg";
		else if (uri.endsWith(".xml"))  return "application/xml";
		else if (uri.endsWith(".ico"))  return "image/x-icon";
		else if (uri.endsWith(".css"))  return "text/css";
		else if (uri.endsWith(".mp4"))  return "video/mp4";
	  else if (uri.endsWith(".mp3"))  return "audio/mp3";
		else Log.e(TAG, "unhandled mime type: " + (uri.lastIndexOf(".") >= 0 ? uri.substring(uri.lastIndexOf(".")) : uri));

		return "text/plain";
	}

	// Searches the unzipped folder for the directory that contains index.html
	@Nullable
	private String findIndexFileFolder(@NonNull File unzippedFolder)
	{
		String indexFileFolder = findIndexFileFolderRecursive(unzippedFolder);
		if (indexFileFolder == null)
		{
			IllegalStateException e =
			new IllegalStateException("Index.html file not found");
			e.printStackTrace();
			// Tour and stop ids are attached to the report to identify which archive lacked
			// index.html.
			ArrayList<String> additionalMessages = new ArrayList<>();
			additionalMessages.add("folder: " + unzippedFolder.getPath());
			additionalMessages.add("tour: " + mStop.getTourVersionGroupId());
			additionalMessages.add("stop: " + mStop.getVersionGroupId());

			MYTRaygunUtil.sendException(e, additionalMessages);
		}
		return indexFileFolder;
	}

	@Nullable
	private String findIndexFileFolderRecursive(@NonNull File unzippedFolder)
	{
		// Depth-first in listing order: a subfolder listed before this folder's index.html is
		// searched first, and a match deeper inside it wins. Listing order is not sorted, so with
		// several index files the pick depends on the file system.
		if (!unzippedFolder.isDirectory()) 	return null;

		File[] listFiles = unzippedFolder.listFiles();
		for (File file : listFiles)
		{
			if (file.getName().equals(INDEX_FILENAME)) return unzippedFolder.getPath();

			if (file.isDirectory())
			{
				String folder = findIndexFileFolderRecursive(file);
				if (folder != null) return folder;
			}
		}
		return null;
	}
}
