/*
 * SAX handler that copies the attributes of a client element into a ClientInfo, which
 * ClientConfigFetcher reads once parsing ends.
 */
package com.bravidor.friend;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ClientConfigParser extends DefaultHandler {

    private String currentElement;

    private ClientInfo clientInfo;

    public ClientInfo getClientInfo() {
        return clientInfo;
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
        currentElement = null;
    }

    @Override
    public void startDocument() {
        // A fresh ClientInfo is made at document start, so getClientInfo is non-null after any
        // parse that began, even one with no client element; its fields then stay null.
        clientInfo = new ClientInfo();
    }

    @Override
    public void startElement(String uri, String localName, String name,
            Attributes attributes) {
        // Matches on localName, which is filled in because the factory is namespace-aware; a
        // missing attribute sets its field to null.
        if (localName.equals("client")) {
            clientInfo.setIp(attributes.getValue("ip"));
            clientInfo.setLat(attributes.getValue("lat"));
            clientInfo.setLon(attributes.getValue("lon"));
            clientInfo.setIsp(attributes.getValue("isp"));
        }
        this.currentElement = localName;
    }
}
