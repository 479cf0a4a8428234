package app.channel.model;

public class Channel {
    public final String key;
    public final String name;
    public final String url;

    public Channel(String key, String name, String url) {
        this.key = key;
        this.name = name;
        this.url = url;
    }

}
