/*
 * The parser reads its settings from system properties on every call, so each test sets them just
 * before parsing. The AfterEach clears all three properties to keep the tests independent.
 */
package com.seltelio.systemdev.sentinel.exception;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SentinelOriginParserTest {

    private final SentinelOriginParser parser = new SentinelOriginParser();

    @AfterEach
    void clearSettings() {
        System.clearProperty("sentinel.enabled");
        System.clearProperty("sentinel.origin.header.name");
        System.clearProperty("sentinel.origin.header.defaultValue");
    }

    @Test
    void givesNoOriginWhileDisabled() {
        // With sentinel.enabled unset, the parser returns an empty origin even when the origin
        // header is present.
        assertEquals("", parser.parseOrigin(request("origin", "appA")));
    }

    @Test
    void readsConfiguredHeaderOrDefault() {
        System.setProperty("sentinel.enabled", "true");
        assertEquals("appA", parser.parseOrigin(request("origin", "appA")));
        // When the header is absent, the origin falls back to default until another fallback is
        // configured.
        assertEquals("default", parser.parseOrigin(request("x-other", "appA")));

        System.setProperty("sentinel.origin.header.name", "x-caller");
        System.setProperty("sentinel.origin.header.defaultValue", "anonymous");
        assertEquals("appB", parser.parseOrigin(request("x-caller", "appB")));
        // After the header is renamed, the origin header is ignored, so this request gets the
        // configured fallback.
        assertEquals("anonymous", parser.parseOrigin(request("origin", "appA")));
    }

    private static MockHttpServletRequest request(String header, String value) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader(header, value);
        return request;
    }
}
