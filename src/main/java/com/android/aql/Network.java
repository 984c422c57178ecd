/*
 * Performs blocking HTTP GET and POST requests with user credentials and a timeout. Each call
 * stores the status, body and body size in static fields, which callers read through the getters
 * afterwards. httpCreateThread starts an HttpThread whose run enters native code, so these calls
 * can be driven off the UI thread. While a body arrives, native callbacks receive the announced
 * content length and the running received size. Calls must not overlap, since each one resets and
 * then fills the same static fields.
 */
package com.android.aql;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Network {
    static {
        System.loadLibrary("AndroidAppCpp");
    }
    /**
     * Count of valid bytes in recvBuffer_; in httpGet the buffer is usually larger than this, so
     * only the first recvSize_ bytes count.
     */
    private static int recvSize_;
    private static int statusCode_;
    private static byte[] recvBuffer_;
    public static native void httpThreadEntry();
    public static native void httpSetContentLength(int size);
    public static native void httpSetReceiveDataSize(int size);
    private static String  TAG  = "aql::Network";
     
    public static byte[] getRecvBuffer(){
        return recvBuffer_;
    }
    
    public static int getStatusCode(){
        return statusCode_;
    }
    
    public static int getRecvSize(){
        return recvSize_;
    }
    
    public static void httpCreateThread() {
        HttpThread httpThread = new HttpThread();
        httpThread.start();
    }
    
    /**
     * Returns the HTTP status, or 0 when the request, opening the body or a read throws. After a
     * read failure, statusCode_ and the partial recvSize_ stay set.
     */
    public static int httpGet(String url, String header, String authUser, String authPassword, int timeoutSec){
        Log.w(TAG,"aql::Network::httpGet()");
        recvBuffer_ = null;
        recvSize_ = 0;
        statusCode_ = 0;
        HttpResponse response;
        InputStream is;
        HttpGet get = new HttpGet(url);
        DefaultHttpClient client = new DefaultHttpClient();

        final HttpParams httpParams = client.getParams();
        // timeoutSec is converted to milliseconds for both connect and read; in this client 0
        // means no timeout.
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutSec * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, timeoutSec * 1000);

        UsernamePasswordCredentials credential = new UsernamePasswordCredentials(authUser, authPassword);
        // Credentials are scoped to the URL's host and port; getPort gives -1 when the URL names
        // no port, which AuthScope takes as any port.
        AuthScope authscope = new AuthScope(get.getURI().getHost(), get.getURI().getPort());

        client.getCredentialsProvider().setCredentials(authscope, credential);
        get.setHeader("application", "json");
        try {
            response = client.execute(get);
        } catch (ClientProtocolException e) {
            Log.w(TAG,"    HttpGet : client.execute() : return Exception!!");
            Log.w(TAG,"---------------------------------------");
            e.printStackTrace();
            Log.w(TAG,"---------------------------------------");
            return 0;
        } catch (Exception e) {
            Log.w(TAG,"    HttpGet : client.execute() : return Exception!!");
            Log.w(TAG,"---------------------------------------");
            e.printStackTrace();
            Log.w(TAG,"---------------------------------------");
            return 0;
        }
        statusCode_ = response.getStatusLine().getStatusCode();
        Log.w(TAG,"    statusCode_ : " + statusCode_);
        // With no entity, the body fields stay cleared and only the status is returned.
        if (response.getEntity() != null) {
            
            try {
                is = response.getEntity().getContent();
            } catch (Exception e) {
                Log.w(TAG,"    HttpGet : response.getEntity().getContent() : return Exception!!");
                Log.w(TAG,"---------------------------------------");
                e.printStackTrace();
                Log.w(TAG,"---------------------------------------");
                client.getConnectionManager().shutdown();
                return 0;
            }
            
            // getContentLength is -1 when the length is unknown, for example with a chunked body.
            int size = (int)response.getEntity().getContentLength();
            
            httpSetContentLength(size);
            Log.w(TAG,"    Content length : " + size );
            // A known length gets 256 spare bytes, so a 1000-byte body fits a 1256-byte buffer and
            // the loop ends on the -1 read without growing. An unknown length starts at 16384.
            int bufSize = size + 256;
            if (size == -1) {
                bufSize = 16384;
            }
            recvBuffer_ = new byte[bufSize];
            BufferedInputStream bis = new BufferedInputStream(is);
            
            while (true) {
                // バッファが埋まったら拡張する
                if (recvSize_ >= bufSize) {
                    // Doubling keeps copies few: an unknown-length 40000-byte body grows the
                    // buffer from 16384 to 32768 to 65536.
                    bufSize *= 2;
                    recvBuffer_ = Arrays.copyOf(recvBuffer_, bufSize);
                }
                int readSize = 131072; //128kb
                // Each read is capped at 128 KiB and at the free space, so it never writes past
                // the buffer end. The growth step above keeps that space above zero, so read
                // cannot return 0 forever.
                if (readSize > bufSize - recvSize_) {
                    readSize = bufSize - recvSize_;
                }
                try {
                    readSize = bis.read(recvBuffer_, recvSize_, readSize);
                } catch (Exception e) {
                    Log.w(TAG,"    HttpGet : is.read() : return Exception!!");
                    Log.w(TAG,"---------------------------------------");
                    e.printStackTrace();
                    Log.w(TAG,"---------------------------------------");
                    client.getConnectionManager().shutdown();
                    return 0;
                }
                // -1 marks the end of the stream.
                if (readSize < 0) {
                    break;
                }
                recvSize_ += readSize;
                httpSetReceiveDataSize(recvSize_);
            }
        }
        // Each call builds its own client, so shutting its connection manager down affects only
        // this request.
        client.getConnectionManager().shutdown();
    
        Log.w(TAG,"    return result...");
        return statusCode_; 
    }
    
    /**
     * Returns the status or 0 on failure; as after httpGet, getRecvSize gives the size of the
     * body received.
     */
    public static int httpPost(String url, String header,String authUser, String authPassword,byte[] data,int timeoutSec) {
        Log.w(TAG,"aql::Network::httpPost()");
        recvBuffer_ = null;
        recvSize_ = 0;
        statusCode_ = 0;
        HttpResponse response;
        try {
            HttpPost post = new HttpPost(url);
            DefaultHttpClient objhttp = new DefaultHttpClient();
            final HttpParams httpParams = objhttp.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutSec * 1000);
            HttpConnectionParams.setSoTimeout(httpParams, timeoutSec * 1000);
            
            UsernamePasswordCredentials credential = new UsernamePasswordCredentials(authUser, authPassword);
            AuthScope authscope = new AuthScope(post.getURI().getHost(), post.getURI().getPort());
            
            objhttp.getCredentialsProvider().setCredentials(authscope, credential);        
            post.setHeader("application", "json");
            ByteArrayEntity byteArray = new ByteArrayEntity(data);
            post.setEntity( byteArray );
            response = objhttp.execute(post);
            statusCode_ = response.getStatusLine().getStatusCode();
            
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // This length is only announced to native code; writeTo below reads the whole body
                // regardless of it.
                int size = (int)response.getEntity().getContentLength();            
                httpSetContentLength(size);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                entity.writeTo( baos );
                // Here the buffer is exactly the body, unlike httpGet, so recvSize_ equals its
                // length.
                recvBuffer_ = baos.toByteArray();
                recvSize_ = recvBuffer_.length;
                httpSetReceiveDataSize(recvSize_);
            } 
            objhttp.getConnectionManager().shutdown();
            Log.w(TAG,"    return result...");
            return statusCode_;  
        } catch (Exception e) {
              e.printStackTrace();
              Log.w(TAG,"    return error...");
              return 0;
        }
    }
}
