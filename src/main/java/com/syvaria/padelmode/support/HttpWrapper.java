/*
 * Maps each HTTP verb to one PostRequest set up with that method, the URL, the parameters and the
 * caller's delegate, then starts it at once.
 */
package com.syvaria.padelmode.support;

import java.util.HashMap;

/**
 * Starts one PostRequest per call; the delegate hears the reply on the main thread.
 */
public class HttpWrapper {

    public static PostRequest get(String url, HashMap<String, String> params, PostRequest.PostRequestDelegateImp delegate) {
        return request("GET", url, params, delegate);
    }

    public static PostRequest post(String url, HashMap<String, String> params, PostRequest.PostRequestDelegateImp delegate) {
        return request("POST", url, params, delegate);
    }

    public static PostRequest put(String url, HashMap<String, String> params, PostRequest.PostRequestDelegateImp delegate) {
        return request("PUT", url, params, delegate);
    }

    public static PostRequest delete(String url, HashMap<String, String> params, PostRequest.PostRequestDelegateImp delegate) {
        return request("DELETE", url, params, delegate);
    }

    static PostRequest request(String method, String url, HashMap<String, String> params, PostRequest.PostRequestDelegateImp delegate) {
        PostRequest request = new PostRequest(url, params, method + " " + url);
        request.method = method;
        request.delegateImp = delegate;
        // Started before returning, so the caller gets a request already under way.
        request.execute();
        return request;
    }
}
