/*
 * Submits rows of values as responses to a web form identified by a form key, with one HTTP POST
 * per row. buildBundle packs either one row or a list of rows into the request bundle. execute
 * validates the bundle, then sends a list through executeRows, which runs executeRow for each row
 * via JSAThreadUtil.map with a thread limit, or sends a single row straight to executeRow. The
 * outcome comes back as a Result holding an overall flag and, for lists, one flag per row.
 */
package nz.co.meldavia.android.background.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class JSASubmitGoogleFormJob extends JSABackgroundJob.SimpleBackgroundJob<JSASubmitGoogleFormJob.Result>
{
    /**
     * Bundle keys: ROW_VALUES holds a single row as a String[], ROWS a list of rows; when both are
     * present, ROWS wins in execute.
     */
    protected static final String FORM_KEY = "form_key";
    protected static final String ROW_VALUES = "row_values";
    protected static final String ROWS = "rows";
    protected static final String MAX_THREAD_COUNT = "max_thread_count";

    protected static final int DEFAULT_MAX_THREAD_COUNT = 4;

    /**
     * Single-row bundle; it stores no thread count, since that only matters for lists.
     */
    public static Bundle buildBundle(String formKey, String... rowValueList)
    {
        if (formKey == null || rowValueList == null || rowValueList.length == 0)
        {
            throw new IllegalArgumentException();
        }

        Bundle requestInfo = new Bundle();
        requestInfo.putString(FORM_KEY, formKey);
        requestInfo.putSerializable(ROW_VALUES, rowValueList);

        return requestInfo;
    }

    public static Bundle buildBundle(String formKey, List<String[]> rowValueList)
    {
        return buildBundle(formKey, rowValueList, DEFAULT_MAX_THREAD_COUNT);
    }

    public static Bundle buildBundle(String formKey, List<String[]> rowValueList, int maxThreadCount)
    {
        if (formKey == null || rowValueList == null)
        {
            throw new IllegalArgumentException();
        }

        Bundle requestInfo = new Bundle();
        requestInfo.putString(FORM_KEY, formKey);
        // The bundle needs a Serializable, so a list that is not one is copied into an ArrayList,
        // while a list that already is one is stored as given.
        requestInfo.putSerializable(ROWS, (rowValueList instanceof Serializable) ? (Serializable)rowValueList : new ArrayList(rowValueList));
        requestInfo.putInt(MAX_THREAD_COUNT, maxThreadCount);

        return requestInfo;
    }

    @Override
    public Result execute(Context context, Bundle requestInfo, Handler handler) throws Exception
    {
        String formKey = requestInfo.getString(FORM_KEY);
        String[] rowValueList = (String[])requestInfo.getSerializable(ROW_VALUES);
        List<String[]> rowList = (List<String[]>)requestInfo.getSerializable(ROWS);
        // Bundle.getInt returns 0 when the key is absent, as with a single-row bundle; the value
        // is only used on the list path.
        int maxThreadCount = requestInfo.getInt(MAX_THREAD_COUNT);

        if (formKey == null)
        {
            throw new IllegalArgumentException();
        }

        // A bundle must carry at least one non-empty row source; an empty array or list is
        // rejected just like a missing one.
        if (rowValueList == null && rowList == null)
        {
            throw new IllegalArgumentException();
        }

        if (rowValueList != null && rowValueList.length == 0)
        {
            throw new IllegalArgumentException();
        }

        if (rowList != null && rowList.size() == 0)
        {
            throw new IllegalArgumentException();
        }

        if (rowList != null)
        {
            return executeRows(formKey, rowList, maxThreadCount);
        }

        return executeRow(formKey, rowValueList);
    }

    private Result executeRows(final String formKey, List<String[]> rowList, int maxThreadCount)
    {
        // Each row maps to a Boolean. An exception from a row is passed to onExecuteRowException
        // and counted as a failure, so the other rows still run.
        List<Boolean> rowSuccessList = JSAThreadUtil.map(rowList,
                                                         new JSAArrayUtil.MapFunction<String[], Boolean>()
                                                         {
                                                             @Override
                                                             public Boolean map(String[] rowValueList)
                                                             {
                                                                 try
                                                                 {
                                                                     return executeRow(formKey, rowValueList).isSuccess();
                                                                 }
                                                                 catch (Exception exception)
                                                                 {
                                                                     onExecuteRowException(formKey, rowValueList, exception);

                                                                     return false;
                                                                 }
                                                             }
                                                         },
                                                         maxThreadCount,
                                                         JSASubmitGoogleFormJob.class.getSimpleName());

        // Overall success needs every row to succeed. Example: row results [true, false, true]
        // give isSuccess() false and getRowSuccess() {true, false, true}.
        return new Result(rowSuccessList.indexOf(false) == -1, JSAArrayUtil.toPrimitiveBoolean(rowSuccessList));
    }

    private Result executeRow(String formKey, String[] rowValueList) throws ClientProtocolException, IOException
    {
        List<BasicNameValuePair> requestList = JSAArrayUtil.map(rowValueList,
                                                                new JSAArrayUtil.MapIndexedFunction<String, BasicNameValuePair>()
                                                                {
                                                                    @Override
                                                                    public BasicNameValuePair map(String value, int index)
                                                                    {
                                                                        // Each value is named entry.<index>.single, using
                                                                        // the index the mapper supplies for its position in
                                                                        // the row.
                                                                        return new BasicNameValuePair(String.format("entry.%d.single", index), value);
                                                                    }
                                                                });

        HttpClient client = getHttpClient();
        HttpPost httpPost = new HttpPost(String.format("https://spreadsheets.google.com/spreadsheet/formResponse?hl=en_US&formkey=%s", formKey));

        httpPost.setEntity(new UrlEncodedFormEntity(requestList));

        // The response is not examined; a row counts as a success whenever execute returns without
        // throwing.
        client.execute(httpPost);

        return new Result(true);
    }

    /**
     * Any failure in execute, including bundle validation, becomes a plain failed Result with no
     * per-row array.
     */
    @Override
    public Result handleException(Context context, Bundle requestInfo, Exception exception, Handler handler)
    {
        return new Result(false);
    }

    /**
     * Hook for subclasses, called inside the row mapper for each row whose submit threw; the
     * default only logs.
     */
    protected void onExecuteRowException(String formKey, String[] rowValueList, Exception exception)
    {
        JSALogUtil.e("error submitting google form", exception);
    }

    /**
     * Called once per row, so each POST gets its own client; override to supply a different one.
     */
    protected HttpClient getHttpClient()
    {
        return new DefaultHttpClient();
    }

    /**
     * Pairs an overall flag with an optional per-row array, which is null for single-row and
     * failed results; getRowSuccess returns the stored array itself.
     */
    public static class Result
    {
        private final boolean mSuccess;
        private final boolean[] mRowSuccess;

        public Result(boolean success)
        {
            this(success, null);
        }

        public Result(boolean success, boolean[] rowSuccess)
        {
            mSuccess = success;
            mRowSuccess = rowSuccess;
        }

        public boolean isSuccess()
        {
            return mSuccess;
        }

        public boolean[] getRowSuccess()
        {
            return mRowSuccess;
        }

        @Override
        public int hashCode()
        {
            // Example: success with 3 row flags gives 100 + 3 = 103, and failure with no array
            // gives 0.
            int hashCode = mSuccess ? 100 : 0;

            return mRowSuccess == null ? hashCode : hashCode + mRowSuccess.length;
        }

        @Override
        public boolean equals(Object object)
        {
            if (!(object instanceof Result))
            {
                return false;
            }

            Result result = (Result)object;

            return result.mSuccess == mSuccess && JSAObjectUtil.equals(result.mRowSuccess, mRowSuccess);
        }

        @Override
        public String toString()
        {
            // Example: "true [true, false]", or "false null" when there is no array.
            return "" + mSuccess + " " + Arrays.toString(mRowSuccess);
        }
    }
}
