package com.tordetec.appsponsorsdk;

import static org.junit.Assert.assertEquals;

import com.tordetec.Loop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTaskTest {

    @Test
    public void imageComesWithItsOwnUrlWhenALaterOneFails() {
        String image = "https://bidder.adnetwork.example/image.png?w=4&h=4&color=1565C0";
        String[] done = new String[1];
        new ImageCacheTask((imageUrl, encoded) -> done[0] = imageUrl).execute(image, "https://bidder.adnetwork.example/missing");
        Loop.until("the callback", () -> done[0] != null);
        assertEquals(image, done[0]);
    }
}
