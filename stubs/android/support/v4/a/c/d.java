/*
 * Stand-in for the support library's notification builder, which the service names by its shrunk
 * name (android.support.v4.a.c.d) that no package serves. It holds only the members that
 * OrientationService calls and hands each one on to android.app.Notification.Builder.
 */
package android.support.v4.a.c;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class d {
    private final Notification.Builder builder;

    public d(Context context) {
        builder = new Notification.Builder(context);
    }

    /** The small icon. */
    public d a(int icon) {
        builder.setSmallIcon(icon);
        return this;
    }

    /** The content intent. */
    public d a(PendingIntent intent) {
        builder.setContentIntent(intent);
        return this;
    }

    /** Ongoing. */
    public d a(boolean ongoing) {
        builder.setOngoing(ongoing);
        return this;
    }

    /** The priority. */
    public d b(int priority) {
        builder.setPriority(priority);
        return this;
    }

    /** Builds the notification. */
    public Notification a() {
        return builder.build();
    }
}
