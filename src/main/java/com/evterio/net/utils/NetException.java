/*
 * Wraps a network failure and turns it into a user-facing message picked from string resources by
 * the cause's type, keeping the caller's message when no check matches. The constructor runs its
 * type checks one after another, so a later match overwrites an earlier one. getMessage returns
 * the chosen text, or a fixed default when none is set.
 */
package com.evterio.net.utils;

import android.content.Context;
import android.util.Log;

import com.evterio.access.R;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class NetException extends Exception {
	
	private static final long serialVersionUID = -186398609309963910L;
	/**
	 * The original cause, kept for callers that need more than the message text.
	 */
	private Exception e;
	private String message;
	
	public NetException(Context context, Exception e, String message) {
		super(message);
		this.e =e;
		
		this.message= message;
		// With a null cause the caller's message stays as given.
		if(e != null) {
			Log.i("typeRequest","NetException-------"+e);
			if(e instanceof ClientProtocolException)
                this.message=context.getResources().getString(R.string.progress_set_net_txt);
			
			if(e instanceof SocketTimeoutException)
                this.message=context.getResources().getString(R.string.progress_timeout_txt);
			
			if(e instanceof ConnectTimeoutException)
                this.message=context.getResources().getString(R.string.progress_net_error_txt);
			
			// HttpHostConnectException is also a SocketException, so the checks here and below
			// both match it too, and the last one leaves progress_net_error_txt.
			if(e instanceof HttpHostConnectException)
                this.message=context.getResources().getString(R.string.progress_service_error_txt);
			
			if(e instanceof SocketException)
                this.message=context.getResources().getString(R.string.progress_net_error_txt);
			
			if(e instanceof HttpHostConnectException)
                this.message=context.getResources().getString(R.string.progress_net_error_txt);
		}
	}
	
	public Exception getE() {
		return e;
	}

	public void setE(Exception e) {
		this.e = e;
	}
	
	@Override
	public String getMessage() {
		// Also covers a null set later through setMessage, not only one passed to the constructor.
		if( message == null ) {
            message="网络返回出错!";
		}
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
