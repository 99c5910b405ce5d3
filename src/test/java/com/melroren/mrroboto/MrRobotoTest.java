package com.melroren.mrroboto;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melroren.Site;

import org.junit.jupiter.api.Test;

class MrRobotoTest
{
    @Test
    void refusesADomainOutsideValidDomainsAndPassesALocalOne() throws Exception
    {
        String refused = Site.get("/", "User-Agent: " + Site.FIREFOX, "Host: 127.0.0.1:8080");
        assertTrue(refused.startsWith("HTTP/1.1 403"), refused);
        assertTrue(refused.contains("Requested URL: http://127.0.0.1:8080/"), refused);
        assertFalse(refused.contains("Bite my shiny"), refused);

        String passed = Site.get("/", "User-Agent: " + Site.FIREFOX, "Host: LOCALHOST:8080");
        assertTrue(passed.startsWith("HTTP/1.1 200") && passed.contains("site"), passed);
    }
}
