package com.melroren.robocop;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class BotLab
{
    
    
    public static Pattern BROWSERS = null;
    
    
    public static Id whoAmI(final HttpServletRequest request)
    {        
        Id id = new Id();
        
        if (BROWSERS == null) {
            // Loaded on first use and then shared by every caller; RoboCop.parameters must be
            // non-null at this point, or the first call throws.
            BROWSERS = RoboCop.parameters.getPropertyAsPattern("valid.browsers");
        }
        
        String requestedURL = request.getRequestURL().toString();
        String userAgent = request.getHeader("User-Agent");
        
        // Bot detection is tried before the browser test. For example, for the agent Mozilla/5.0
        // (compatible; Foobot/2.1), which also looks like a browser, the result is the bot Foobot.
        String botName = idBotName(userAgent);
        
        // A missing header is recorded as the text null, which keeps it apart from the unknown and
        // Unknown labels used below.
        if (userAgent == null) {
            id.setBot("null");
        } else if (botName != null) {
            id.setBot(botName);
        } else if (BROWSERS.matcher(userAgent).matches()) {
            if (userAgent.contains("DuckDuckGo")) {
                id.setBrowser("DuckDuckGo");
            } else if (userAgent.contains("YaBrowser")) {
                id.setBrowser("Yandex");
            } else if (userAgent.contains("Vivaldi")) { /*** Must be checked before Chrome ***/
                id.setBrowser("Vivaldi");
            } else if (userAgent.contains("OPR")) { /*** Opera, please! Must be checked before Chrome ***/
                id.setBrowser("Opera");
            } else if (userAgent.contains("Edg")) { /*** Must be checked before Chrome ***/
                id.setBrowser("Edge");
            } else if (userAgent.contains("Firefox") || userAgent.contains("FxiOS")) { /*** Must be checked before Chrome ***/
                id.setBrowser("Firefox");
            } else if (userAgent.contains("Chrome") || userAgent.contains("CriOS")) {
                id.setBrowser("Chrome");
            } else if (userAgent.contains("Safari")) { /*** Last one ***/
                id.setBrowser("Safari");
            } else {
                // Reached when the agent fits the browser pattern but contains none of the listed
                // tokens.
                id.setBrowser("Gecko");
            }
        } else if (userAgent.contains("curl")) {
            id.setBrowser("curl");
        } else {
            id.setBot("unknown");
        }
        
        String domain = idDomain(requestedURL);
        id.setDomain(domain);
        
        // getRequestURL carries no query string, so a path ending in robots.txt sets the flag, and
        // so does any path merely ending with that text, such as one ending in xrobots.txt.
        if (requestedURL.endsWith("robots.txt")) {
            id.setRobots(true);
        } else {
            id.setRobots(false);
        }
        
        if (id.getBrowser() == null && id.getBot() == null) {
            id.setBot("Unknown"); 
        }
        
        return id;
        
    }



    /**** Host part of the URL, without a leading "www." ****/
    public static String idDomain(final String url)
    {
        // With a scheme such as http, indexOf returns 4 and start becomes 7, the first character
        // of the host. Without :// it returns -1, so start is 2 and the string is cut from its
        // third character.
        int start = 3 + url.indexOf("://");
        int end = url.indexOf('/', start);
        // When no slash follows the host, indexOf gives -1, which is below start, so the host runs
        // to the end of the string. A port stays attached, because only a slash ends the host.
        if (end < start)
            end = url.length();
        String domain = url.substring(start, end);
        if (domain.startsWith("www.")) {
            domain = domain.substring(4);
        }
        return domain;
    }



    public static String idBotName(final String agent)
    {
        // The agent field may have more than one section, separated by space(s)
        // We must parse each section looking for text containing one of these patterns
        // Patterns: "([Bb]ot | [Ss]pider | [Cc]rawl | [Ss]can)"

        if (agent != null) {
            
            // Both patterns are compiled on every call. bots needs a keyword anywhere in the
            // tested string; only the keyword's first letter is case-insensitive.
            Pattern bots = Pattern.compile(".*([bB]ot|[sS]pider|[cC]rawl|[sS]can).*");
            // Matches a part that is only a generic word (bot, bots, robot, robots, spider, crawl,
            // crawler, scan or scanner), so such a part is skipped in favour of a more specific
            // name.
            Pattern noBot = Pattern.compile("((|ro)[bB]ot(|s)|[sS]pider|[cC]rawl(|er)|[sS]can(|ner))");
            String[] sections = agent.split("\\s");
            
            for (String section : sections) {
                if (bots.matcher(section).matches()) {
                    // The whole agent, not just the matching section, is split on punctuation and
                    // spaces, and the first qualifying part is returned. For Mozilla/5.0
                    // (compatible; Foobot/2.1) the section Foobot/2.1) triggers the split and the
                    // part Foobot is returned.
                    String[] parts = agent.split("[\\[\\]:/\\.() ;\\-@,]");
                    for (String part : parts) {
                        if (bots.matcher(part).matches()) {
                            if (!noBot.matcher(part).matches()) {
                                return part;
                            }
                        }
                    }
                }
            } // for : agent sections
         
        } else {
            return null;
        }
        
        // Also reached when keywords appear only as generic words; for example, the agent "some
        // robot" yields only the part robot, which noBot rejects, so the result is null.
        return null;
        
    }

    
    public static void idBotNames()
    {
        List<String> agents = populate();
        // TreeSet drops duplicate names and iterates them in sorted order for printing.
        Set<String> botsUnique = new TreeSet<String>();
        
        for (String agent : agents) {
            
            String agentName = idBotName(agent);
            if (agentName != null) {
                botsUnique.add(agentName);
            }
        
        } // for : agents list

        for (String botUnique : botsUnique) {
            System.out.println(String.format("UNIQUE[%s]", botUnique));
        }
        
    }



    public static List<String> populate()
    {
        BufferedReader in = null;
        List<String> agents = new ArrayList<>();

        try {
            in = new BufferedReader(
                new InputStreamReader(Enforcer.class.
                                      getResourceAsStream("botlist.txt")
                                     ));
                    
            String bufr = "";

            while ((bufr = in.readLine()) != null) {
                agents.add(bufr);
            } // while : more lines available from the input file

        } catch (Throwable t) {
            // On a read error, the lines read so far are still returned.
            t.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException ioe) {
                ;
            }
        }

        return agents;
        
    }



}
