/*
 * Loads robots rules from conf/robots.txt under CATALINA_HOME into a static map from domain to
 * Code, and judges requests against them. populate parses the file once, grouping User-agent,
 * Disallow and Sitemap lines under the most recent Domain line. reject calls populate lazily and
 * finds the Code whose domain occurs in the URL. It then takes the Rule of a named agent contained
 * in the User-Agent, or else the * entry, and returns a Judgment built from that Rule. main loads
 * and prints the map for inspection.
 */
package com.melroren.robocop;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

//------------------------------------------
// Implements Robots Exclusion
//------------------------------------------

public class Enforcer
{
    
    
    /**
     * A null or empty map means not loaded. Both reject and populate treat an empty map as a cue
     * to reload, so a file that yields no Domain entries is re-read on every call.
     */
    private static Map<String, Code> robots; // domain string ===keys===> Robots Filter Object
    
    private static final int KEY = 0;
    
    private static final int VALUE = 1;



    public static void main(String[] args)
    {
        populate();
        
        for (Code robot : robots.values()) {
            System.out.println(robot.toString());
        }
    }



    public static Judgment reject(final String userAgent, final String requestedURL)
    {
        if (robots == null || robots.isEmpty()) {
            populate();
        }
        
        Judgment reason = null;
        Code applicableCode = null;

        for (String domain : robots.keySet()) {
            // Each Code tests the URL against its domain: * matches every URL, any other domain
            // occurs in it ignoring case. Every key is tested, and when several domains occur in
            // the URL, the last one in HashMap iteration order wins.
            if (robots.get(domain).matchesDomain(requestedURL)) {
                applicableCode = robots.get(domain);
            }
        }
        
        if (applicableCode != null) {
            
            // Named agents are matched by substring of the User-Agent, and a later match in map
            // order replaces an earlier one. The * entry is skipped here and used only when no
            // named agent matched.
            for (String key : applicableCode.getDisallows().keySet()) {
                if (!key.equals("*")) {
                    if (userAgent.contains(key)) {
                        reason = new Judgment().setRule(applicableCode.getDisallows().get(key));
                        reason.setRejected(!reason.getRule().isAllowed(requestedURL));
                    }
                }
            }

            if (reason == null) {
                reason = new Judgment().setRule(applicableCode.getDisallows().get("*"));
                // With neither a matching named agent nor a * entry, the request is rejected at
                // once and marked as not a robots.txt request.
                if (reason.getRule() == null) {
                    System.out.println(String.format("No Rule applies to [%s] requested by [%s]", requestedURL, userAgent));
                    reason.setRejected(true);
                    reason.setRequestedRobots(false);
                    return reason;
                }
                reason.setRejected(!reason.getRule().isAllowed(requestedURL));
                // The robots.txt flag is set only on this * path; a named-agent match returns
                // without touching it.
                if (requestedURL.endsWith("robots.txt")) {
                    reason.setRequestedRobots(true);
                    return reason;
                }
            }
            
        } else {
            // Fall back to the default domain's rules
            applicableCode = robots.get("lodgelane.com");
            // This path requires the fallback domain key and its * entry to exist in the file. The
            // fallback applies that * Rule whatever the User-Agent is.
            reason = new Judgment().setRule(applicableCode.getDisallows().get("*"));
            reason.setRejected(!reason.getRule().isAllowed(requestedURL));
        }

        return reason;

    }



    public static void populate()
    {        
        // Loading happens once. A non-empty map returns immediately, and nothing here clears it,
        // so later edits to the file are not picked up by this class.
        if (robots == null || robots.isEmpty()) {
            robots = new HashMap<String, Code>();
        } else {
            return;
        }

        BufferedReader in = null;
        
        try {
            
            // If CATALINA_HOME is unset, the path starts with null/conf, the open fails, and the
            // error is printed and swallowed, leaving the map empty.
            File robotsFile = new File(String.format("%s/conf/robots.txt", System.getenv("CATALINA_HOME")));
            in = new BufferedReader(
                        new InputStreamReader(new FileInputStream(robotsFile)));
                
            String bufr = "";
            String currentDomain = null;
            String currentAgent = null;

            while ((bufr = in.readLine()) != null) {
                
                // Every line is split at each colon, with KEY indexing the field name and VALUE
                // its value, so a value that itself contains a colon is cut short except in the
                // Sitemap case.
                String[] pair = bufr.split(":");
                
                // A Domain line switches all following lines to that domain's Code, creating it on
                // first sight. Field lines that come before any Domain line look up a null key and
                // throw, which ends the parse.
                if (bufr.startsWith("Domain")) {
                    
                    if (currentDomain == null || !currentDomain.equals(pair[VALUE].trim())) {
                        currentDomain = pair[VALUE].trim();
                    }
                    if (!robots.containsKey(currentDomain)) {
                        robots.put(currentDomain, new Code().setDomain(currentDomain));
                    }
                    
                } else {
                    
                    // Any other field name, as well as a comment or blank line, matches no case
                    // and is ignored.
                    switch (pair[KEY].trim()) {

                        case "User-agent":
                            currentAgent = pair[VALUE].trim();
                            // A repeated User-agent line under the same domain reuses the existing
                            // Rule, so its Disallow lines accumulate in one place.
                            if (!robots.get(currentDomain).getDisallows().containsKey(currentAgent)) {
                                robots.get(currentDomain).getDisallows().put(currentAgent, new Rule().setUserAgent(currentAgent));
                            }
                            break;

                        case "Sitemap": // The URL was split at each ':', so join it back into 1 line
                            StringBuilder siteMap = new StringBuilder(1024);
                            for (int i = 1; i < pair.length; i++) {
                                if (siteMap.length() > 0) {
                                    siteMap.append(":");
                                }
                                siteMap.append(pair[i].trim());
                            }
                            robots.get(currentDomain).setSiteMap(siteMap.toString());
                            break;

                        case "Disallow":
                            // "Disallow:" with nothing after it splits into one element, because
                            // split drops trailing empty strings; it is stored as an empty path,
                            // the same as "Disallow: " after trimming.
                            if (pair.length < 2) {
                                robots.get(currentDomain).getDisallows().get(currentAgent).getDisallow().add("");
                            } else {
                                robots.get(currentDomain).getDisallows().get(currentAgent).getDisallow().add(pair[VALUE].trim());
                            }
                            break;

                    } // switch
                    
                } // if (bufr)
                
            } // while : more lines available from the input file

        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException ioe) {
                ;
            }
        }

        // An empty map here means the file was missing or unreadable, or the parse stopped before
        // any Domain line.
        if (robots == null || robots.isEmpty()) {
            System.out.println("robots is STILL empty.");
        } else {
            //=====
            // Show the Filters.
            //=====
            for (Code robot : robots.values()) {
                System.out.println(robot.toString());
            }
        }

    }


    
}
