package com.velsavan.app.texasjasmine;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Singleton holder of a shared HTTP client.
 */
public class HttpClientFactory {

    private static HttpClientFactory instance;
    protected DefaultHttpClient client;

    private HttpClientFactory(){
        this.client=new DefaultHttpClient();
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
