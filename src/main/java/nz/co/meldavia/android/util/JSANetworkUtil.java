/*
 * Static helpers for Android networking: they check connectivity, find a local MAC or IP address,
 * read the JVM proxy properties, URL-encode parameters, and send GET, POST and DELETE requests
 * through Apache HttpClient. The request helpers are layered overloads that fill in defaults and
 * forward to one full version, which builds the request, adds headers in a fixed order and
 * executes it on the caller's client. The response helpers then turn an HttpResponse into text,
 * inflating gzip bodies when the server declares that encoding. A nested socket factory builds its
 * TLS sockets from its own SSLContext, and is used both for a preconfigured HttpClient and for a
 * plain HttpsURLConnection. No class holds mutable state, so each call depends only on its
 * arguments, the device and system properties.
 */
package nz.co.meldavia.android.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class JSANetworkUtil 
{
   //region - Network state methods
   
   public static boolean isWifiConnected(Context context) 
   {
      // The manager comes back null when the service is unavailable, so false is returned instead
      // of dereferencing it.
      ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if(connMgr == null) 
      {
         return false;
      }
      // A device without Wi-Fi hardware can return null here, which the following null check
      // treats as not connected.
      NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      return wifiInfo != null && wifiInfo.isConnected();
   }
   
   public static boolean isNetworkConnected(Context context) 
   {
      ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if(connMgr == null) 
      {
         return false;
      }
      // Any network type counts, so one CONNECTED mobile or Ethernet network is enough for true;
      // an empty array falls through the loop to false.
      NetworkInfo[] networks = connMgr.getAllNetworkInfo();
      if(networks == null) 
      {
         return false;
      }
      for(int index = 0; index < networks.length; ++index) 
      {
         if(networks[index].getState() == NetworkInfo.State.CONNECTED) 
         {
            return true;
         }
      }
      return false;
   }
   
   //endregion
   
   //region - Network address methods
   
   /*
       Returns the MAC address of the interface with the given name, or of the first interface when the name is null.
       Returns null when that interface has no hardware address.
       
       Returns null on an unsupported android version  
   */
   @SuppressLint("NewApi")
   public static String getMacAddress(String interfaceName) throws SocketException 
   {
      if(!JSADeviceUtil.isGingerbread())
      {
         // note: only gingerbread and upwards supports getting network interfaces
         return null;
      }
      
      // Interfaces are scanned in the order the platform enumerates them, so a null name picks
      // whichever interface comes first.
      List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
      for(NetworkInterface iface : interfaces) 
      {
         if(interfaceName == null || iface.getName().equalsIgnoreCase(interfaceName)) 
         {
            byte[] hardwareAddress =  iface.getHardwareAddress();
            if(hardwareAddress == null) 
            {
               return null;
            }
            
            StringBuilder responseBuilder = new StringBuilder();
            for(int index = 0; index < hardwareAddress.length; ++index) 
            {
               // For a Byte argument, %X prints the unsigned value, so a byte of -1 gives "FF",
               // and %02X pads 0x0A to "0A". Bytes 0x0A and 0xFF build "0A:FF:", which becomes
               // "0A:FF" once the trailing colon is removed.
               responseBuilder.append(String.format("%02X:", hardwareAddress[index]));
            }
            
            // A zero-length hardware address leaves the builder empty, and without this check
            // deleteCharAt(-1) would throw, so an empty array yields "".
            if(responseBuilder.length() > 0)
            {
               // remove trailing :
               responseBuilder.deleteCharAt(responseBuilder.length() - 1);
            }
            
            return responseBuilder.toString();
         }
      }
      
      return null;
   }
   
   public static enum IpAddressType 
   {
      IPV4, IPV6
   }

   public static String getIpAddress() throws SocketException 
   {
      return getIpAddress(null);
   }
   
   /**
    * Returns the first non-loopback address that matches the requested family, in interface then
    * address order, or null when none matches. A null type accepts either family, so the result
    * can be IPv4 or IPv6 depending on enumeration order.
    */
   public static String getIpAddress(@Nullable IpAddressType type) throws SocketException 
   {
      // Holds three states: null means any family, true means only IPv4 and false means only IPv6.
      Boolean resolveIpv4 = null;
      if(type != null) 
      {
         resolveIpv4 = type.equals(IpAddressType.IPV4);
      }
      
      Iterator<NetworkInterface> networks = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();
      while(networks.hasNext()) 
      {
         Iterator<InetAddress> addresses = Collections.list(networks.next().getInetAddresses()).iterator();
         while(addresses.hasNext()) 
         {
            InetAddress cur = addresses.next();
            if(cur.isLoopbackAddress()) 
            {
               continue;
            }
            
            // Upper-casing leaves IPv4 digits unchanged and only affects IPv6 hex digits and any
            // zone suffix.
            String candidate = cur.getHostAddress().toUpperCase(Locale.ENGLISH);
            boolean isV4 = InetAddressUtils.isIPv4Address(candidate); 
            
            // When resolveIpv4 is non-null, unboxing compares the booleans, so an IPv6 candidate
            // is skipped under an IPV4 request and the reverse under IPV6.
            if(resolveIpv4 == null || isV4 == resolveIpv4) 
            {
               if(isV4) 
               {
                  return candidate;
               }
               
               // IPv6 link-local addresses can carry a zone after '%'. "fe80::1%wlan0" is
               // upper-cased to "FE80::1%WLAN0", and the cut returns "FE80::1".
               int suffix = candidate.indexOf('%');
               return suffix >= 0 ? candidate.substring(0, suffix) : candidate;
            }
         }
      }
      
      return null;
   }
   
   public static boolean isProxySet() 
   {
      // Reads the JVM system property "proxySet", so the result reflects only what has been set in
      // this process's properties.
      return JSAObjectUtil.equals(System.getProperties().get("proxySet"), "true");
   }
   
   public static String getProxyHost() 
   {
      return getProxyHost(null);
   }
   
   public static String getProxyHost(String defaultValue) 
   {
      // A missing "proxyHost" property returns defaultValue, which is null in the no-argument
      // overload.
      Object result = System.getProperties().get("proxyHost");
      return result != null ? result.toString() : defaultValue;
   }
   
   public static int getProxyPort() 
   {
      return getProxyPort(-1);
   }
   
   /**
    * Reads "proxyPort" and falls back to defaultValue when the property is absent or is not an
    * integer. For example "8080" gives 8080, while "abc" gives the default (-1 from the
    * no-argument overload).
    */
   public static int getProxyPort(int defaultValue) 
   {
      int response = defaultValue;
      try 
      {
         Object result = System.getProperties().get("proxyPort");
         if(result != null) 
         {
            response = Integer.parseInt(result.toString());
         }
      } 
      catch (NumberFormatException e) 
      {
         response = defaultValue;
      }
      
      return response;
   }
   
   public static String encodeParameters(List<NameValuePair> pairs) throws UnsupportedEncodingException 
   {
      return encodeParameters(pairs, "UTF-8", '&');
   }
   
   /**
    * Joins each URL-encoded name=value pair with the separator and adds none after the last pair.
    * The pairs ("a","1 2") and ("b","x") with '&' give "a=1+2&b=x", because URLEncoder turns a
    * space into '+'. An empty list gives "".
    */
   public static String encodeParameters(List<NameValuePair> pairs, String encoding, char seperator) throws UnsupportedEncodingException 
   {
      StringBuilder response = new StringBuilder();
      
      for(int index = 0; index < pairs.size(); ++index) 
      {
         NameValuePair current = pairs.get(index);
         
         response.append(URLEncoder.encode(current.getName(), encoding));
         response.append("=");
         response.append(URLEncoder.encode(current.getValue(), encoding));
         
         if(index != pairs.size() - 1) 
         {
            response.append(seperator);
         }
      }
      
      return response.toString();
   }
   
   //endregion
   
   //region - HTTP methods
   
   public static HttpResponse get(HttpClient client, String url) throws ClientProtocolException, IOException 
   {
      return get(client, url, false);
   }
   
   public static HttpResponse get(HttpClient client, String url, boolean acceptGzip) throws ClientProtocolException, IOException 
   {
      // The cast selects the List overload; a bare null would be ambiguous between the varargs and
      // List versions.
      return get(client, url, acceptGzip, (List<? extends Header>) null);
   }
   
   public static HttpResponse get(HttpClient client, String url, Header... headers) throws ClientProtocolException, IOException 
   {
      return get(client, url, false, headers);
   }
   
   public static HttpResponse get(HttpClient client, String url, boolean acceptGzip, Header... headers) throws ClientProtocolException, IOException 
   {
      // Converts a non-null varargs array to a list, so all GET overloads end in the single
      // List-based version.
      return get(client, url, acceptGzip, headers != null ? JSAArrayUtil.toArrayList(headers) : null);
   }
   
   public static HttpResponse get(HttpClient client, String url, List<? extends Header> headers) throws ClientProtocolException, IOException 
   {
      return get(client, url, false, headers);
   }
   
   /**
    * Builds the GET with the optional gzip Accept-Encoding first and the caller's headers after
    * it. addHeader appends, so a caller header with the same name is sent alongside the one added
    * here rather than replacing it. The client's response is returned as is, and the caller must
    * consume or release its entity.
    */
   public static HttpResponse get(HttpClient client, String url, boolean acceptGzip, List<? extends Header> headers) throws ClientProtocolException, IOException 
   {
      HttpGet get = new HttpGet(url);
      
      if(acceptGzip) 
      {
         get.addHeader(new BasicHeader("Accept-Encoding", "gzip"));
      }
      
      if(headers != null) 
      {
         for(Header current : headers) 
         {
            get.addHeader(current);
         }
      }
      
      return client.execute(get);
   }
   
   public static HttpResponse postUrlEncodedForm(HttpClient client, String url, List<? extends NameValuePair> parameters, List<? extends Header> headers) throws UnsupportedEncodingException, ClientProtocolException, IOException 
   {
      return postUrlEncodedForm(client, url, parameters, HTTP.UTF_8, headers);
   }
   
   /**
    * Sends the form-urlencoded Content-Type header before any caller headers. When parameters is
    * null, no entity is attached and the POST goes out with an empty body.
    */
   public static HttpResponse postUrlEncodedForm(HttpClient client, String url, List<? extends NameValuePair> parameters, String encoding, List<? extends Header> headers) throws UnsupportedEncodingException, ClientProtocolException, IOException 
   {
      HttpPost post = new HttpPost(url);
      
      post.addHeader(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));     
      if(headers != null) 
      {
         for(Header current : headers) 
         {
            post.addHeader(current);
         }
      }
      
      if(parameters != null) 
      {
         post.setEntity(new UrlEncodedFormEntity(parameters, encoding));
      }

      return client.execute(post);
   }
   
   public static HttpResponse postJsonEncodedString(HttpClient client, String url, String parameters, List<? extends Header> headers) throws UnsupportedEncodingException, ClientProtocolException, IOException 
   {
      return postJsonEncodedString(client, url, parameters, HTTP.UTF_8, headers);
   }
   
   /**
    * Mirrors the form POST but sends the given string unchanged as the body, encoded with the
    * given charset, under a JSON Content-Type. The string is not checked to be valid JSON.
    */
   public static HttpResponse postJsonEncodedString(HttpClient client, String url, String parameters, String encoding, List<? extends Header> headers) throws UnsupportedEncodingException, ClientProtocolException, IOException 
   {
      HttpPost post = new HttpPost(url);
      
      post.addHeader(new BasicHeader("Content-Type", "application/json"));     
      if(headers != null) 
      {
         for(Header current : headers) 
         {
            post.addHeader(current);
         }
      }
      
      if(parameters != null) 
      {
         post.setEntity(new StringEntity(parameters, encoding));
      }

      return client.execute(post);
   }
   
   public static HttpResponse delete(HttpClient client, String url) throws UnsupportedEncodingException, ClientProtocolException, IOException 
   {
      return delete(client, url, null);
   }
   
   /**
    * Sends a DELETE with only the caller's headers attached; null headers adds nothing.
    */
   public static HttpResponse delete(HttpClient client, String url, List<? extends Header> headers) throws UnsupportedEncodingException, ClientProtocolException, IOException 
   {
      HttpDelete resource = new HttpDelete(url);

      if(headers != null) 
      {
         for(Header current : headers) 
         {
            resource.addHeader(current);
         }
      }
      
      return client.execute(resource);
   }
   
   public static String getResponseString(HttpResponse response) throws ParseException, IOException 
   {
      // EntityUtils uses the charset the entity declares and uses UTF-8 only when none is given.
      // It reads the whole body, so the entity cannot be read again afterwards.
      return EntityUtils.toString(response.getEntity(), "UTF-8");
   }
   
   /**
    * Inflates the body only when the first Content-Encoding header is gzip, ignoring case. Any
    * other or missing encoding falls through to a plain UTF-8 read of the entity.
    */
   public static String unzip(HttpResponse response) throws IllegalStateException, IOException 
   {
      Header[] header = response.getHeaders("Content-Encoding");
      if(header.length != 0 && header[0].getValue().equalsIgnoreCase("gzip")) 
      {
         GZIPInputStream gzipStream = new GZIPInputStream(response.getEntity().getContent());
         
         BufferedReader reader = new BufferedReader(new InputStreamReader(gzipStream, "UTF-8"));
         
         StringBuffer responseBuffer = new StringBuffer();
         // Reads decoded characters in 4096-char chunks and appends only count characters each
         // time, so a partly filled final chunk adds no stale characters.
         char[] chunk = new char[4096];
         int count;
         
         while ((count = reader.read(chunk)) != -1) 
         {
            responseBuffer.append(chunk, 0, count);
         }
         
         return responseBuffer.toString();
      }
      return EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
   }
   
   public static HttpClient constructClient() 
   {
      return constructClient(HttpVersion.HTTP_1_1);
   }
   
   /**
    * Sets the protocol version on a default client; other settings keep DefaultHttpClient's
    * defaults.
    */
   public static HttpClient constructClient(HttpVersion version) 
   {
      HttpClient client = new DefaultHttpClient();
      client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, version);
      
      return client;
   }
   
   /**
    * Flattens headers into a name-to-value map. When a name repeats, such as several Set-Cookie
    * headers, each later value overwrites the earlier one, so only the last survives.
    */
   public static Map<String, String> mapHeaders(Header[] headers) 
   {
      if(headers == null) 
      {
        throw new IllegalArgumentException("headers cannot be null"); 
      }
      
      Map<String, String> retVal = new HashMap<String, String>();
      
      for(Header current : headers) 
      {
         retVal.put(current.getName(), current.getValue());
      }
      
      return retVal;
   }
    
   @TargetApi(Build.VERSION_CODES.FROYO)
   public static class BasicAuthHeader extends BasicHeader
   {
      public BasicAuthHeader(String user, String pass) 
      {
         // The header value is "Basic " followed by the Base64 of "user:pass" with no line breaks.
         // getBytes() uses the platform default charset.
         super("Authorization", "Basic " + Base64.encodeToString((user + ":" + pass).getBytes(), Base64.NO_WRAP));
         if(user == null || pass == null)
         {
            throw new IllegalArgumentException();
         }
      }
   }
   
   //endregion
   
   //region - Methods, delegates, helpers
   
   private static class TrustingSSLSocketFactory extends SSLSocketFactory {  
      /**
       * Initialised after the superclass constructor runs and before the constructor body, which
       * then calls init on it. Its socket factory, not the superclass's, produces every socket
       * this class returns.
       */
      SSLContext mContext = SSLContext.getInstance("TLS");  
        
      public TrustingSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException  
      {  
         super(truststore);

         X509TrustManager manager = new X509TrustManager()  
         {  
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {  
              
            }
            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {  
              
            }
            @Override
            public X509Certificate[] getAcceptedIssuers() {  
               return null;  
            }  
        };
          
        // Null key managers and a null SecureRandom leave those choices to the provider's
        // defaults; only the trust managers are given.
        mContext.init(null, new TrustManager[] { manager }, null);
      } 
        
      @Override
      public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {  
         // Layers TLS over an already connected socket, which HttpClient does when it tunnels
         // https through a proxy.
         return mContext.getSocketFactory().createSocket(socket, host, port, autoClose);  
      }  
        
      @Override
      public Socket createSocket() throws IOException 
      {  
         return mContext.getSocketFactory().createSocket();  
      } 
   };
   
   public static HttpClient constructTrustingClient() throws KeyStoreException, KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, IOException {
      return constructTrustingClient(new BasicHttpParams());
   }
   
   public static HttpClient constructTrustingClient(HttpParams params) throws KeyStoreException, KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, IOException 
   {
      // load(null, null) creates an empty in-memory store. Without it the KeyStore stays
      // uninitialised and the superclass constructor cannot use it.
      KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
      trustStore.load(null, null);

      SSLSocketFactory sf = new TrustingSSLSocketFactory(trustStore);
      sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

      // These calls modify the params object passed in, so a caller's HttpParams instance comes
      // back with HTTP/1.1 and UTF-8 set.
      HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
      HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

      SchemeRegistry registry = new SchemeRegistry();
      // Plain http uses the default port 80 and https uses 443 through the factory above. URLs
      // that name another port still connect to that port.
      registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
      registry.register(new Scheme("https", sf, 443));
      
      // A thread-safe connection manager allows the returned client to be shared across threads,
      // unlike the single-connection default of DefaultHttpClient.
      ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
      
      return new DefaultHttpClient(ccm, params);
   } 
   
   /*
       Opens a connection that accepts any certificate (including self-signed) and any host name; non-https urls get a plain connection.
   */
   public static HttpURLConnection openTrustingConnection(URL url) throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException
   {
      // The protocol is lower-cased before comparing, so "HTTPS" and "https" both take the TLS
      // path.
      if(!url.getProtocol().toLowerCase(Locale.ENGLISH).equals("https")) 
      {
         // non-ssl connection:
         return (HttpURLConnection) url.openConnection();
      }
      
      HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
      
      KeyStore truststore = KeyStore.getInstance(KeyStore.getDefaultType());
      truststore.load(null, null);
      
      TrustingSSLSocketFactory factory = new TrustingSSLSocketFactory(truststore);
      factory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
      // The connection is given the factory's SSLContext socket factory directly; the nested
      // class's private field is reachable because it sits in the same outer class.
      connection.setSSLSocketFactory(factory.mContext.getSocketFactory());
      
      connection.setHostnameVerifier(new HostnameVerifier() 
                                     {
                                        @Override
                                        public boolean verify(String hostname, SSLSession session)
                                        {
                                           return true;
                                        }  
      });
      
      // The connection is returned unconnected, so the caller can still set the method, timeouts
      // and headers before connecting.
      return connection;
   }
   
   //endregion
   
}
