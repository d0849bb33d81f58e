/*
 * STAND-IN part of the native OrbiEdge engine (see OrbiedgeEngine): a class as the engine holds it after
 * class_create, that is its fields (<mst><fie id adr><dat typ/></fie>) and how a field's value goes to and
 * comes from the bytes exchanged with a device. Not project code.
 */
package com.pridavex.stubs.engine;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.pridavex.library.utils.CommonUtil;
import com.pridavex.orbitrack.library.utils.ApplicationUtils;

final class EngineClass {

    final int id;
    private final Map<String, Field> fields = new HashMap<>();

    private EngineClass(int id) {
        this.id = id;
    }

    Field field(String name) {
        return fields.get(name);
    }

    /** Reads a <cla id=".."> element; throws IllegalArgumentException when it cannot be used. */
    static EngineClass parse(Element cla) {
        EngineClass cls = new EngineClass(Integer.parseInt(cla.getAttribute("id").trim()));
        NodeList msts = cla.getElementsByTagName("mst");
        if (msts.getLength() > 0) {
            NodeList fies = ((Element) msts.item(0)).getElementsByTagName("fie");
            for (int i = 0; i < fies.getLength(); i++) {
                Element fie = (Element) fies.item(i);
                String name = fie.getAttribute("id");
                if (name.isEmpty()) {
                    continue;
                }
                String adr = fie.getAttribute("adr").trim();
                String typ = "hex";
                boolean scaled = false;
                NodeList dats = fie.getElementsByTagName("dat");
                if (dats.getLength() > 0) {
                    Element dat = (Element) dats.item(0);
                    if (!dat.getAttribute("typ").isEmpty()) {
                        typ = dat.getAttribute("typ");
                    }
                    scaled = number(dat, "Vu0") != number(dat, "VuMax");
                }
                cls.fields.put(name, new Field(name, adr.isEmpty() ? 0 : Integer.parseInt(adr, 16), typ, scaled));
            }
        }
        return cls;
    }

    private static float number(Element dat, String tag) {
        NodeList list = dat.getElementsByTagName(tag);
        return list.getLength() == 0 ? 0f : Float.parseFloat(list.item(0).getTextContent().trim());
    }

    static final class Field {
        final String name;
        final int adr;
        final String typ;
        private static final Set<String> NUMBERS = new HashSet<>(Arrays.asList(
                "uint8", "uint16", "uint32", "int8", "int16", "int32", "flo"));

        /** Vu0 != VuMax: the client reads the value as a float whatever typ says. */
        final boolean scaled;

        Field(String name, int adr, String typ, boolean scaled) {
            this.name = name;
            this.adr = adr;
            this.typ = typ;
            this.scaled = scaled;
        }

        String adrHex() {
            return String.format("%04X", adr);
        }

        /** Bytes written for a wcl/wgn p1 text. */
        byte[] encode(String text) {
            String value = text.trim();
            switch (typ) {
                case "uint8": case "int8":
                    return littleEndian(Long.parseLong(value), 1);
                case "uint16": case "int16":
                    return littleEndian(Long.parseLong(value), 2);
                case "uint32": case "int32":
                    return littleEndian(Long.parseLong(value), 4);
                case "flo":
                    return littleEndian(Float.floatToIntBits(Float.parseFloat(value)), 4);
                case "tstamp":
                    try {
                        return littleEndian(timeFormat().parse(value).getTime() / 1000, 4);
                    } catch (ParseException e) {
                        throw new IllegalArgumentException(e.getMessage());
                    }
                case "str":
                    return text.getBytes(StandardCharsets.UTF_8);
                default:
                    return ApplicationUtils.parseHexBinary(value);
            }
        }

        /** Text sent in <fie ref=..> for the bytes read from the device, as the client reads this typ. */
        String decode(byte[] data) {
            if (scaled && !NUMBERS.contains(typ)) {
                // the client parses this field as a float: give it the number the bytes hold
                return Long.toString(unsigned(data, 4));
            }
            switch (typ) {
                case "uint8": return Long.toString(unsigned(data, 1));
                case "uint16": return Long.toString(unsigned(data, 2));
                case "uint32": return Long.toString(unsigned(data, 4));
                case "int8": return Long.toString((byte) unsigned(data, 1));
                case "int16": return Long.toString((short) unsigned(data, 2));
                case "int32": return Long.toString((int) unsigned(data, 4));
                case "flo": return Float.toString(Float.intBitsToFloat((int) unsigned(data, 4)));
                case "tstamp": return timeFormat().format(new Date(unsigned(data, 4) * 1000));
                case "str":
                    int end = data.length;
                    while (end > 0 && data[end - 1] == 0) {
                        end--;
                    }
                    return new String(data, 0, end, StandardCharsets.UTF_8);
                default:
                    return CommonUtil.bytesToHex(data);
            }
        }

        private static byte[] littleEndian(long value, int size) {
            byte[] bytes = new byte[size];
            for (int i = 0; i < size; i++) {
                bytes[i] = (byte) (value >>> (8 * i));
            }
            return bytes;
        }

        private static long unsigned(byte[] data, int size) {
            long value = 0;
            for (int i = 0; i < size && i < data.length; i++) {
                value |= (data[i] & 0xFFL) << (8 * i);
            }
            return value;
        }
    }

    static SimpleDateFormat timeFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }
}
