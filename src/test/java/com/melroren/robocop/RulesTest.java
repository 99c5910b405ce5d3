package com.melroren.robocop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melroren.Site;
import com.melroren.util.Parameters;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class RulesTest
{
    private static Rule rule(String... disallows)
    {
        Rule rule = new Rule().setUserAgent("*");
        for (String disallow : disallows) {
            rule.getDisallow().add(disallow);
        }
        return rule;
    }

    @Test
    void ruleAllowsWhatNoDisallowLineCoversWhereAnEmptyDisallowPermitsAllAndSlashForbidsAll()
    {
        assertTrue(rule("").isAllowed("http://localhost/admin"));
        assertFalse(rule("/").isAllowed("http://localhost/"));
        assertFalse(rule("/admin").isAllowed("http://localhost/admin/x"));
        assertTrue(rule("/admin").isAllowed("http://localhost/x"));
        assertFalse(rule("/a", "/b").isAllowed("http://localhost/b/1"));
        assertTrue(rule("/a", "/b").isAllowed("http://localhost/c"));
        assertTrue(rule("/a", "").isAllowed("http://localhost/a"));
        assertFalse(rule("/a", "/").isAllowed("http://localhost/c"));
        assertTrue(rule().isAllowed("http://localhost/a"));
    }

    @Test
    void disallowPathsAreMatchedAndShownAsPlainText()
    {
        assertFalse(rule("/search?q").isAllowed("http://localhost/search?q=1"));
        assertTrue(rule("/a.b").isAllowed("http://localhost/axb"));
        assertFalse(rule("/x", "/search?q").isAllowed("http://localhost/search?q=1"));
        assertEquals(String.format("User-agent: *%n<br />%nDisallow: /a&amp;b%n"), rule("/a&b").toHTMLString());
    }

    @Test
    void domainMatchesAnyCaseAsPlainTextAndStarMatchesAll()
    {
        assertTrue(new Code().setDomain("LodgeLane.com").matchesDomain("http://www.lodgelane.COM/x"));
        assertFalse(new Code().setDomain("lodgelane.com").matchesDomain("http://lodgelaneXcom/x"));
        assertTrue(new Code().setDomain("*").matchesDomain("http://example.org/"));
    }

    @Test
    void aNamedAgentGoesBeforeTheStarAgent()
    {
        Judgment bot = Enforcer.reject(Site.FOOBOT, "http://localhost:8080/x");
        assertEquals("Foobot", bot.getRule().getUserAgent());
        assertTrue(bot.isRejected());

        Judgment browser = Enforcer.reject(Site.FIREFOX, "http://localhost:8080/x");
        assertEquals("*", browser.getRule().getUserAgent());
        assertFalse(browser.isRejected());
        assertTrue(Enforcer.reject(Site.FIREFOX, "http://localhost:8080/robots.txt").isRequestedRobots());
    }

    @Test
    void anUnknownDomainTakesTheStarRuleOfTheFallbackDomainForEveryAgent()
    {
        assertTrue(Enforcer.reject(Site.FIREFOX, "http://example.org/private").isRejected());
        Judgment bot = Enforcer.reject(Site.FOOBOT, "http://example.org/x");
        assertEquals("*", bot.getRule().getUserAgent());
        assertFalse(bot.isRejected());
    }

    @Test
    void idBotNameTakesTheFirstSpecificBotWord()
    {
        assertEquals("Googlebot", BotLab.idBotName("Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)"));
        assertNull(BotLab.idBotName("some robot"));
        assertNull(BotLab.idBotName(Site.FIREFOX));
        assertNull(BotLab.idBotName(null));
    }

    private static Id whoAmI(String url, String agent)
    {
        BotLab.BROWSERS = new Parameters().getPropertyAsPattern("valid.browsers");
        return BotLab.whoAmI((HttpServletRequest)Proxy.newProxyInstance(RulesTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getRequestURL") ? new StringBuffer(url) : agent));
    }

    @Test
    void whoAmINamesBotsFirstThenBrowsersThenTheRest()
    {
        Id bot = whoAmI("http://www.lodgelane.com:8080/robots.txt", Site.FOOBOT);
        assertEquals("Foobot", bot.getBot());
        assertNull(bot.getBrowser());
        assertEquals("lodgelane.com:8080", bot.getDomain());
        assertTrue(bot.isRobots());

        String windows = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36";
        assertEquals("Edge", whoAmI("http://localhost/", windows + " Edg/131.0.0.0").getBrowser());
        assertEquals("Chrome", whoAmI("http://localhost/", windows).getBrowser());
        assertEquals("Safari", whoAmI("http://localhost/", "Mozilla/5.0 (iPhone; CPU iPhone OS 18_1 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/18.1 Mobile/15E148 Safari/604.1").getBrowser());
        assertEquals("Gecko", whoAmI("http://localhost/", "Mozilla/5.0 (X11; Linux x86_64)").getBrowser());
        assertEquals("curl", whoAmI("http://localhost/", "curl/8.5.0").getBrowser());
        assertEquals("unknown", whoAmI("http://localhost/", "Wget/1.21").getBot());
        assertEquals("null", whoAmI("http://localhost/", null).getBot());
    }
}
