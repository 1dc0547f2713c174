/*
 * Collects cameras from a SAX parse into manager.resolvedCams. startElement opens a fresh
 * Dictionary at each camera element and passes every attribute through field(). endElement passes
 * the text gathered since the last start tag. A camera is added only if some field supplied a
 * camURL.
 */
package app.core2;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import plist.Dictionary;

/**
 * Webcam feeds in plain XML: each camera/webcam/cam/item element is one camera, described by its
 * attributes or child elements (name|title, image|imageUrl|url|src, stream|video|streamingUrl).
 */
public final class CameraXmlHandler extends DefaultHandler {
    public final CamManager manager;
    /**
     * The camera being built; it is null outside a camera element, so field() ignores attributes
     * and text found there.
     */
    private Dictionary camera;
    /**
     * The text is reset at each start tag and nulled at each end tag, so a parent's text is
     * dropped once a child has closed; only leaf elements deliver text.
     */
    private StringBuilder text;

    public CameraXmlHandler(CamManager manager) {
        this.manager = manager;
    }

    private static boolean isCamera(String name) {
        String n = name.toLowerCase();
        return n.equals("camera") || n.equals("webcam") || n.equals("cam") || n.equals("item");
    }

    private void field(String name, String value) {
        if (camera == null || value == null || value.trim().isEmpty()) return;
        String n = name.toLowerCase(), v = value.trim();
        // A key set twice keeps the last value, and attributes come before child text. Stream
        // values containing m3u8 become videoURL, all others controlURL.
        if (n.equals("name") || n.equals("title")) camera.put(v, "name");
        else if (n.equals("image") || n.equals("imageurl") || n.equals("url") || n.equals("src") || n.equals("staticimageurl"))
            camera.put(v, "camURL");
        else if (n.equals("stream") || n.equals("video") || n.equals("streamingurl"))
            camera.put(v, v.contains("m3u8") ? "videoURL" : "controlURL");
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = localName.isEmpty() ? qName : localName;
        // A nested camera element replaces the one in progress, so the outer camera's fields are
        // lost.
        if (isCamera(name)) camera = new Dictionary();
        for (int i = 0; i < attributes.getLength(); i++) {
            field(attributes.getLocalName(i).isEmpty() ? attributes.getQName(i) : attributes.getLocalName(i), attributes.getValue(i));
        }
        text = new StringBuilder();
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (text != null) text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = localName.isEmpty() ? qName : localName;
        if (isCamera(name)) {
            // The camera element's own text is never passed to field().
            if (camera != null && camera.getString("camURL") != null) manager.resolvedCams.add(camera);
            camera = null;
        } else if (text != null) {
            field(name, text.toString());
        }
        text = null;
    }
}
