package com.melroren.bender;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melroren.Site;

import org.junit.jupiter.api.Test;

class BenderTest
{
    @Test
    void refusesARequestWithoutUserAgentAndPassesOneWithIt() throws Exception
    {
        String refused = Site.get("/");
        assertTrue(refused.startsWith("HTTP/1.1 403"), refused);
        assertTrue(refused.contains("Bite my shiny, metal ass!"), refused);

        String passed = Site.get("/", "User-Agent: " + Site.FIREFOX);
        assertTrue(passed.startsWith("HTTP/1.1 200") && passed.contains("site"), passed);
    }
}
