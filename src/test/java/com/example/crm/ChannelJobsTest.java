package com.example.crm;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {
    private MainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void setClipboardPutsTheTextOnTheClipboard() {
        DartReply reply = DartReply.call(activity, "setClipboard", "客户电话 13800138000");

        assertEquals(true, reply.value);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("客户电话 13800138000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
