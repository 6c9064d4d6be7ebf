package com.fenletor.gomenu;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The host's part of delivering broadcasts to registered receivers: Android hands onReceive the
 * Context the receiver was registered on (an Activity's receivers get the Activity), which the
 * app's status-bar receivers cast to Activity. Robolectric 4.18 hands the ContextImpl beneath it
 * (sticky intents at registration) or the sender's Context (later broadcasts). With
 * robolectric.createActivityContexts set (each Activity its own ContextImpl, as on Android), these
 * two shadows register receivers with the outer Context and deliver with it.
 */
public final class HostReceivers {
    private HostReceivers() {
    }

    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class RegisteringContext extends ShadowContextImpl {
        @RealObject
        private Context contextImpl;

        @Implementation
        protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
            return registerReceiver(receiver, filter, null, null, 0);
        }

        @Implementation
        protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
            return registerReceiver(receiver, filter, null, null, flags);
        }

        @Implementation
        protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler scheduler) {
            return registerReceiver(receiver, filter, permission, scheduler, 0);
        }

        @Implementation
        protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler scheduler, int flags) {
            Context outer = ReflectionHelpers.callInstanceMethod(contextImpl, "getOuterContext");
            return ReflectionHelpers.callInstanceMethod(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "registerReceiver",
                    ClassParameter.from(BroadcastReceiver.class, receiver), ClassParameter.from(IntentFilter.class, filter),
                    ClassParameter.from(String.class, permission), ClassParameter.from(Handler.class, scheduler),
                    ClassParameter.from(int.class, flags), ClassParameter.from(Context.class, outer));
        }
    }

    @Implements(BroadcastReceiver.class)
    public static class RegisteredReceiver extends ShadowBroadcastReceiver {
        @RealObject
        private BroadcastReceiver realReceiver;

        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            Context registered = context;
            for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
                if (w.broadcastReceiver == realReceiver) {
                    registered = w.context;
                }
            }
            super.onReceive(registered, intent, abort);
        }
    }
}
