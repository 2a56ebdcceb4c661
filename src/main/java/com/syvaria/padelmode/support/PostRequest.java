/*
 * Runs one HTTP request on a background thread and hands the response body text to callers through
 * two optional callback interfaces. Callers set url, params, method and the delegates, then
 * execute the task: doInBackground calls doRequest, which picks a branch by the method string.
 * Each branch adds session-cookie and CSRF headers read from Globals, sends the request through
 * one static OkHttp client and saves a Set-Cookie header from the booking host back into Globals.
 * The TEST branch reads a csrf value from Set-Cookie into Globals.csrfToken, which the other
 * branches then send. onPostExecute runs on the main thread and calls the success or error
 * callbacks; altFileUpload is a separate multipart upload over HttpURLConnection.
 */
package com.syvaria.padelmode.support;

import android.os.AsyncTask;
import android.util.Log;

import com.syvaria.padelmode.objects.ACUserProfile;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class PostRequest extends AsyncTask<Void, Void, String>{

	/**
	 * Static, so every instance shares one client, and with it the cookie handler that the last
	 * constructed instance installed.
	 */
	private static OkHttpClient client = new OkHttpClient();
	HttpClient httpClient = new DefaultHttpClient();
	/**
	 * Set when doRequest throws or the method is unknown; its message is the text the error
	 * callbacks receive.
	 */
	Exception lastError = null;
	public String url = null;
	public List<NameValuePair> params = null;
	public String fileToUpload = null;
	public String fileMimeType = "image/jpeg";
	public PostRequestDelegate delegate = null;
	public PostRequestDelegateImp delegateImp = null;
	/**
	 * Chooses the doRequest branch and must equal one of POST, GET, PUT, POST FORM, POST FORM 2,
	 * DELETE or TEST exactly, otherwise doRequest returns null.
	 */
	public String method = "POST";     
	CookieManager cookieManager = new CookieManager();
	public String identifier;
    
	/**
	 * Each instance makes its own CookieManager the process-wide default and the shared client's
	 * handler, so a newer request replaces the cookie store used by all.
	 */
	void setCookieManager() {
	    CookieHandler.setDefault(cookieManager);
	    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
	    // set the cookie manager to be used by okhttp
	    client.setCookieHandler(cookieManager);
	}
	
    /**
     * Old-style callback; when both delegates are set, both are called.
     */
    public interface PostRequestDelegate {
        public void onRequestCompleted(String result, String identifier);
        public void onRequestError(String error, String identifier);
    }
    
    public interface PostRequestDelegateImp {
        public void onSuccess(String result, String identifier);
        public void onFailure(String error, String identifier);
    }
    
	public PostRequest() {
		setCookieManager();
	}
	
	/**
	 * Copies the map into name/value pairs; iterator.remove() empties the caller's map as it goes,
	 * and a null map yields an empty list. A null key or value throws from toString().
	 */
	public PostRequest(String url, HashMap<String, String> params, String identifier) {
		this.url = url;
		this.params = new ArrayList<NameValuePair>();
		this.identifier = identifier;
		
		setCookieManager();
		
		if(params == null){
			params = new HashMap<String,String>();
		}
		
	    Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
	    while (iterator.hasNext()) {
	        Map.Entry<String, String> pairs = iterator.next();
	        this.params.add(new BasicNameValuePair(pairs.getKey().toString(), pairs.getValue().toString()));	    	
	        iterator.remove();
	    }
	}
	
	/**
	 * Keeps the caller's list itself, so the user_id and token that doRequest appends end up in
	 * that list.
	 */
	public PostRequest(String url, List<NameValuePair> params, String identifier) {
		this.url = url;
		this.params = params;
		this.identifier = identifier;
		
		setCookieManager();
	}
	
	/**
	 * Returns the response body as text, or null for an unknown method; a null url throws
	 * ACException and network failures surface as IOException.
	 */
	public String doRequest() throws ClientProtocolException, IOException, ACException{
		if(url == null){
			throw new ACException("PostRequest - URL can't be null");
		}
		
		// With a stored profile, user_id and token are appended on every call, so calling twice on
		// one instance sends them twice.
		ACUserProfile profile = (ACUserProfile) Globals.get("user_profile");
		if(profile != null){
			params.add(new BasicNameValuePair("user_id", profile.id));
			params.add(new BasicNameValuePair("token", profile.token));
		}
		
		
		if(method.equals("POST")){
			    // Encodes params as a UTF-8 URL-encoded form and reads it into bytes, because
			    // OkHttp's RequestBody is built from the byte array.
			    UrlEncodedFormEntity form = new UrlEncodedFormEntity(params, "UTF-8");
			    byte[] bodyBytes = readFully(form.getContent());
			    
			    //Add the Cookies
			    String sessionId = "";
				if(Globals.sessionString != null){
					sessionId = Globals.sessionString;
				}
				
				String csrf="";
				if(Globals.csrfToken != null){
					csrf = Globals.csrfToken;
					
					// Adds the CSRF cookie only when the saved session has none: session
					// "sessionid=abc" with token "t1" becomes "csrftoken=t1; sessionid=abc".
					if(!sessionId.contains("csrf")){
						sessionId = "csrftoken="+ csrf + "; " + sessionId;
					}
				}
			
				RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"), bodyBytes);


				Request request = new Request.Builder()
				    .url(url)
				    .addHeader("Accept-Language", "pt-PT")
				    .addHeader("Cookie", sessionId)
				    .addHeader("X-CSRFToken", csrf)
				    .addHeader("Referer", "https://booking.example")
				    .post(body)
				    .build();
		

				Response response = client.newCall(request).execute();
			
				String respHeader = response.header("Set-Cookie");

				// Only responses from the booking host update the session: "sessionid=abc; Path=/"
				// stores "sessionid=abc" as session_id and the whole header as sessionString.
				if(respHeader!=null && url.contains("booking.example")){
					//Save these for later requests
					String[] values = respHeader.split(";");
					if(values.length > 0){
						Globals.put("session_id", values[0]);
						Globals.put("session_string", respHeader);
						
						Globals.sessionString = respHeader;
					}
				}
				
				

				// The body is returned whatever the status code, so error pages reach onSuccess as
				// results.
				return response.body().string();
		}else if(method.equals("GET")){
			// Names and values are appended URL-encoded as UTF-8. The url field is also changed in
			// place, so a second call appends the query again.
			boolean hasQuery = url.contains("?");
			if(!hasQuery){
				url += "?";
			}
			
			for(int i=0; i<params.size(); i++){
				// Separate from the previous parameter or from an existing query string
				if(i>0 || hasQuery){
					url += "&";
				}
				url += URLEncoder.encode(params.get(i).getName(), "UTF-8") + "=" + URLEncoder.encode(params.get(i).getValue(), "UTF-8");
			}
			
		    //Add the Cookies
		    String sessionId = "";
			if(Globals.sessionString != null){
				sessionId = Globals.sessionString;
			}
			
			// Unlike POST and PUT, GET sends no Accept-Language header and never prepends the
			// csrftoken cookie.
			String csrf="";
			if(Globals.csrfToken != null){
				csrf = Globals.csrfToken;
			}

			Request request = new Request.Builder()
		    .url(url)
		    .addHeader("Cookie", sessionId)
		    .addHeader("X-CSRFToken", csrf)
		    .addHeader("Referer", "https://booking.example")
		    .build();

			Response response = client.newCall(request).execute();
			
			String respHeader = response.header("Set-Cookie");

			if(respHeader!=null && url.contains("booking.example")){
				//Save these for later requests
				String[] values = respHeader.split(";");
				if(values.length > 0){
					Globals.put("session_id", values[0]);
					Globals.put("session_string", respHeader);
					
					Globals.sessionString = respHeader;
				}
			}
			
			

			return response.body().string();
		}else if(method.equals("PUT")){
			    // Same steps as POST, only sent with put(body).
			    UrlEncodedFormEntity form = new UrlEncodedFormEntity(params, "UTF-8");
			    byte[] bodyBytes = readFully(form.getContent());
			    
			    //Add the Cookies
			    String sessionId = "";
				if(Globals.sessionString != null){
					sessionId = Globals.sessionString;
				}
				
				String csrf="";
				if(Globals.csrfToken != null){
					csrf = Globals.csrfToken;
					
					if(!sessionId.contains("csrf")){
						sessionId = "csrftoken="+ csrf + "; " + sessionId;
					}
				}
			
				RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"), bodyBytes);


				Request request = new Request.Builder()
				    .url(url)
				    .addHeader("Accept-Language", "pt-PT")
				    .addHeader("Cookie", sessionId)
				    .addHeader("X-CSRFToken", csrf)
				    .addHeader("Referer", "https://booking.example")
				    .put(body)
				    .build();
		

				Response response = client.newCall(request).execute();
			
				String respHeader = response.header("Set-Cookie");

				if(respHeader!=null && url.contains("booking.example")){
					//Save these for later requests
					String[] values = respHeader.split(";");
					if(values.length > 0){
						Globals.put("session_id", values[0]);
						Globals.put("session_string", respHeader);
						
						Globals.sessionString = respHeader;
					}
				}
				
				

				return response.body().string();
		}else if(method.equals("POST FORM")){
			    //Add the Cookies
			    String sessionId = "";
				if(Globals.sessionString != null){
					sessionId = Globals.sessionString;
				}
				
				String csrf="";
				if(Globals.csrfToken != null){
					csrf = Globals.csrfToken;
				}
			
				// Each param becomes its own form-data part with no content type; the
				// Content-Length header below is taken from the finished multipart body.
				MultipartBuilder multipartBuilder = new MultipartBuilder()
			    .type(MultipartBuilder.FORM);

				for(int i=0; i<params.size(); i++){
					multipartBuilder.addPart(
						    Headers.of("Content-Disposition", "form-data; name=\""+params.get(i).getName()+"\""),
						    RequestBody.create(null, params.get(i).getValue()));
				}
			
				RequestBody body = multipartBuilder.build();
				

				Request request = new Request.Builder()
				    .url(url)
				    .addHeader("Accept-Language", "pt-PT")
				    .addHeader("Content-Length", Long.toString(body.contentLength()))
				    .addHeader("Cookie", sessionId)
				    .addHeader("X-CSRFToken", csrf)
				    .addHeader("Referer", "https://booking.example")
				    .post(body)
				    .build();

				Response response = client.newCall(request).execute();
			
				String respHeader = response.header("Set-Cookie");

				if(respHeader!=null && url.contains("booking.example")){
					//Save these for later requests
					String[] values = respHeader.split(";");
					if(values.length > 0){
						Globals.put("session_id", values[0]);
						Globals.put("session_string", respHeader);
						
						Globals.sessionString = respHeader;
					}
				}
				
				

				return response.body().string();
		}else if(method.equals("POST FORM 2")){
			    // URL-encoded like POST, but sends neither the X-CSRFToken header nor a csrftoken
			    // cookie.
			    UrlEncodedFormEntity form = new UrlEncodedFormEntity(params, "UTF-8");
			    byte[] bodyBytes = readFully(form.getContent());
			    
			    //Add the Cookies
			    String sessionId = "";
				if(Globals.sessionString != null){
					sessionId = Globals.sessionString;
				}

			
				RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"), bodyBytes);
				
				Request request = new Request.Builder()
				    .url(url)
				    .addHeader("Accept-Language", "pt-PT")
				    .addHeader("Cookie", sessionId)
				    .addHeader("Referer", "https://booking.example")
				    .post(body)
				    .build();

				Response response = client.newCall(request).execute();
			
				String respHeader = response.header("Set-Cookie");

				if(respHeader!=null && url.contains("booking.example")){
					//Save these for later requests
					String[] values = respHeader.split(";");
					if(values.length > 0){
						Globals.put("session_id", values[0]);
						Globals.put("session_string", respHeader);
						
						Globals.sessionString = respHeader;
					}
				}
				
				

				return response.body().string();
		}else if(method.equals("DELETE")){
			    //Add the Cookies
			    String sessionId = "";
				if(Globals.sessionString != null){
					sessionId = Globals.sessionString;
				}
				
				String csrf="";
				if(Globals.csrfToken != null){
					csrf = Globals.csrfToken;
					
					if(!sessionId.contains("csrf")){
						sessionId = "csrftoken="+ csrf + "; " + sessionId;
					}
				}


				// Sends no body; cookie and CSRF handling match POST.
				Request request = new Request.Builder()
				    .url(url)
				    .addHeader("Accept-Language", "pt-PT")
				    .addHeader("Cookie", sessionId)
				    .addHeader("X-CSRFToken", csrf)
				    .addHeader("Referer", "https://booking.example")
				    .delete()
				    .build();
		

				Response response = client.newCall(request).execute();
			
				String respHeader = response.header("Set-Cookie");

				if(respHeader!=null && url.contains("booking.example")){
					//Save these for later requests
					String[] values = respHeader.split(";");
					if(values.length > 0){
						Globals.put("session_id", values[0]);
						Globals.put("session_string", respHeader);
						
						Globals.sessionString = respHeader;
					}
				}
				
				

				return response.body().string();
		}else if(method.equals("TEST")){
		    //Add the Cookies
		    String sessionId = "";
			// Reads the session from the Globals map key "session_string", not the sessionString
			// field, and sends no CSRF or Referer header.
			if(Globals.get("session_string") != null){
				sessionId = Globals.get("session_string").toString();
			}

			Request request = new Request.Builder()
		    .url(url)
		    .addHeader("Cookie", sessionId)
		    .build();

			Response response = client.newCall(request).execute();
			
			String respHeader = response.header("Set-Cookie");

			// Saved whatever the host. "csrftoken=t1; Path=/" gives segment "csrftoken=t1", split
			// on "=" into two pieces, storing "t1"; the first segment containing "csrf" ends the
			// search, and nothing is stored unless it has exactly one "=".
			if(respHeader!=null){
				//Save these for later requests
				String[] values = respHeader.split(";");
				
				for(int i=0; i<values.length; i++){
					String val = values[i];
					if(val.contains("csrf")){
						String[] valuesInner = val.split("=");
						if(valuesInner.length == 2){
							Globals.put("csrf", valuesInner[1]);
							
							Globals.csrfToken = valuesInner[1];
						}
						break;
					}
				}
			}

			return response.body().string();
		}else{
			// Returning null makes onPostExecute report this message.
			lastError = new Exception("An unknown network method was specified.");
			return null;
		}
	}
	 
	 /**
	  * Builds 20 characters, each with a code from 32 to 127 inclusive.
	  */
	 public static String random() {
	        Random r = new Random();
	        StringBuilder sb = new StringBuilder();
	        for (int i = 20; i-- != 0; ) {
	            int c = r.nextInt(96) + 32;
	            sb.append((char) c);
	        }
	        return sb.toString();
	    }
	 
	@Override
	protected String doInBackground(Void... params) {
		try{			
			// Every exception is caught and kept in lastError; null tells onPostExecute the
			// request failed.
			return doRequest();
		}catch(Exception e){
			e.printStackTrace();
			lastError = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result){
		// Runs on the main thread after doInBackground; a non-null result goes to each delegate
		// that is set.
		if(result != null){
			if(delegate != null){
		    	delegate.onRequestCompleted(result, identifier);
			}
			
		    if(delegateImp != null){
				delegateImp.onSuccess(result, identifier);
			}
		}else{
			try{
				if(delegate != null){
					if(lastError != null){
						delegate.onRequestError(lastError.getMessage(), identifier);
					}else{
						delegate.onRequestError("An unknown error happened!", identifier);
					}
				}
				
				if(delegateImp != null){
					if(lastError != null){
						delegateImp.onFailure(lastError.getMessage(), identifier);
					}else{
						delegateImp.onFailure("An unknown error happened!", identifier);
					}
				}
			}catch(NullPointerException e){
				if(delegate != null){
					String diag = identifier;
					if(identifier == null){
						diag = "";
					}
					
					delegate.onRequestError("An unknown error happened!", diag);
				}
				
				if(delegateImp != null){
					String diag = identifier;
					if(identifier == null){
						diag = "";
					}
					
					delegateImp.onFailure("An unknown error happened!", diag);
				}
			}
		}
	}
	
	/**
	 * Copies the stream in 1 KB chunks until read returns -1; the stream is left open.
	 */
	byte[] readFully(InputStream stream) throws IOException {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while (true) {
            int r = stream.read(buffer);
            if (r == -1)
                break;
            baos.write(buffer, 0, r);
        }
        return baos.toByteArray();
    }
	
	String readAll(InputStream input) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		StringBuilder builder = new StringBuilder();
		String line;
		// readLine strips line breaks, so lines are joined with no separator.
		while ((line = reader.readLine()) != null)
		    builder.append(line);
        return builder.toString();
    }
	
	
	 /**
	  * Posts the file at fileToUpload as a single multipart part named "image". If the first block
	  * fails, no response is read and null is returned.
	  */
	 String altFileUpload() {
		 
		 HttpURLConnection connection = null;
		 
	        String crlf = "\r\n";
	        String twoHyphens = "--";
	        String boundary =  "-------------------------acebdf13572468";
	     
	         
	         try
	         {
		         File selectedFile = new File(fileToUpload);
		         FileInputStream fileInputStream = new FileInputStream(selectedFile);
		         
		         URL url = new URL(this.url);
		         connection = (HttpURLConnection) url.openConnection();
		     
		         // Allow Inputs &amp; Outputs
		         connection.setDoInput(true);
		         connection.setDoOutput(true);
		         connection.setUseCaches(false);
		     
		         // Enable POST method
		         connection.setRequestMethod("POST");
		     
		         connection.setRequestProperty("Connection", "Keep-Alive");
		     
		         connection.setRequestProperty("Content-Type", 
		                 "multipart/form-data;boundary=" + boundary);
		         connection.setRequestProperty("User-Agent", "Android");
		         connection.setRequestProperty("Host", "www.upload.example");
		     
		         // Body layout: opening boundary, part header naming the file, blank line, file
		         // bytes, CRLF, closing boundary with trailing hyphens.
		         DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream() );
		         outputStream.writeBytes(twoHyphens + boundary + crlf);
		         outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "image" + "\";filename=\"" + selectedFile.getName() + "\"" + crlf);
		         outputStream.writeBytes(crlf);
		     
		         // Chunk size comes from available(), capped at 1 MB; the loop stops once read
		         // returns 0 or -1.
		         int bytesAvailable = fileInputStream.available();
		         
		         int maxBufferSize = 1024 * 1024;
		         int bufferSize = Math.min(bytesAvailable, maxBufferSize);
		     
		         byte[] buffer = new byte[bufferSize];
		         int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
		         
			     while (bytesRead > 0)
			     {
		    	  
			         outputStream.write(buffer, 0, bufferSize);
			         
			         bytesAvailable = fileInputStream.available();
			         bufferSize = Math.min(bytesAvailable, maxBufferSize);
			         bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			     }
		     
		         outputStream.writeBytes(crlf);
		         outputStream.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
		         
		         Log.e("Debug", "File is written");
		         fileInputStream.close();
		         outputStream.flush();
		         outputStream.close();
	         }
	         catch (MalformedURLException ex)
	         {
	        	 Log.e("Debug", "error: " + ex.getMessage(), ex);
	        	 return null;
	         }
	         catch (IOException ioe)
	         {
	        	 Log.e("Debug", "error: " + ioe.getMessage(), ioe);
	        	 return null;
	         }
	     
		     String output = "";
		     
	         try
	         {
	         // Reading the input stream waits for the server's reply; each line is given back its
	         // "\n".
	         DataInputStream inStream = new DataInputStream ( connection.getInputStream() );
	         BufferedReader reply = new BufferedReader(new InputStreamReader(inStream));
	         
	         
	         String line = "";
	         while((line = reply.readLine()) != null)
	         {
	            output += line + "\n";
	         }

	         reply.close();
	         }
	         catch (IOException ioex){
	        	 Log.e("Debug", "error: " + ioex.getMessage(), ioex);
	        	 return null;
	         }
	         
	         return output;
	 }
	 
}
