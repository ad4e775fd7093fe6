/*
 * Adapts a typed Consumer into a Hub subscriber. Each event the subscriber receives goes through
 * dispatchEvent, which takes the event's data and passes it to the consumer. Any exception there
 * is logged as a warning naming the event type instead of propagating.
 */
package unnamed;

import android.util.Log;

import androidx.annotation.NonNull;

import com.amplifyframework.core.Consumer;
import com.amplifyframework.hub.HubEvent;
import com.amplifyframework.hub.HubSubscriber;

public final class HubSubscriberFactory {

    public static <T extends HubEvent.Data> HubSubscriber createSubscriber(@NonNull Consumer<T> consumer) {
        return event -> dispatchEvent(consumer, event);
    }

    public static void dispatchEvent(Consumer consumer, HubEvent hubEvent) {
        // The catch covers both the cast and the consumer's own work, so one failing event does
        // not escape to the Hub.
        try {
            consumer.accept((HubEvent.Data) hubEvent.getData());
        } catch (Exception ex) {
            Log.w(
                    "amplify:aws-hub",
                    StringBuilderCreator.startBuilder("Unable to cast event data for event type ")
                            .append(hubEvent.getName())
                            .toString(),
                    ex);
        }
    }
}
