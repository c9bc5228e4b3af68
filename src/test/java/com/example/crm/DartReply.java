package com.example.crm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.example.crm.flutter.Constant;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The Dart side's end of a call on the app's channel: what the Java side answered, if it has. As
 * with Flutter's, a second answer throws.
 */
class DartReply implements MethodChannel.Result {
    boolean answered;
    Object value;
    String errorCode;
    String errorMessage;
    boolean notImplemented;

    /**
     * Starts the app's activity as Android does. FileProvider keeps the folders it first saw in a
     * static cache, and Robolectric gives each test new folders, so the cache is emptied first.
     */
    static MainActivity launch() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Sends the call as the Dart side does and runs what it posted to the main thread.
     */
    static DartReply call(MainActivity activity, String method, Object arguments) {
        DartReply reply = new DartReply();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .send(Constant.FLUTTER_CHANNEL, new MethodCall(method, arguments), reply);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /**
     * Runs what background threads post to the main thread until done holds or the time is up.
     */
    static boolean idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    private void answer() {
        if (answered) {
            throw new IllegalStateException("Reply already submitted");
        }
        answered = true;
    }

    @Override
    public void success(Object result) {
        answer();
        value = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        answer();
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public void notImplemented() {
        answer();
        notImplemented = true;
    }

    @Override
    public String toString() {
        if (!answered) {
            return "no reply yet";
        }
        if (notImplemented) {
            return "not implemented";
        }
        return errorCode != null ? "error " + errorCode + ": " + errorMessage : "success " + value;
    }
}
