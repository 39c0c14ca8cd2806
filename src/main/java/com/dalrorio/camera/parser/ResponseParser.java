/*
 * Reads a command reply into a ParsedResponse in one pass over pull-parser events, keeping the
 * most recently opened tag and storing the trimmed text of Status, Value and String elements.
 * Other elements, such as Cmd, are skipped, and a field whose element never appears stays null.
 */
package com.dalrorio.camera.parser;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/**
 * Reads a command reply: {@code <Function><Cmd>N</Cmd><Status>0</Status><Value>v</Value></Function>},
 * a list value standing in {@code <String>a,b,c</String>}.
 */
public class ResponseParser {

    public ParsedResponse parse(InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        ParsedResponse response = new ParsedResponse();
        String tag = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
            } else if (event == XmlPullParser.END_TAG) {
                // Clearing the tag at each end tag keeps the whitespace after a closed element
                // from overwriting the field just read.
                tag = null;
            } else if (event == XmlPullParser.TEXT && tag != null) {
                // If an element appears more than once, its last text wins.
                if ("Status".equals(tag)) {
                    response.code = parser.getText().trim();
                } else if ("Value".equals(tag)) {
                    response.value = parser.getText().trim();
                } else if ("String".equals(tag)) {
                    response.list = parser.getText().trim();
                }
            }
        }
        return response;
    }

    public static class ParsedResponse {
        private String code;
        private String value;
        private String list;

        public String getCode() {
            return code;
        }

        public String getValue() {
            return value;
        }

        public String getList() {
            return list;
        }
    }
}
