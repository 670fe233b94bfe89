/*
 * Collects string key/value pairs and serialises them as one JSON object inside a file_customvalue
 * tag, which is appended to an action's XML reply. Entries go into a HashMap, so a repeated key
 * keeps only its last value.
 */
package com.gardevio.transfer;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class GardevioCustomValue {

    /**
     * The map is handed out by reference through getCustomValue, so entries added there are
     * emitted too. Keys and values must be strings because they are cast when serialised.
     */
    protected Map customValue = new HashMap();

    public GardevioCustomValue() {
    }

    public GardevioCustomValue(String key, String value) {
        this.customValue.put(key, value);
    }

    public void setCustomValue(String key, String value) {
        this.customValue.put(key, value);
    }

    public Map getCustomValue() {
        return this.customValue;
    }

    /**
     * Returns an empty string when there are no entries, so callers can append the result
     * unconditionally. Otherwise {a=1} gives <file_customvalue>{"a":"1"}</file_customvalue> plus a
     * newline.
     */
    public String getCustomValueToString() {
        String xml = new String();

        if (!this.customValue.isEmpty()) {
            JSONObject jsonCustomValue = new JSONObject();

            Iterator iter = this.customValue.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                jsonCustomValue.put((String) entry.getKey(),
                        (String) entry.getValue());
            }

            xml = "<file_customvalue>" + jsonCustomValue.toString() +
                    "</file_customvalue>\n";

            return xml;
        }

        return xml;
    }

    public void run(HttpServletResponse response) throws IOException {

        String xml = this.getCustomValueToString();

        PrintWriter out = response.getWriter();

        out.println(xml);
    }

}
