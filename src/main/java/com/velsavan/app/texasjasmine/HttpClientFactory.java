package com.velsavan.app.texasjasmine;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

/**
 * Singleton holder of a shared HTTP client.
 */
public class HttpClientFactory {

    private static HttpClientFactory instance;
    protected DefaultHttpClient client;

    private HttpClientFactory(){
        DefaultHttpClient plain = new DefaultHttpClient();
        // A thread-safe connection manager, so that requests may run at the same time.
        this.client=new DefaultHttpClient(new ThreadSafeClientConnManager(plain.getParams(),
                plain.getConnectionManager().getSchemeRegistry()), plain.getParams());
    }

    public static HttpClientFactory getInstance(){
        if(instance == null){
            instance=new HttpClientFactory();
        }
        return instance;
    }

    public HttpRequest newSession(){
        // Wrap the shared client in a new request object
        return new HttpRequest(this.client);
    }
}
