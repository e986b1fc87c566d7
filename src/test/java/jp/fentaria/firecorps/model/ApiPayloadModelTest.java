/*
 * Checks ApiPayloadModel decoding and valid(). A SUCCESS status with modelJson text is valid. An
 * ERROR with empty modelJson is not, and neither is a payload with no status.
 */
package jp.fentaria.firecorps.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.fentaria.firecorps.util.JSON;

@RunWith(RobolectricTestRunner.class)
public class ApiPayloadModelTest {

    @Test
    public void envelopeIsValidOnlyWithStatusAndModelText() throws Exception {
        // The unknown extra field does not stop decoding.
        ApiPayloadModel ok = JSON.decode("{\"status\":\"SUCCESS\",\"modelJson\":\"{}\",\"extra\":1}", ApiPayloadModel.class);
        assertEquals(ApiStatus.SUCCESS, ok.status);
        assertTrue(ok.valid());

        assertFalse(JSON.decode("{\"status\":\"ERROR\",\"modelJson\":\"\"}", ApiPayloadModel.class).valid());
        assertFalse(JSON.decode("{\"modelJson\":\"{}\"}", ApiPayloadModel.class).valid());
    }
}
