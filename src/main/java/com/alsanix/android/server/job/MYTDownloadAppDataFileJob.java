/*
 * Downloads the app data JSON for one language and saves it as a file in the app's internal
 * storage. execute takes the language code from a bundle built by buildBundle and keeps it in a
 * field. It then requests the data through the shared Retrofit client and streams the response
 * body into the file that getFileName names from that code. It returns true once the body has been
 * written; no network, a null or unsuccessful response, a missing body or an I/O error while
 * requesting or writing gives false.
 */
package com.alsanix.android.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.local.job.MYTParseAppDataJob;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.IOException;

import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSANetworkUtil;

import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import retrofit2.Call;
import retrofit2.Response;

public class MYTDownloadAppDataFileJob extends MYTBaseServerJob<Boolean> {
	private static final String LANGUAGE_EXTRA = "LANGUAGE_EXTRA";

	public static Bundle buildBundle(final String languageCode) {
		Bundle bundle = new Bundle();

		bundle.putString(LANGUAGE_EXTRA, languageCode);

		return bundle;
	}

	/**
	 * Must be set before getOutputFile is called, since getFileName builds the file name from it.
	 */
	private String mLanguageCode;

	public MYTDownloadAppDataFileJob() {
	}

	@Override
	public Boolean execute(final Context context, final Bundle bundle, final Handler handler, final JSAStoppableProcess stoppableProcess) throws Exception {
		if (MYTApplication.isDebugging()) {
			Log.e("MYT", getClass().getSimpleName() + " execute");
		}

		if (JSANetworkUtil.isNetworkConnected(context)) {
			// A null bundle leaves the code null, and that null goes to both the request and the
			// file name.
			mLanguageCode = bundle == null ? null : bundle.getString(LANGUAGE_EXTRA);

			Call<ResponseBody> call = MYTServerRequestUtil.giveMeRetrofit().getAppData(mLanguageCode);

			Response response = null;

			try {
				response = call.execute();

				if (response == null) {
					return false;
				} else if (response.isSuccessful()) {

				} else {
					Log.e("MYT", "REQUEST UNSUCCESSFUL");
					return false;
				}
			} catch (IOException e) {
				Log.e("MYT", "Exception performing config request: ", e);
				return false;
			} finally {
				if (response != null && response.body() != null) {
					((ResponseBody) response.body()).close();
				}
			}

			// Start by opening the HTTP response stream.
			if (response.body() == null) {
				return false;
			}

			Source source = Okio.source(((ResponseBody) response.body()).byteStream());

			BufferedSink out = null;

			// Open the output stream and start copying.
			try {
				// The file name comes from mLanguageCode, so a different language writes to a
				// different file.
				out = Okio.buffer(Okio.sink(getOutputFile(context)));
				out.writeAll(source);
			} catch (IOException e) {
				e.printStackTrace();
				MYTRaygunUtil.sendException(e);
				return false;
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Logs and reports any exception passed in and marks the job failed.
	 */
	@Override
	public Boolean handleException(final Context context, final Bundle bundle, final Exception e, final Handler handler, final JSAStoppableProcess stoppableProcess) {
		Log.e("MYT", "Exception in " + getClass().getSimpleName(), e);

		MYTRaygunUtil.sendException(e);

		return false;
	}

	@Override
	String getFileName() {
		return MYTParseAppDataJob.getLanguageAppJsonFilename(mLanguageCode);
	}
}
