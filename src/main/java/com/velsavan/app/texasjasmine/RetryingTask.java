package com.velsavan.app.texasjasmine;

import java.io.IOException;

/**
 * Make a request. If the request fails it may be due to an expired token. If this
 * seems to be the case, refresh the token (if needed) and retry the request. 
 * 
 * Quick Note:  This should only ever attempt a single retry. If the second request fails, it should not attempt
 * any further retries.
 * 
 * Subclasses implement {@link #doWork()} with the code that makes the actual request.
 */

abstract public class RetryingTask implements Runnable {

    /**
     * Set to a retained reference to value returned by request or retry
     */
    public Object result;
    
    /**
     * Exception from the last request attempt, if it failed.
     */
    public Exception error;


    /**
     * Executed by threaded thread.
     *
     */
    @Override
    public void run() {
        // doWork runs at most twice. error is left untouched when the first attempt succeeds.
        try {
            doWork();                       //Request
        } catch (Exception e) {             //Exception on initial request
            if (shouldRetry(e)) {                       
                CloudAccount retryRequest= buildRequest();     //Build the account used to check the token
                String newValue= resolveChangedValue(retryRequest);   //Will refresh if necessary and get new version
                // Only a changed token triggers the retry. When the token is unchanged, the first
                // exception is kept as error.
                if (newValue != null) {  //If token had expired
                    try {
                        // reset runs between the two attempts, before the retry uses the refreshed
                        // token.
                        reset();                //Does any cleanup for token change
                        doWork();               //Redo the request with now refreshed token
                    } catch (Exception e2) {     //So exceptions happens in second request
                        error = e2;
                    }
                    // Returning here keeps the first exception from overwriting the outcome of the
                    // retry.
                    return;
                }
            }
            error = e;
        }
    }

    abstract boolean shouldRetry(Exception e); 
    
    abstract CloudAccount buildRequest();

    abstract void doWork() throws IOException, com.dropbox.core.DbxException;
    
    abstract void reset();
    
    /**
     * Based on the request see if we need to refresh the token
     * 
     * @param retryRequest CloudAccount object with the information needed to 
     * request a token from TokenRefresher
     * @return String of new token, if null then token has yet to expire
     */
    private String resolveChangedValue(CloudAccount retryRequest) {
        // The token in use is read before refreshing, so the comparison below sees whether
        // refreshToken changed it.
        String originalToken= retryRequest.getCurrentToken();       //Get current access token
        TokenRefresher.refreshToken(retryRequest);                  //This may have refreshed the credentials
        String newToken= retryRequest.getCurrentToken();            //Get current access token or fresh one
        
        // A null or unchanged token returns null, which means no retry.
        if (newToken != null && !newToken.equals(originalToken)){     //If not null and there is a difference
            return newToken;                                        //Return the fresh token
        }
        return null;        //failure of the original request was not because of expired 
    }
}
