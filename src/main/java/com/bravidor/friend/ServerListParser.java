/*
 * SAX handler that builds one Server per server element from its attributes and collects them in
 * document order for ServerListManager.
 */
package com.bravidor.friend;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ServerListParser extends DefaultHandler {

    private String currentElement;
    private Server currentServer;

    /**
     * Not cleared in startDocument, so parsing twice with one instance appends to this list;
     * ServerListManager creates a new parser per fetch.
     */
    private final List<Server> servers = new ArrayList<Server>();

    /**
     * Returns the live list, not a copy, and ServerListManager then sorts it in place.
     */
    public List<Server> getServers() {
        return servers;
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        super.endElement(uri, localName, name);
        if (localName.equals("server")) {
            // A server without an id is dropped; currentServer then stays set until the next
            // server element replaces it.
            if (!TextUtils.isEmpty(currentServer.getId())) {
                servers.add(currentServer);
                currentServer = null;
            }
        }
        currentElement = null;
    }

    @Override
    public void startDocument() {
    }

    @Override
    public void startElement(String uri, String localName, String name,
            Attributes attributes) {
        // The cc attribute feeds the country code; any missing attribute leaves its field null.
        if (localName.equals("server")) {
            currentServer = new Server();
            currentServer.setUrl(attributes.getValue("url"));
            currentServer.setLat(attributes.getValue("lat"));
            currentServer.setLon(attributes.getValue("lon"));
            currentServer.setName(attributes.getValue("name"));
            currentServer.setCountry(attributes.getValue("country"));
            currentServer.setCountryCode(attributes.getValue("cc"));
            currentServer.setSponsor(attributes.getValue("sponsor"));
            currentServer.setId(attributes.getValue("id"));
            currentServer.setHost(attributes.getValue("host"));
        }
        this.currentElement = localName;
    }

}
