/*
 * Turns an XMLTV string into per-channel programme lists and passes them to a callback. A first
 * pass over every programme element builds Program entries in programBits, keyed by channel id. It
 * uses lastPrograms (the last title per id) and lastTimes (the last start per id) to merge or
 * replace neighbouring entries. A second pass over the channel elements builds Channel objects and
 * moves each id's list into channelPrograms. The four maps belong to the caller and persist across
 * calls, so lists for ids that have no channel element stay pending for a later call.
 */
package app.epg;

import java.io.ByteArrayInputStream;
import java.sql.Time;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import app.channel.model.Channel;
import app.channel.model.Program;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EpgXmltvParser {

    public interface XmltvParseCallback {
        void onParsed(LinkedHashMap<Channel, List<Program>> channelPrograms);
    }

    /**
     * sdf must be able to parse the start and stop attributes exactly as they appear. The callback
     * runs exactly once, with channelPrograms, whether parsing succeeds or fails.
     */
    public static void parseProgrammes(DateFormat sdf, LinkedHashMap lastPrograms, LinkedHashMap programBits, LinkedHashMap lastTimes, LinkedHashMap channelPrograms, XmltvParseCallback callback, int responseCode, String xmltv) {

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities where the parser supports these features
        try {
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
            // feature not supported by this parser
        }
        try {


            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

            // Concatenating with an empty string turns a null xmltv into the text "null". That
            // text fails to parse and ends up in the catch block.
            Document document = dBuilder.parse(new ByteArrayInputStream((xmltv+"").getBytes("UTF-8")));
            Element root = document.getDocumentElement();

            // This matches programme elements anywhere in the document, in document order, so
            // entries are handled in the order they appear.
            NodeList nodes = document.getElementsByTagName("programme");


            System.out.println("COUNT: " + nodes.getLength());

            for (int t = 0; t < nodes.getLength(); t++) {
                Node node = nodes.item(t);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    // Each programme needs a title child. Without one, the exception ends the
                    // whole parse and the callback gets only what was collected before.
                    String title = element.getElementsByTagName("title").item(0).getTextContent();
                    String[] bitsStart = element.getAttribute("start").split(" ");
                    String[] bitsEnd = element.getAttribute("stop").split(" ");
                    String tvgId = element.getAttribute("channel");

                    // A start or stop value that sdf cannot parse throws a ParseException, which
                    // aborts the whole parse.
                    Time startTime = new Time(sdf.parse(element.getAttribute("start")).getTime());
                    Time endTime = new Time(sdf.parse(element.getAttribute("stop")).getTime());

                    // If this channel's previous programme had the same title, the two are merged.
                    // The new entry takes the earlier start, and the old entry is dropped.
                    // Example: News 10:00–10:30 followed by News 10:30–11:00 becomes a single News
                    // 10:00–11:00 entry. lastPrograms and programBits are always filled and
                    // cleared together, so the list exists here.
                    if (lastPrograms.containsKey(tvgId) && ((String)lastPrograms.get(tvgId)).equals(title)) {
                        startTime = new Time(((Program) ((List)programBits.get(tvgId)).get(((List)programBits.get(tvgId)).size()-1)).startMillis);
                        ((List)programBits.get(tvgId)).remove(((List)programBits.get(tvgId)).size()-1);
                    }
                    else if (lastTimes.containsKey(tvgId) && ((Long) lastTimes.get(tvgId)).equals(startTime.getTime())) {
                        ((List)programBits.get(tvgId)).remove(((List)programBits.get(tvgId)).size()-1);
                    }


                    Program bit = new Program(startTime.getTime(), endTime.getTime(), title);

                    // These values are recorded after any merge, so a run of three or more
                    // same-title entries keeps folding into the first start.
                    lastPrograms.put(tvgId, title);
                    lastTimes.put(tvgId, startTime.getTime());

                    // Entries are appended in document order, and a list is created for a channel
                    // id the first time it is seen.
                    if (programBits.containsKey(tvgId))
                        ((List) programBits.get(tvgId)).add(bit);
                    else {
                        List<Program> list = new ArrayList<>();
                        list.add(bit);
                        programBits.put(tvgId, list);
                    }

                    if (tvgId.equals("TeleMadrid"))
                        System.out.println("EVENT: " + title + " / " + tvgId + " / " + startTime);

                }
            }

            LinkedHashMap<Channel, List<Program>> map = new LinkedHashMap<>();
            NodeList nList = document.getElementsByTagName("channel");


            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node node = nList.item(temp);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    String tvgId = element.getAttribute("id");
                    // Channels without an id are skipped and never receive programmes.
                    if (tvgId.isEmpty())
                        continue;
                    // A channel without a display-name child throws here and ends the parse.
                    String channelName =  element.getElementsByTagName("display-name").item(0).getTextContent();

                    // The icon is optional; when no icon element exists, the value stays an empty
                    // string.
                    String icon = "";
                    if(element.getElementsByTagName("icon").getLength() > 0) {
                        Element elementIcon =  (Element)element.getElementsByTagName("icon").item(0);
                        icon = elementIcon.getAttribute("src");
                    }


                    Channel channel = new Channel(tvgId, channelName, icon);


                    // The key lookup goes through Channel's equals and hashCode. If an equal
                    // channel is already present, this id's list stays in programBits untouched.
                    if (programBits.containsKey(tvgId) && !channelPrograms.containsKey(channel)) {
                        channelPrograms.put(channel, programBits.get(tvgId));
                        System.out.println("data: " +  tvgId + " / " + ((List)programBits.get(tvgId)).size());
                        programBits.remove(tvgId);
                        // The merge state goes with the list, so a later call starts a new list.
                        lastPrograms.remove(tvgId);
                        lastTimes.remove(tvgId);
                    }

                }
            }

            // The callback receives the caller's accumulated map, not the local map built above.
            callback.onParsed(channelPrograms);

        } catch (Exception e) {
            // Any failure is printed, and the callback still gets what was collected so far.
            e.printStackTrace();
            callback.onParsed(channelPrograms);
        }


    }

}
