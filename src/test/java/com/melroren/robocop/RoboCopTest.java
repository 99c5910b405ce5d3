package com.melroren.robocop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melroren.Site;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class RoboCopTest
{
    private static final String CURL = "User-Agent: curl/8.5.0";

    private static void assertStatus(String status, String response)
    {
        assertTrue(response.startsWith("HTTP/1.1 " + status), response);
    }

    @Test
    void refusesADisallowedBotWithItsRuleAndStoresItsAddress() throws Exception
    {
        new IPs().deleteIp("127.0.0.1");
        String refused = Site.get("/x", "User-Agent: " + Site.FOOBOT);
        assertStatus("403", refused);
        assertTrue(refused.contains("Rule:") && refused.contains("User-agent: Foobot"), refused);
        assertEquals("Foobot", new IPs().selectIp("127.0.0.1").getName());
    }

    @Test
    void passesABrowserOnAPathThatOnlyTheStarAgentDisallowsButNotAnotherAgent() throws Exception
    {
        assertStatus("200", Site.get("/admin", "User-Agent: " + Site.FIREFOX));
        String refused = Site.get("/admin", CURL);
        assertStatus("403", refused);
        assertTrue(refused.contains("User-agent: *") && refused.contains("Disallow: /admin"), refused);
    }

    @Test
    void judgesTheBotAgentParameterInPlaceOfTheUserAgent() throws Exception
    {
        assertStatus("200", Site.get("/", CURL));
        String refused = Site.get("/?botAgent=Foobot", CURL);
        assertStatus("403", refused);
        assertTrue(refused.contains("User-agent: Foobot"), refused);
    }

    @Test
    void givesAHostInCapitalsTheRuleOfItsOwnDomain() throws Exception
    {
        String refused = Site.get("/x", "User-Agent: " + Site.FOOBOT, "Host: LOCALHOST:8080");
        assertStatus("403", refused);
        assertTrue(refused.contains("User-agent: Foobot"), refused);
    }

    @Test
    void answersRobotsTxtWithTheRuleThatAppliesToTheAgent() throws Exception
    {
        String bot = Site.get("/robots.txt", "User-Agent: " + Site.FOOBOT);
        assertStatus("200", bot);
        assertTrue(bot.contains("User-agent: Foobot") && bot.contains("Disallow: /"), bot);
        String browser = Site.get("/robots.txt", "User-Agent: " + Site.FIREFOX);
        assertTrue(browser.contains("User-agent: *") && browser.contains("Disallow: /admin"), browser);
    }

    @Test
    void recordsEachVisitAndListsTheRecordsInTheCollateOrder() throws Exception
    {
        Site.get("/robots.txt", "User-Agent: " + Site.FOOBOT);
        Site.get("/", "User-Agent: " + Site.FIREFOX);
        String page = Site.get("/botStat?collate=visits,name", CURL);
        assertStatus("200", page);

        Matcher row = Pattern.compile("<tr><td[^>]*>([^<]*)</td><td[^>]*>([^<]*)</td><td[^>]*>[^<]*</td><td[^>]*>(\\d+)</td>").matcher(page);
        List<String> rows = new ArrayList<>();
        int visits = -1;
        String name = "";
        while (row.find()) {
            rows.add(row.group(1) + " " + row.group(2));
            int rowVisits = Integer.parseInt(row.group(3));
            assertTrue(rowVisits > visits || rowVisits == visits && row.group(1).compareTo(name) > 0, page);
            visits = rowVisits;
            name = row.group(1);
        }
        assertTrue(rows.containsAll(List.of("Foobot bot", "Firefox browser", "localhost:" + Site.port() + " domain", "robots robot")), rows.toString());
    }

    @Test
    void recordsTheDownloadOfTheJarAndGoesOn() throws Exception
    {
        new Entities().deleteEntity("melroren.jar");
        assertStatus("200", Site.get("/melroren.jar", CURL));
        Entity download = new Entities().selectEntity("melroren.jar");
        assertEquals("download", download.getType());
        assertEquals(1, download.getVisits());
    }
}
