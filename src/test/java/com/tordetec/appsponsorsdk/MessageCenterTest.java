package com.tordetec.appsponsorsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MessageCenterTest {

    @Test
    public void messageReachesTheReceiverOfItsExactClassOnly() {
        MessageCenter center = MessageCenter.getInstance(0);
        assertSame(center, MessageCenter.getInstance(0));
        List<String> received = new ArrayList<String>();
        MessageCenter.IMessageReceiver receiver = message -> received.add(message.getMessage());
        center.registerMessageReceiver(receiver, PopupAdActivity.PopupAdMessage.class);

        center.sendMessage(new PopupAdActivity.PopupAdMessage("exact"));
        center.sendMessage(new PopupAdActivity.PopupAdMessage("subclass") {
        });
        assertEquals(Arrays.asList("exact"), received);
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void hubBeyondTheNextIndexIsRefused() {
        MessageCenter.getInstance(Integer.MAX_VALUE);
    }
}
