/*
 * Converts between objects and JSON text or streams using Jackson. Each call makes its own
 * ObjectMapper, so no mapper state is shared between calls. The decode methods ignore JSON
 * properties that the target class does not have. The OrNull methods return null instead of
 * throwing: encodeOrNull logs the exception first, while decodeOrNull drops it without logging.
 */
package jp.fentaria.firecorps.util;

import com.eaglesakura.lib.android.game.util.LogUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class JSON {

    public static void encode(OutputStream out, Object o) throws JsonProcessingException, IOException {
        ObjectMapper mapper = new ObjectMapper();
        // With Jackson's default settings, the output stream is closed after writing.
        mapper.writeValue(out, o);
    }

    public static String encode(Object o) throws JsonProcessingException {
        return new ObjectMapper().writeValueAsString(o);
    }

    public static String encodeOrNull(Object o) {
        try {
            return new ObjectMapper().writeValueAsString(o);
        } catch (Exception e) {
            LogUtil.log(e);
            // A null result means encoding failed. Encoding a null object succeeds and gives the
            // text "null".
            return null;
        }
    }

    public static <T> T decode(String text, Class<T> klass) throws JsonProcessingException, IOException {
        ObjectMapper mapper = new ObjectMapper();
        // With this feature disabled, fields the class lacks are skipped instead of causing an
        // error. For example, {"a":1,"b":2} read into a class that only has a gives an object with
        // a = 1, and b is dropped.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

        return mapper.readValue(text, klass);
    }

    public static <T> T decodeOrNull(String text, Class<T> klass) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            return mapper.readValue(text, klass);
        } catch (Exception e) {
            // A null result is the same for a parse failure and for input that is the JSON literal
            // null.
            return null;
        }
    }

    public static <T> T decode(InputStream inputStream, Class<T> klass) throws JsonProcessingException, IOException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return mapper.readValue(inputStream, klass);
    }

}
