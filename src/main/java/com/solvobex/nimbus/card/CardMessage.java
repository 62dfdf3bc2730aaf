/*
 * Defines two card events, each holding a message code and a synchronized list of Android
 * Handlers. send posts a Message with that code and an optional Bundle to each registered handler.
 * addHandler replaces whatever was registered, so each constant holds at most one handler at a
 * time.
 */
package com.solvobex.nimbus.card;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum CardMessage {
	CARD_DELETED(1), CARD_EDITED(2);
	
	public final int code;
	
	private final List<Handler> handlers;
	
	private CardMessage(int code) {
		this.code = code;
		this.handlers = Collections.synchronizedList(new ArrayList<Handler>());
	}
	
	public void addHandler(Handler handler){
		synchronized (handlers) {
			if (handlers.isEmpty()){
				handlers.add(handler);
			}
			else{
				handlers.clear();
				handlers.add(handler);
			}
		}
	}
	
	public void clearHandlers(){
		synchronized(handlers){
			handlers.clear();
		}
	}
	
	public void removeHandler(Handler handler){
		synchronized (handlers){
			handlers.remove(handler);
		}
	}
	
	public void send(Bundle data){
		// The lock is held for the whole loop, so a concurrent clear or remove cannot shrink the
		// list between size() and get(i). The same Bundle object is passed to every message.
		synchronized (handlers){
			int size = handlers.size();
			for (int i=0; i<size; i++){
				Message message = Message.obtain(handlers.get(i), code);
				if (data != null)
					message.setData(data);
				message.sendToTarget();
			}
		}
	}
}
