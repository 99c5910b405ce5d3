package com.melroren.robocop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melroren.Console;

import java.util.List;

import org.junit.jupiter.api.Test;

class ListingsTest
{
    @Test
    void enforcerMainPrintsTheShippedRules()
    {
        String rules = Console.printed(() -> Enforcer.main(new String[0]));
        for (String line : List.of("Domain: lodgelane.com", "Sitemap: https://lodgelane.com/sitemap.xml", "Disallow: /private",
                "Domain: localhost", "Disallow: /admin", "User-agent: Foobot")) {
            assertTrue(rules.contains(line), rules);
        }
    }

    @Test
    void idBotNamesPrintsEachBotOfTheBundledListOnce()
    {
        assertEquals(List.of("UNIQUE[AhrefsBot]", "UNIQUE[Baiduspider]", "UNIQUE[DuckDuckBot]", "UNIQUE[Foobot]",
                "UNIQUE[Googlebot]", "UNIQUE[SemrushBot]", "UNIQUE[YandexBot]", "UNIQUE[bingbot]"),
                Console.printed(BotLab::idBotNames).lines().toList());
    }
}
