// Stand-in for org.jpos.iso.packager.GenericPackager (jPOS), written from this project's callers.
package org.jpos.iso.packager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jpos.iso.ISOAmount;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOPackager;
import org.jpos.iso.ISOUtil;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Packs messages into the XML wire form, e.g.
 * {@code <isomsg><field id="0" value="2100"/><field id="55" value="9F26.." type="binary"/><isomsg id="43"><field id="2" value=".."/></isomsg></isomsg>}.
 * The definition ({@code jar:resource}, read from the classpath) lists, as nested
 * {@code <field id=".." type="amount|binary|composite">} elements, the fields that are not plain:
 * on unpack amounts (CMF CCCE+12 digits) become ISOAmount and binary fields (hex) byte[].
 */
public class GenericPackager implements ISOPackager {
    private final Map<String, String> types = new HashMap<>();

    public GenericPackager(String url) throws ISOException {
        // Only classpath resources are read here, with a leading "jar:" stripped. jPOS
        // GenericPackager reads a "jar:" name from the classpath and any other name as a file
        // path.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(url.replaceFirst("^jar:", ""))) {
            if (in == null)
                throw new ISOException("packager definition not found: " + url);
            define(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement(), "");
        } catch (ISOException e) {
            throw e;
        } catch (Exception e) {
            throw new ISOException("can't load " + url, e);
        }
    }
    private void define(Element e, String prefix) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element f = (Element) n;
                types.put(prefix + f.getAttribute("id"), f.getAttribute("type"));
                define(f, prefix + f.getAttribute("id") + ".");
            }
        }
    }

    /**
     * The wire form is the XML text written by ISOMsg.dump. jPOS GenericPackager instead packs a
     * bitmapped ISO-8583 image built from the field packager classes in its definition.
     */
    public byte[] pack(ISOMsg m) throws ISOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        m.dump(new PrintStream(b, false, StandardCharsets.UTF_8), "");
        return b.toByteArray();
    }

    public void unpack(ISOMsg m, byte[] b) throws ISOException {
        try {
            unpack(m, DocumentBuilderFactory.newInstance().newDocumentBuilder()
              .parse(new ByteArrayInputStream(b)).getDocumentElement(), "");
        } catch (ISOException e) {
            throw e;
        } catch (Exception e) {
            throw new ISOException("invalid message: " + e.getMessage(), e);
        }
    }
    private void unpack(ISOMsg m, Element e, String prefix) throws ISOException {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element))
                continue;
            Element f = (Element) n;
            int id = Integer.parseInt(f.getAttribute("id"));
            String path = prefix + id, value = f.getAttribute("value");
            String type = types.getOrDefault(path, "");
            if ("isomsg".equals(f.getTagName())) {
                ISOMsg inner = new ISOMsg(id);
                unpack(inner, f, path + ".");
                m.set(inner);
            } else if ("amount".equals(type))
                m.set(new ISOAmount(id, value));
            else if ("binary".equals(type) || "binary".equals(f.getAttribute("type")))
                m.set(id, ISOUtil.hex2byte(value));
            else
                m.set(id, value);
        }
    }
}
