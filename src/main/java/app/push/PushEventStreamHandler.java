/*
 * Holds the current Flutter event sink for the push event channel. onListen stores the sink and
 * onCancel clears it. sendEvent forwards a string to that sink, does nothing when no sink is
 * attached, and swallows delivery errors.
 */
package app.push;

import io.flutter.plugin.common.EventChannel;

public final class PushEventStreamHandler implements EventChannel.StreamHandler {
    public final String TAG = "Push_PushNotificationEventStreamHandler";
    public EventChannel.EventSink eventSink;

    @Override
    public void onListen(Object arguments, EventChannel.EventSink sink) {
        this.eventSink = sink;
    }

    @Override
    public void onCancel(Object arguments) {
        this.eventSink = null;
    }

    public final EventChannel.EventSink getEventSink() {
        return this.eventSink;
    }

    public final void sendEvent(String event) {
        // The field is copied to a local so the null check and the success call use the same sink
        // even if onCancel clears the field in between.
        EventChannel.EventSink eventSink = this.eventSink;
        if (eventSink == null) {
            return;
        }

        try {
            eventSink.success(event);
        } catch (Exception e) {
            // delivery failures are ignored
        }

    }

    public final void setEventSink(EventChannel.EventSink eventSink) {
        this.eventSink = eventSink;
    }
}
