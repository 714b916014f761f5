// Stand-in for the platform's android.net.http.AndroidHttpClient (no longer in the Android
// platform): runs an httpclient request (method, URI, headers) over HttpURLConnection and answers
// with an httpcore response. Like the original it does not follow redirects by itself. It does not
// use httpclient's own client: under Robolectric the android-all jar's older
// org.apache.http.conn.ssl classes take the place of httpclient's and its builder fails.
package android.net.http;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class AndroidHttpClient
{
    private final String userAgent;
    private boolean closed;

    private AndroidHttpClient(String userAgent)
    {
        this.userAgent = userAgent;
    }

    public static AndroidHttpClient newInstance(String userAgent)
    {
        return new AndroidHttpClient(userAgent);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException
    {
        if (closed)
        {
            throw new IllegalStateException("AndroidHttpClient is closed");
        }
        HttpURLConnection connection = (HttpURLConnection) request.getURI().toURL().openConnection();
        connection.setInstanceFollowRedirects(false);
        // Only the method, the user agent and the headers go out; a body carried by the request is
        // never written, unlike the real client, which sends it.
        connection.setRequestMethod(request.getMethod());
        connection.setRequestProperty("User-Agent", userAgent);
        for (Header header : request.getAllHeaders())
        {
            connection.addRequestProperty(header.getName(), header.getValue());
        }
        int code = connection.getResponseCode();
        // The status line always says HTTP/1.1, whatever version the server answered with.
        BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, code, connection.getResponseMessage()));
        for (int i = 1; connection.getHeaderFieldKey(i) != null; i++)
        {
            response.addHeader(connection.getHeaderFieldKey(i), connection.getHeaderField(i));
        }
        InputStream body = (code >= 400) ? connection.getErrorStream() : connection.getInputStream();
        if (body != null)
        {
            BasicHttpEntity entity = new BasicHttpEntity();
            entity.setContent(body);
            entity.setContentLength(connection.getContentLengthLong());
            entity.setContentType(connection.getContentType());
            response.setEntity(entity);
        }
        return response;
    }

    public void close()
    {
        closed = true;
    }
}
