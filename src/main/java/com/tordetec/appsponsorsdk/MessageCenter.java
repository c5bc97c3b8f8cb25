package com.tordetec.appsponsorsdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds a list of message hubs picked by index; each one delivers a message to the receiver
 * registered for that message's class.
 */
public class MessageCenter {
    private static MessageCenter sInstance = null;
    
    private static ArrayList<MessageCenter> instances = new ArrayList<MessageCenter> ();
    
    public interface IMessage {
        public String getMessage();
        public Object getObject();
    }
    
    public interface IMessageReciver {
        public void onMessage(IMessage message);
    }
    
    private Map<Class<?>, WeakReference<IMessageReciver>> mReceiverMap = new HashMap<Class<?>, WeakReference<IMessageReciver>>();

    private MessageCenter() {}
    
    /**
     * Only one hub is added per call, so skipping an index, e.g. asking for 2 while only 0 exists,
     * throws IndexOutOfBoundsException.
     */
    public static synchronized MessageCenter getInstance(int position) {
    	if(instances.size() <= position) instances.add(new MessageCenter());
    	return instances.get(position);
    }
    
    public void registerMessageReciver(IMessageReciver reciver, Class<?> clazz) {

    	if (reciver == null || clazz == null)
    		return;
    	
    	synchronized (MessageCenter.class) {
    		WeakReference<IMessageReciver> reciverRaferece = new WeakReference<IMessageReciver>(
    				reciver);
    		// There is one receiver per message class; registering again replaces the earlier one.
    		mReceiverMap.put(clazz, reciverRaferece);
    	}
    }
    
    public void sendMessage(IMessage message) {
    	synchronized (MessageCenter.class) {
    		// Lookup uses the exact runtime class, so a subclass of the message is not delivered
    		// to a receiver registered for its parent.
    		WeakReference<IMessageReciver> reference = mReceiverMap.get(message.getClass());
			if (reference != null) {
				IMessageReciver reciver = reference.get();
				// The receiver is held weakly; after it has been collected, messages are dropped
				// without notice.
				if (reciver != null) {
					// The receiver runs while the class lock is held, so it must not block on
					// another thread that needs this lock.
					reciver.onMessage(message);
				}
			}
    	}
    }
    
}
