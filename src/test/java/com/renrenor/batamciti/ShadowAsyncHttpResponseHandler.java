/*
 * Robolectric shadow that keeps every AsyncHttpResponseHandler whose request starts in a static
 * list. It then runs the real sendStartMessage through a @Direct reflector, so the handler's own
 * behaviour stays unchanged. reset, as the shadow's resetter, empties the list between tests and
 * releases the handlers.
 */
package com.renrenor.batamciti;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * loopj's reply messages reach their response handler through a weak reference only; on a device
 * the main thread takes them at once, but a test idles its main looper now and then, and a
 * garbage collection in between drops the reply (the screen then waits for ever). The handlers of
 * the requests a test starts are held here until the test ends.
 */
@Implements(value = AsyncHttpResponseHandler.class, isInAndroidSdk = false)
public class ShadowAsyncHttpResponseHandler {
    /**
     * Start messages may be sent from request threads, so the list is synchronized.
     */
    private static final List<AsyncHttpResponseHandler> HELD = Collections.synchronizedList(new ArrayList<>());

    @RealObject
    private AsyncHttpResponseHandler real;

    @Implementation
    public final void sendStartMessage() {
        // Added before the real call, so the handler stays strongly reachable from the moment its
        // start message goes out.
        HELD.add(real);
        // @Direct runs the original method body rather than this shadow method again, which would
        // recurse.
        reflector(Real.class, real).sendStartMessage();
    }

    @Resetter
    public static void reset() {
        HELD.clear();
    }

    @ForType(AsyncHttpResponseHandler.class)
    interface Real {
        @Direct
        void sendStartMessage();
    }
}
