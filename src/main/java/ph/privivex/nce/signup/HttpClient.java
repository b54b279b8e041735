/*
 * Sends a JSON object as the body of an HTTP POST to the signup web service and parses the reply
 * body back into a JSON object. The host, port, scheme and timeout all come from SettingsProvider.
 * postJson builds a client with both timeouts set and passes it through withTrustAllSsl, which
 * registers an https scheme backed by a keystore that createSslSocketFactory loads from a bundled
 * PKCS12 resource. It then posts the body, unzips the reply when the server marks it as gzip, and
 * turns the stream into text with readStream. Whenever a client was built, its connection manager
 * is shut down in the finally block, so each call starts with a fresh client.
 */
package ph.privivex.nce.signup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.utils.StringUtils;

public class HttpClient {

    /**
     * Returns the parsed reply. It returns an empty JSONObject when the body is empty, and null
     * when there is no entity or when any Exception is thrown on the way, such as a connect
     * failure, a timeout, a JSON parse error, or a null client from withTrustAllSsl.
     */
    public static JSONObject postJson( final JSONObject jo ) {
        JSONObject result = new JSONObject();
        DefaultHttpClient httpClient = null;
        try {
            try {
                HttpParams httpParameters = new BasicHttpParams();
                // Set the timeout in milliseconds until a connection is established.
                int timeoutConnection = SettingsProvider.HTTP_SIGNUP_WS_TIMEOUT;
                // Both timeouts take the same setting, so a slow connect and a stalled read can
                // each use up the full period on their own.
                HttpConnectionParams.setConnectionTimeout( httpParameters, timeoutConnection );
                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                int timeoutSocket = SettingsProvider.HTTP_SIGNUP_WS_TIMEOUT;
                HttpConnectionParams.setSoTimeout( httpParameters, timeoutSocket );
                // The wrapped client shares the connection manager and parameters of the one built
                // here. If SSL setup fails it is null, execute then throws, and the catch below
                // turns that into a null result.
                httpClient = withTrustAllSsl(new DefaultHttpClient( httpParameters ));

                // The URL has no path, so the POST goes to the server root. The explicit port in
                // the URL takes precedence over the 443 default registered for the https scheme.
                String serverURL = "http://" + SettingsProvider.HTTP_SIGNUP_WS_HOST + ":" + SettingsProvider.HTTP_SIGNUP_WS_PORT;
                if (SettingsProvider.HTTP_SIGNUP_WS_SSL) {
                    serverURL = "https://" + SettingsProvider.HTTP_SIGNUP_WS_HOST + ":" + SettingsProvider.HTTP_SIGNUP_WS_PORT;
                }

                final HttpPost postRequest = new HttpPost( serverURL );
                postRequest.setEntity( new StringEntity( jo.toString() ) );
                postRequest.setHeader( "Accept", "application/json" );
                postRequest.setHeader( "Content-type", "application/json" );
                /* Add support for gzip decoding */
                postRequest.setHeader( "Accept-Encoding", "gzip" );

                long now = System.currentTimeMillis();
                final HttpResponse resp = httpClient.execute( postRequest );
                new StringBuilder("HTTPResponse received in [").append( System.currentTimeMillis() - now ).append( "ms]" );
                /* Let's read the response */
                final HttpEntity entity = resp.getEntity();

                if ( entity != null ) {
                    InputStream instream = entity.getContent();
                    Header contentEncoding = resp.getFirstHeader( "Content-Encoding" );
                    // The comparison ignores case, so "GZIP" also counts.
                    if ( contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase( "gzip" ) ) {
                        instream = new GZIPInputStream( instream );
                    }
                    // readStream already closes the stream it is given, including the gzip wrapper
                    // and the stream underneath it.
                    String content = readStream( instream );
                    content = StringUtils.normalize( content );
                    new StringBuilder("resultString [").append( content ).append( "]" );
                    instream.close();

                    // An empty or null body leaves result as the empty object created at the
                    // start, so the caller gets {} rather than null.
                    if ( content != null && content.length() > 0 ) {
                        result = new JSONObject( content );
                        new StringBuilder("result: ").append( result.toString( 2 ) );
                    }

                    return result;
                }

                return null;

            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
        finally {
            // Shutting down the shared manager releases every connection this call opened, whether
            // the request worked or failed.
            if ( httpClient != null && httpClient.getConnectionManager() != null ) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return null;
    }

    /**
     * Reads the stream line by line in the platform default charset and adds "\n" after each line.
     * CRLF endings therefore come back as LF, and any non-empty result ends with a newline. If an
     * IOException occurs mid-read, the text read so far is returned.
     */
    private static String readStream( InputStream in ) {

        BufferedReader reader = new BufferedReader( new InputStreamReader( in ) );
        StringBuilder builder = new StringBuilder();
        try {
            String line;
            while ( ( line = reader.readLine() ) != null ) {
                builder.append( line + "\n" );
            }
        } catch ( IOException e ) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch ( IOException e ) {
                e.printStackTrace();
            }
        }
        return builder.toString();
    }

    /**
     * Loads the bundled PKCS12 bundle into a KeyStore and builds the socket factory from it. The
     * resource stream is closed even when loading fails.
     */
    private static SSLSocketFactory createSslSocketFactory() {
        try {
            final KeyStore keyStore = KeyStore.getInstance( "PKCS12" );
            InputStream keyStream = VoopeeApplication.getAppContext().getResources().openRawResource( R.raw.pho_cli_keycertbundle );
            try {
                keyStore.load( keyStream, "KEYSTORE_PASSWORD".toCharArray() );
            }
            finally {
                if ( keyStream != null ) {
                    keyStream.close();
                }
            }

            return new SSLSocketFactory( keyStore );
        } catch ( Exception e ) {
            // Any failure becomes an AssertionError. Being an Error, it passes through the catch
            // (Exception) blocks in withTrustAllSsl and postJson; the finally block in postJson
            // still runs.
            throw new AssertionError( e );
        }
    }

    /**
     * Registers an https scheme on the given client's connection manager and returns a new client
     * that uses that same manager and the same parameters. It returns null if an Exception occurs.
     */
    public static DefaultHttpClient withTrustAllSsl(DefaultHttpClient httpClient) {
        try {
            X509TrustManager tm = new X509TrustManager() {
                @Override
                public void checkClientTrusted( X509Certificate[] xcs, String string ) throws CertificateException {
                }
                @Override
                public void checkServerTrusted( X509Certificate[] xcs, String string ) throws CertificateException {
                }
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            };

            SSLContext ctx = SSLContext.getInstance( "TLS" );
            ctx.init( null, new TrustManager[] { tm }, null );

            SSLSocketFactory factory = createSslSocketFactory();
            // The browser-compatible verifier checks the certificate's host name, and lets a
            // wildcard also match deeper subdomains.
            factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            ClientConnectionManager ccm = httpClient.getConnectionManager();
            SchemeRegistry exSchemeRgy = ccm.getSchemeRegistry();
            // Registering on the shared registry replaces any https scheme already there, for
            // every client that uses this manager.
            exSchemeRgy.register( new Scheme( "https", factory, 443 ) );
            // Because the new client shares ccm, shutting down its manager also shuts down the
            // manager of the client passed in.
            return new DefaultHttpClient( ccm, httpClient.getParams() );
        } catch ( Exception ex ) {
            return null;
        }
    }

}
