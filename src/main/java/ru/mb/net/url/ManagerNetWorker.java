/*
 * Runs an HTTP request through NetWorker and, when repeats are enabled, retries failed attempts
 * before reporting to an ActionManagerUrlWorker. startWork resets the retry counter. initWork
 * builds a fresh NetWorker from the stored URL, parameters and request type and registers this
 * object as its callback, so OnNetAnswer runs on that worker's own thread. An answer with code 3
 * goes straight to the action together with the caller's object. Other codes also go there, unless
 * repeats are on, in which case a new worker starts after a pause. The setters should be called
 * before startWork, because each new worker reads their values when it is built.
 */
package ru.mb.net.url;

import android.content.Context;
import android.os.Looper;

import java.util.List;

import com.brirerio.auxiliary.logs.Loger;
import ru.mb.net.AnswerNet;
import ru.mb.net.NameValuePairApp;

//=====================================================
public class ManagerNetWorker implements ActionUrlWorker {
//=====================================================
	private Context			_context;
	/**
	 * Current request worker; it is replaced on every retry.
	 */
	private NetWorker			_worker;
	private boolean			_rep = false;
	/**
	 * Failed attempts since the last startWork; nextAction compares it with 5.
	 */
	private int				_repSend = 0;
	private ActionManagerUrlWorker	_action;
	/**
	 * Returned unchanged to the action with every answer.
	 */
	private Object			_object;
	private String			_url;
	private NetWorker.TypeRequest		_typeRequest = NetWorker.TypeRequest.GET;
	private List<NameValuePairApp>	_params = null;
	
//-----------------------------------------------------
public ManagerNetWorker(Context context, String url) {
//-----------------------------------------------------
	super();
	_context=context;
	_url=url;
}
//-----------------------------------------------------
public void setAction(ActionManagerUrlWorker action ){
//-----------------------------------------------------
	_action=action;
};
//-----------------------------------------------------
public void setTypeRequest(NetWorker.TypeRequest type ) {
//-----------------------------------------------------
	_typeRequest=type;
}
//-----------------------------------------------------
public void setObject(Object object){			// передаём сюда любой объект, чтобы знать что с этим объетом произошло
//-----------------------------------------------------
	_object=object;
};
//-----------------------------------------------------
public void startWork(){
//-----------------------------------------------------
	_repSend=0;
	// A zero pause makes the first attempt start at once on a new thread.
	initWork(0);
};
//-----------------------------------------------------
public void setRepeate(boolean rep){	// Если установим повторные запросы в случае ошибки
//-----------------------------------------------------
	_rep=rep;
}
//-----------------------------------------------------
public void setParams(List<NameValuePairApp> _params) {
//-----------------------------------------------------
	this._params = _params;
}
//-----------------------------------------------------
private void initWork(int pause){
//-----------------------------------------------------
	_worker=new NetWorker( _context, _url, _params);
	_worker.setAction(this);
	_worker.setTypeRequest(_typeRequest);
	_worker.sendData(pause);
};
//-----------------------------------------------------
private void releaseWork(){
//-----------------------------------------------------
	if (_worker!=null){
		// Clearing the callback unlinks the finished worker from this manager before a new one is
		// built.
		_worker.setAction(null);
		_worker=null;
	}
};
//---------------------------------------------------
@Override
public void OnNetAnswer(AnswerNet answer) {
//---------------------------------------------------
	if (answer.getCode()==3) {
		if (_action!=null) {
			_action.OnManagerWorkEnd(answer, _object);
		}
		else {
			Loger.ToWrngs("OnGetAnswer: "+answer.getTxt());
		}
	}
	else {
		// With repeats on, a failure is only logged and is not passed to the action until
		// nextAction reaches its limit.
		if (_rep) {
			Loger.ToErrs("Wait for repeat url send: "+answer.getCode()+"=>"+answer.getTxt());
			nextAction(answer);
		}
		else {
			if (_action!=null) {
				_action.OnManagerWorkEnd(answer, _object);
			}
			else {
				Loger.ToWrngs("OnGetAnswerError: "+answer.getTxt());
			}
		};
	};
};
//------------------------------------------------
private void nextAction(AnswerNet answer) {
//------------------------------------------------
	_repSend++;
	// After five failed retries (six attempts in all) the failure is handed to the action; the
	// looper is quit before Looper.loop(), so this worker thread ends.
	if (_repSend>5) {
		if (_action!=null) {
			// the worker thread has usually prepared its looper already
			if (Looper.myLooper() == null)
				Looper.prepare();
			_action.OnManagerWorkEnd(answer, _object);
			Looper.myLooper().quit();
			Looper.loop();
		}
		else {
			Loger.ToWrngs("nextAction limit: "+answer.getTxt());
		};
	}
	else {
		releaseWork();
		// The retry waits 5 seconds, because NetWorker sleeps pause*1000 ms, and runs on its own
		// new thread; this call returns at once, letting the current worker thread finish.
		initWork(5);
	}
};
};
