/*
 * Pulls the file names out of the list XML in one pass over pull-parser events, keeping the most
 * recently opened tag so that text can be matched to it. An Entry starts at each File start tag,
 * takes its name from NAME text and is added at the File end tag; FPATH and any other text is read
 * but not kept.
 */
package com.dalrorio.camera.parser;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the file list: {@code <LIST><ALLFile><File><NAME>n</NAME><FPATH>p</FPATH></File>...}.
 */
public class ListParser {

    public List<Entry> parse(InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        List<Entry> entries = new ArrayList<>();
        Entry entry = null;
        String tag = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
                if ("File".equals(tag)) {
                    entry = new Entry();
                }
            } else if (event == XmlPullParser.END_TAG) {
                // An entry is added only when its File end tag arrives, so a File left unclosed at
                // the end of the input is dropped, while a File with no NAME is added with a null
                // name.
                if ("File".equals(parser.getName()) && entry != null) {
                    entries.add(entry);
                    entry = null;
                }
                // Clearing the tag after every end tag keeps the whitespace between elements from
                // being taken as a name.
                tag = null;
            } else if (event == XmlPullParser.TEXT && entry != null) {
                if ("NAME".equals(tag)) {
                    entry.name = parser.getText().trim();
                }
            }
        }
        return entries;
    }

    public static class Entry {
        private String name;

        public String getName() {
            return name;
        }
    }
}
