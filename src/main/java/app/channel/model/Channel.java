/*
 * Immutable channel record of a key, a display name and a stream url, whose identity in maps and
 * sets rests on the key alone.
 */
package app.channel.model;

public class Channel {
    public final String key;
    public final String name;
    public final String url;

    /**
     * The key must not be null, since equals and hashCode both call methods on it.
     */
    public Channel(String key, String name, String url) {
        this.key = key;
        this.name = name;
        this.url = url;
    }

    /** Channels are the same when their ids (key) are. */
    @Override
    public boolean equals(Object other) {
        return other instanceof Channel && key.equals(((Channel) other).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

}
