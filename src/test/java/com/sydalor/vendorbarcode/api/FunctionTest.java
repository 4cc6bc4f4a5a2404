/*
 * Checks Function's helpers on their own: the md5 token, the stored settings, the JSON lookups and
 * the HTTP calls with and without ApiServer. Only the last test starts the server, and it stops it
 * in finally so a failed assertion does not leave port 443 bound for later test classes.
 */
package com.sydalor.vendorbarcode.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class FunctionTest {

    private final Function function = new Function();

    @Test
    public void tokenIsTheMd5OfTheLowerCasedSortedValuesAndTheSalt() {
        // Known digests of the empty string and "abc" pin the 32-digit lower-case hex form.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Function.md5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Function.md5("abc"));
        // C, "", a, B lower-case to c, "", a, b and sort to "", a, b, c; the empty value adds
        // nothing, so the digest is of "abc" plus the salt, the rule ApiServer checks.
        assertEquals(Function.md5("abcTOKEN_SALT_PLACEHOLDER"),
                function.findMD5(new ArrayList<>(Arrays.asList("C", "", "a", "B"))));
    }

    @Test
    public void settingsDefaultToFalseAndKeepWhatIsSet() {
        Context context = RuntimeEnvironment.getApplication();
        // An unset key reads back as the string "false", not null.
        assertEquals("false", function.getStringResource(context, Function.KEY_NAME));
        function.setStringResource(context, Function.KEY_NAME, "Иван");
        // Read straight from the private prefs file to prove the file and key names the value is
        // stored under.
        assertEquals("Иван", context.getSharedPreferences("vendorbarcode_key_settings", Context.MODE_PRIVATE)
                .getString("vendorbarcode_key_name", null));
        assertEquals("Иван", function.getStringResource(context, Function.KEY_NAME));
    }

    @Test
    public void jsonLookUpsAnswerForPresentAndMissingKeys() throws Exception {
        JSONObject json = new JSONObject("{\"s\":\"text\",\"o\":{\"a\":1},\"l\":[1,2]}");
        assertEquals("text", function.checkJsonObjectStringParam(json, "s"));
        // A missing string key gives a fixed not-found text, while missing object and array keys
        // give null.
        assertEquals("Данные не найдены", function.checkJsonObjectStringParam(json, "x"));
        assertEquals(1, function.checkJsonObjectObjectParam(json, "o").getInt("a"));
        assertNull(function.checkJsonObjectObjectParam(json, "x"));
        assertEquals(2, function.checkJsonObjectArrayParam(json, "l").length());
        assertNull(function.checkJsonObjectArrayParam(json, "x"));
        // searchInJson is expected to be true only when the key holds an object: an array under
        // "data" gives false, as does text that is not JSON.
        assertTrue(function.searchInJson("{\"list\":[1],\"data\":{\"a\":1}}", "data"));
        assertFalse(function.searchInJson("{\"date\":{},\"data\":[1]}", "data"));
        assertFalse(function.searchInJson("Ошибка при выполнении пост запроса", "запроса"));
    }

    @Test
    public void requestsReturnTheServersReplyOrTheirErrorText() throws Exception {
        // With no server running, both requests return their own error text instead of throwing.
        assertEquals("Ошибка при выполнении гет запроса", function.getRequest("https://app.shop.example/api.php"));
        assertEquals("Ошибка при выполнении пост запроса",
                function.postRequest("https://app.shop.example/api.php", new ArrayList<>(Arrays.asList(new Param("IsThisKeyCodeValid", "")))));
        ApiServer server = ApiServer.start(443);
        try {
            ArrayList<Param> params = new ArrayList<>(Arrays.asList(new Param("IsThisKeyCodeValid", ""), new Param("KeyUser", "654321")));
            // 654321 is expected in the data file's personalCodes list, so the shop host answers
            // "ИСТИНА".
            assertEquals("ИСТИНА", function.postRequest("https://app.shop.example/api.php", params));
            // A GET carries no form or token, so ApiServer sends its 403 body, which getRequest is
            // expected to return as it is.
            assertEquals("Неверный токен запроса", function.getRequest("https://app.shop.example/api.php"));
            // A text reply is no image, so loadImage gives null.
            assertNull(function.loadImage("https://app.shop.example/api.php"));
        } finally {
            server.stop();
        }
    }
}
