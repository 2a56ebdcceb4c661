/*
 * Calls PostRequest.doRequest and altFileUpload directly, with no screen, against the test server
 * that Phone starts before each test. The request helper builds the URL from Globals.api and turns
 * alternating key and value arguments into the parameter map.
 */
package com.syvaria.padelmode.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvaria.padelmode.Phone;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostRequestTest extends Phone {

    /**
     * pairs must have an even length, because an odd count reads past the end and throws
     * ArrayIndexOutOfBoundsException. method is assigned after construction, replacing whatever
     * the constructor set.
     */
    static PostRequest request(String method, String call, String... pairs) {
        HashMap<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        PostRequest request = new PostRequest(Globals.api(call), params, call);
        request.method = method;
        return request;
    }

    @Test
    public void formTwoAndQueryValuesReachTheServer() throws Exception {
        PostRequest login = request("POST FORM 2", "auth/login", "email", "ana@example.com", "password", "segredo1");
        assertTrue(new JSONObject(login.doRequest()).getBoolean("success"));

        Phone.loginAna();
        // The court value holds a space, # and &, all of which must be encoded to arrive as one
        // query value. The profile id comes from the login that loginAna just made.
        PostRequest profile = request("GET", "profile/" + Globals.get("user_id"), "court", "Campo #2 & 3");
        assertEquals("Ana", new JSONObject(profile.doRequest()).getString("first_name"));
    }

    @Test
    public void uploadOfMissingFileGivesNull() {
        PostRequest upload = request("POST", "photo");
        upload.fileToUpload = "/no/such/photo.jpg";
        assertNull(upload.altFileUpload());
    }
}
