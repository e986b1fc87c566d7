/*
 * Stand-in for the app's back-end server: the banner ads (the app's ad_url). /ad/list answers a bare
 * JSON array of AdDataModel (no envelope) from the data file stubserver/ads.json; the app filters it by
 * the member's areas. Each banner is a solid-colour PNG made here (/ad/banner/<id>.png), each link a
 * small page here (/ad/page/<id>).
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import com.fasterxml.jackson.core.type.TypeReference;

import jp.fentaria.firecorps.model.ad.AdDataModel;

public class AdEndpoints implements Endpoints {
    public static final int BANNER_WIDTH = 640;
    public static final int BANNER_HEIGHT = 100;

    /** One ad of ads.json. */
    public static class Ad {
        public String id;
        public String title;
        /** The banner colour, "#rrggbb". */
        public String color;
        /** Where a tap goes; absent: the ad's page on this server. */
        public String link;
        /** Municipality ids (or 2-digit prefecture codes) it shows in; empty: everywhere. */
        public List<String> areas = new ArrayList<>();
        /** Municipality ids (or prefecture codes) it never shows in. */
        public List<String> hiddenAreas = new ArrayList<>();
    }

    private static List<Ad> ads;

    static synchronized List<Ad> ads() {
        if (ads == null) {
            ads = State.readData("ads.json", new TypeReference<List<Ad>>() { });
        }
        return ads;
    }

    @Override
    public void register(StubServer server) {
        server.path("/ad/list", AdEndpoints::list);
        server.path("/ad/banner/", AdEndpoints::banner);
        server.path("/ad/page/", AdEndpoints::page);
    }

    static Reply list(Exchange ex) {
        List<AdDataModel> out = new ArrayList<>();
        for (Ad ad : ads()) {
            AdDataModel m = new AdDataModel();
            m.link = ad.link != null ? Municipality.resolve(ex.baseUrl(), ad.link) : ex.baseUrl() + "ad/page/" + ad.id;
            m.bannar = ex.baseUrl() + "ad/banner/" + ad.id + ".png";
            m.areas = new ArrayList<>(ad.areas);
            m.hiddenAreas = new ArrayList<>(ad.hiddenAreas);
            out.add(m);
        }
        return Reply.json(out);
    }

    static Ad find(String id) {
        for (Ad ad : ads()) {
            if (ad.id.equals(id)) {
                return ad;
            }
        }
        return null;
    }

    static Reply banner(Exchange ex) throws IOException {
        String file = ex.path.substring("/ad/banner/".length());
        Ad ad = file.endsWith(".png") ? find(file.substring(0, file.length() - 4)) : null;
        if (ad == null) {
            return Reply.text(404, "no banner " + file);
        }
        return Reply.png(solidPng(BANNER_WIDTH, BANNER_HEIGHT, Integer.parseInt(ad.color.substring(1), 16)));
    }

    static Reply page(Exchange ex) {
        Ad ad = find(ex.path.substring("/ad/page/".length()));
        if (ad == null) {
            return Reply.text(404, "no ad page " + ex.path);
        }
        return Reply.html(ad.title, "<p>" + Reply.escape(ad.title) + "</p>");
    }

    /** A PNG of one colour (RGB, 8 bits), made with java.util.zip. */
    public static byte[] solidPng(int width, int height, int rgb) throws IOException {
        byte[] row = new byte[1 + width * 3];
        for (int x = 0; x < width; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(row);
        }
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();

        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(width);
        h.writeInt(height);
        h.writeByte(8);  // bit depth
        h.writeByte(2);  // colour type: RGB
        h.writeByte(0);  // compression
        h.writeByte(0);  // filter
        h.writeByte(0);  // interlace

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", ihdr.toByteArray());
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        byte[] t = type.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }
}
