/*
 * Immutable program entry: a title with its start and end times held as millisecond longs.
 */
package app.channel.model;

public class Program {
    public final long startMillis;
    public final long endMillis;
    public final String title;

    public Program(long startMillis, long endMillis, String title) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.title = title;
    }
}
