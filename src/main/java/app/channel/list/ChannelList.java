/*
 * Splits an insertion-ordered map of channels to their program lists into two parallel lists, so
 * channels.get(i) and programs.get(i) belong together, and logs each channel's name and url on
 * construction.
 */
package app.channel.list;

import app.epg.EpgFlag;
import app.channel.model.Channel;
import app.channel.model.Program;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ChannelList implements EpgFlag {

    public List<Channel> channels;
    public List<List<Program>> programs;

    public ChannelList(LinkedHashMap<Channel, List<Program>> data) {

        channels = new ArrayList<Channel>(data.keySet());
        programs = new ArrayList<List<Program>>(data.values());

        for (Channel c : data.keySet()) {
            System.out.println("CHANNEL: " + c.name + " / " + c.url);
        }
    }

    public int count() {
        return channels.size();
    }
}
