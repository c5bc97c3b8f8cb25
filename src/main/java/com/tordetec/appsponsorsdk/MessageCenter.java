/*
 * Routes each message to at most one receiver, chosen by the message's class, with numbered hub
 * instances kept in a static list. sendMessage looks up the exact runtime class, so a subclass
 * message does not reach a receiver registered for its parent. Receivers are held weakly, so once
 * a receiver is garbage-collected its messages are silently dropped. Registration and sending
 * share one class-wide lock.
 */
package com.tordetec.appsponsorsdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MessageCenter {
    private static MessageCenter sInstance = null;
    
    private static ArrayList<MessageCenter> instances = new ArrayList<MessageCenter> ();
    
    public interface IMessage {
        public String getMessage();
        public Object getObject();
    }
    
    public interface IMessageReceiver {
        public void onMessage(IMessage message);
    }
    
    private Map<Class<?>, WeakReference<IMessageReceiver>> mReceiverMap = new HashMap<Class<?>, WeakReference<IMessageReceiver>>();

    private MessageCenter() {}
    
    public static synchronized MessageCenter getInstance(int position) {
    	// Creates one instance when position is not yet in the list, so position 0 on an empty
    	// list makes and returns the first.
    	if(instances.size() <= position) instances.add(new MessageCenter());
    	return instances.get(position);
    }
    
    public void registerMessageReceiver(IMessageReceiver receiver, Class<?> clazz) {

    	if (receiver == null || clazz == null)
    		return;
    	
    	synchronized (MessageCenter.class) {
    		WeakReference<IMessageReceiver> receiverReference = new WeakReference<IMessageReceiver>(
    				receiver);
    		// Registering again for the same class replaces the previous receiver.
    		mReceiverMap.put(clazz, receiverReference);
    	}
    }
    
    public void sendMessage(IMessage message) {
    	synchronized (MessageCenter.class) {
    		WeakReference<IMessageReceiver> reference = mReceiverMap.get(message.getClass());
			if (reference != null) {
				IMessageReceiver receiver = reference.get();
				if (receiver != null) {
					receiver.onMessage(message);
				}
			}
    	}
    }
    
}
