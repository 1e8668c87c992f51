package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

/**
 * Stand-in for the obfuscated support-library notification class: its builder b hands on to
 * android.app.Notification.Builder.
 */
public class s {

    public static class b {
        private final Notification.Builder builder;

        public b(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        /** Small icon. */
        public b a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Ticker text. */
        public b c(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        /** Time shown. */
        public b a(long when) {
            builder.setWhen(when);
            return this;
        }

        /** Title. */
        public b a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Text. */
        public b b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Content intent. */
        public b a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Sound. */
        public b a(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        /** Defaults such as Notification.DEFAULT_VIBRATE. */
        public b b(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        public Notification a() {
            return builder.build();
        }
    }
}
