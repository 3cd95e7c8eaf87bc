package com.renrenor.batamciti;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Message;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * loopj 1.4.4 posts a reply to the main looper through a handler that holds the response handler
 * only weakly, so a garbage collection before the looper runs (frequent under Robolectric) drops
 * the reply. Here a handler is held from its first message until its finish message is handled.
 * Registered in robolectric.properties with instrumentedPackages = com.loopj.android.http.
 */
@Implements(AsyncHttpResponseHandler.class)
public class ShadowLoopjReplies {
    private static final Set<Object> IN_FLIGHT = Collections.synchronizedSet(new HashSet<Object>());

    @RealObject private AsyncHttpResponseHandler real;

    @Implementation
    protected void sendMessage(Message msg) {
        IN_FLIGHT.add(real);
        reflector(Real.class, real).sendMessage(msg);
    }

    @Implementation
    protected void handleMessage(Message msg) {
        reflector(Real.class, real).handleMessage(msg);
        if (msg.what == 3) IN_FLIGHT.remove(real); // FINISH_MESSAGE
    }

    @ForType(AsyncHttpResponseHandler.class)
    interface Real {
        @Direct void sendMessage(Message msg);

        @Direct void handleMessage(Message msg);
    }
}
