/*
 * Gives network jobs short helper overloads for URL-encoding parameters, HTTP GET, form and JSON
 * POST, DELETE, and reading or unzipping responses. Each shorter overload fills in defaults (no
 * zip, no headers, UTF-8, '&') and passes down to the fullest form, which hands the work to
 * JSANetworkUtil. Overloads that take no HttpClient build a new one through constructClient for
 * every request, so overriding constructClient(HttpVersion) changes the client used by all of
 * them.
 */
package nz.co.meldavia.android.background.job;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSANetworkUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;

public abstract class JSASimpleNetworkJob<T> extends JSABackgroundJob.SimpleBackgroundJob<T>
{
    /**
     * Defaults to UTF-8 with '&' between entries, e.g. name=a&id=1 for two pairs.
     */
    protected String encodeParameters(List<NameValuePair> dataList) throws UnsupportedEncodingException
    {
        return encodeParameters(dataList, "UTF-8", '&');
    }

    protected String encodeParameters(List<NameValuePair> dataList, String charset, char entryDelimiter) throws UnsupportedEncodingException
    {
        return JSANetworkUtil.encodeParameters(dataList, charset, entryDelimiter);
    }

    protected HttpResponse get(String url) throws ClientProtocolException, IOException
    {
        return get(url, false);
    }

    protected HttpResponse get(String url, boolean zip) throws ClientProtocolException, IOException
    {
        // The cast selects the List overload; a bare null would be ambiguous with the Header...
        // varargs overload.
        return get(url, zip, (List<Header>)null);
    }

    protected HttpResponse get(String url, Header... headers) throws ClientProtocolException, IOException
    {
        return get(url, false, headers);
    }

    protected HttpResponse get(String url, boolean zip, Header... headers) throws ClientProtocolException, IOException
    {
        // A null varargs array becomes a null header list rather than an empty one.
        return get(url, zip, headers != null ? JSAArrayUtil.toArrayList(headers) : null);
    }

    protected HttpResponse get(String url, List<? extends Header> headers) throws ClientProtocolException, IOException
    {
        return get(url, false, headers);
    }

    /**
     * A fresh client is built for each request; nothing is reused between calls.
     */
    protected HttpResponse get(String url, boolean zip, List<? extends Header> headers) throws ClientProtocolException, IOException
    {
        return get(constructClient(), url, zip, headers);
    }

    protected HttpResponse get(HttpClient client, String url, boolean zip, List<? extends Header> headers) throws ClientProtocolException, IOException
    {
        return JSANetworkUtil.get(client, url, zip, headers);
    }

    protected HttpResponse postUrlEncodedForm(String url, List<? extends NameValuePair> dataList, List<? extends Header> headers) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        // Form bodies default to UTF-8.
        return postUrlEncodedForm(constructClient(), url, dataList, "UTF-8", headers);
    }

    protected HttpResponse postUrlEncodedForm(HttpClient client, String url, List<? extends NameValuePair> dataList, String charset, List<? extends Header> headers) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        return JSANetworkUtil.postUrlEncodedForm(client, url, dataList, charset, headers);
    }

    protected HttpResponse postJsonEncodedString(String url, String content, List<? extends Header> headers) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        return postJsonEncodedString(url, content, "UTF-8", headers);
    }

    protected HttpResponse postJsonEncodedString(String url, String content, String charset, List<? extends Header> headers) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        return postJsonEncodedString(constructClient(), url, content, charset, headers);
    }

    protected HttpResponse postJsonEncodedString(HttpClient client, String url, String content, String charset, List<? extends Header> headers) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        return JSANetworkUtil.postJsonEncodedString(client, url, content, charset, headers);
    }

    protected HttpResponse delete(String url) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        // Only one two-argument delete exists, so this null is taken as the header list.
        return delete(url, null);
    }

    protected HttpResponse delete(String url, List<? extends Header> headers) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        return delete(constructClient(), url, headers);
    }

    protected HttpResponse delete(HttpClient client, String url, List<? extends Header> headers) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        return JSANetworkUtil.delete(client, url, headers);
    }

    protected String getResponseString(HttpResponse response) throws Exception
    {
        return JSANetworkUtil.getResponseString(response);
    }

    protected String unzip(HttpResponse response) throws Exception
    {
        return JSANetworkUtil.unzip(response);
    }

    /**
     * HTTP/1.1 is the protocol version for every client built without an explicit version.
     */
    protected HttpClient constructClient()
    {
        return constructClient(HttpVersion.HTTP_1_1);
    }

    protected HttpClient constructClient(HttpVersion httpVersion)
    {
        return JSANetworkUtil.constructClient(httpVersion);
    }
}
