/*
 * Performs one HTTP GET or POST on a background thread and hands the result to an ActionUrlWorker
 * as an AnswerNet made of a text and a code. sendData stores a pause in seconds and starts a
 * thread on run. That thread sleeps, checks the connection through DetectConnection, calls the
 * static NetRequest, and then calls OnNetAnswer on the same thread. Codes used: 3 for an HTTP 200
 * with its body; 1 for a non-200 status, an IOException or no connection; 2 for a null context or
 * any other exception. setAction and setTypeRequest must be called before sendData, since run
 * reads them on the new thread.
 */
package ru.mb.net.url;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import com.brirerio.auxiliary.logs.Loger;
import ru.mb.net.AnswerNet;
import ru.mb.net.DetectConnection;
import ru.mb.net.NameValuePairApp;

//=====================================================
public class NetWorker implements Runnable {
//=====================================================
	private Context 		_context;
	private String			_url;
	private ActionUrlWorker 	_action;
	/**
	 * Delay before the request, in seconds, set by sendData.
	 */
	private	int			_pause=0;
	/**
	 * May be null; a GET then has no query string.
	 */
	private List<NameValuePairApp>	_params=null;
	private TypeRequest		_typeRequest=TypeRequest.GET; 

//-----------------------------------------------------
public NetWorker(Context context, String url, List<NameValuePairApp> params){
//-----------------------------------------------------
	_context=context;
	_url=url;
	_pause=0;
	_params=params;
};
//-----------------------------------------------------
public void setTypeRequest(TypeRequest type){
//-----------------------------------------------------
	_typeRequest=type;
};

//-----------------------------------------------------
public void setAction(ActionUrlWorker action){
//-----------------------------------------------------
	_action=action;
};
//-----------------------------------------------------
public void sendData(int pause){
//-----------------------------------------------------
	_pause=pause;
	// Each call starts a separate thread, and sendData does not wait for the answer.
	Thread thread=new Thread(this);
	thread.start();
};
//-----------------------------------------------------
@Override
public void run() {
	if (_pause>0){
		try {
			// Seconds are converted to milliseconds, so a pause of 5 sleeps 5000 ms. An interrupt
			// is only logged, and the request still goes ahead.
			Thread.sleep(_pause*1000);
		} catch (InterruptedException e) {
			Loger.ToErrs("Pause Error: "+e.getLocalizedMessage());
		}
	};
	
	AnswerNet answer;
	if (_context!=null){
		// With no connection, the answer has empty text and code 1, and no HTTP attempt is made.
		boolean conn=DetectConnection.checkInternetConnection(_context);
		if (conn) {
			answer=NetRequest(_context, _typeRequest, _url, _params); 
			if (_action!=null) {
				// Preparing a looper lets the callback create Handlers on this thread; the looper is
				// quit before loop(), so the thread ends after the answer.
				if (Looper.myLooper() == null)
					Looper.prepare();
				_action.OnNetAnswer(answer);
				Looper.myLooper().quit();
				Looper.loop();
			}
			else {
				// Without a callback, the answer is only logged.
				Loger.ToWrngs("GetNetWorker: "+answer.getCode()+" => "+answer.getTxt());
			};
		}
		else {								// ошибка подключения к интернету
			if (_action!=null) {
				if (Looper.myLooper() == null)
					Looper.prepare();
				answer=new AnswerNet("",(byte) 1);
				_action.OnNetAnswer(answer);
				Looper.myLooper().quit();
				Looper.loop();
			}
			else {
				Loger.ToWrngs("GetNetWorker: NetWorkError");
			};
		};
	}
	else {
		if (_action!=null) {
			if (Looper.myLooper() == null)
				Looper.prepare();
			answer=new AnswerNet("Context is NULL", (byte) 2);
			_action.OnNetAnswer(answer);
			Looper.myLooper().quit();
			Looper.loop();
		}
		else {
			Loger.ToWrngs("GetNetWorker Context is NULL!");
		};
	};
};
//-----------------------------------------------------
public static AnswerNet NetRequest(Context context, TypeRequest typeRequest, String url, List<NameValuePairApp> valuesPost){
//-----------------------------------------------------
	StringBuffer result = new StringBuffer();
	String mess="";
	// Starts as 2, so any path that does not set it reports code 2; this covers
	// FileNotFoundException and generic exceptions.
	byte type=2;
	BufferedReader in = null;
	InputStreamReader in2 = null;
	HttpURLConnection HttpUrlCon=null;
	Loger.ToLdbg("NetRequest: "+url);
	try{
		String		urlService = url;
		if (typeRequest==TypeRequest.GET) {
			// Values are UTF-8 URL-encoded with null taken as empty, names are appended as they
			// are, and each pair ends with "&". For a=1 and b="x y" the URL becomes
			// url?a=1&b=x+y&. A non-null empty list leaves just "url?".
			if (valuesPost != null) {
				urlService=urlService+"?";
				Iterator<NameValuePairApp> iter=valuesPost.iterator();
				while (iter.hasNext()) {
					NameValuePairApp params = iter.next();
					urlService+=params.getNameParameter()+"="+URLEncoder.encode(params.getValueParameter() == null ? "" : params.getValueParameter(),"UTF-8")+"&";
				}
			}
		};

		URL urlToRequest = new URL(urlService); 
		HttpUrlCon = (HttpURLConnection)urlToRequest.openConnection();

		String requestParams="";
		if (typeRequest==TypeRequest.GET) {
			HttpUrlCon.setRequestMethod("GET");
			HttpUrlCon.setRequestProperty("Accept","text/plain");
		}
		else {
			// A null parameter list makes getPostDataString throw, and the generic catch turns
			// that into code 2.
			requestParams=getPostDataString(valuesPost);
			HttpUrlCon.setRequestMethod("POST");
			HttpUrlCon.setDoOutput(true);
			// The length is taken from the same encoded string that is written as the body below.
			HttpUrlCon.setRequestProperty("Content-Length", String.valueOf(requestParams.getBytes().length));
		}
		
		HttpUrlCon.setUseCaches(false);
		HttpUrlCon.setDoInput(true);
		
		
		HttpUrlCon.setRequestProperty("Connection","close");											
		HttpUrlCon.setRequestProperty("User-Agent", "Connect Android "+Build.VERSION.SDK_INT);
		HttpUrlCon.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

		// Only the connect phase is limited, to 5000 ms.
		HttpUrlCon.setConnectTimeout(5000);

		HttpUrlCon.connect();
		
		// The body is written after connect() and before getResponseCode().
		if (typeRequest==TypeRequest.POST) {
			OutputStream os = HttpUrlCon.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
			        new OutputStreamWriter(os, "UTF-8"));
			writer.write(requestParams);

			writer.flush();
			writer.close();
			os.close();
		}
		
		// Any status other than 200 gives empty text and code 1, and the body is not read.
		if (HttpUrlCon.getResponseCode()!=HttpURLConnection.HTTP_OK){
			mess="";
			type=1;
		}
		else{
				in2=new InputStreamReader(HttpUrlCon.getInputStream(), Charset.forName("UTF-8"));
				in = new BufferedReader(in2);
				String line;
				// readLine drops line endings, so each line is re-terminated with CR LF; a body
				// "ok" becomes "ok\r\n".
				while ((line = in.readLine()) != null) {
					result.append(line);
					result.append('\r');
					result.append('\n');
				}
				mess=result.toString();
				type=3;
		}
	}
	catch (FileNotFoundException e){
		// This is caught before its superclass IOException, so type stays 2 here instead of the 1
		// set for other I/O errors.
		mess=e.getLocalizedMessage();
	}
	catch (IOException e){
		type=1;
		mess=e.getLocalizedMessage();
	}
	catch (Exception e){
		mess=e.getLocalizedMessage();
	}
	finally
	{
		// Cleanup runs on every path, and each call is guarded so a failure there does not replace
		// the answer.
		if (HttpUrlCon!=null)
			try { HttpUrlCon.disconnect(); } catch (Exception e){};
		if (in!=null)
			try { in.close(); } catch (Exception e){};
		if (in2!=null)
			try { in2.close(); } catch (Exception e){};
	};
	Loger.ToLdbg("NetRequest: "+mess);
	return ( new AnswerNet(mess,type) );
};
//===============================================================
private static String getPostDataString(List<NameValuePairApp> params) {
//===============================================================
    StringBuilder result = new StringBuilder();
    boolean first = true;
	Iterator<NameValuePairApp> items = params.iterator();
	while (items.hasNext()){
		NameValuePairApp pair=items.next();
        if (first)
            first = false;
        else
            result.append("&");
        try {
			result.append(URLEncoder.encode(pair.getNameParameter(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(pair.getValueParameter() == null ? "" : pair.getValueParameter(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Loger.ToErrs("getPostDataString: "+e.getLocalizedMessage());
		}

    }
	Loger.ToInfo("getPostDataString: "+result);
	return ( result.toString() );
};

/**
 * GET puts the parameters in the query string; POST sends them form-encoded in the body.
 */
public enum TypeRequest { GET, POST };
};
