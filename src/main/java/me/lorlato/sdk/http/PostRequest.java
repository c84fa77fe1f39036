/*
 * Sends a POST whose body is the form-encoded list of pairs added with addPostParam, while
 * parameters from addParam still go into the url query through getUrl.
 */
package me.lorlato.sdk.http;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

public class PostRequest extends Request {

    private List<NameValuePair> postParams;

    public PostRequest(HttpClient client, String url) {
        super(client, url);
        postParams = new ArrayList<NameValuePair>();
    }

    public final PostRequest addPostParam(String name, String value) {
        // Pairs are kept in order and duplicates are allowed, so adding a name twice sends it
        // twice.
        postParams.add(new BasicNameValuePair(name, value));
        return this;
    }

    @Override
    protected HttpRequestBase createRequest() {
        HttpPost post = new HttpPost(getUrl());
        // With no pairs the post has no body; if the encoding is unsupported the body is dropped
        // and the request is still sent.
        if (postParams != null && postParams.size() != 0) {
            try {
                post.setEntity(new UrlEncodedFormEntity(postParams));
            } catch (UnsupportedEncodingException e) {
            }
        }
        return post;
    }
}
