/*
 * Holds the robots rules for one domain: the domain text, an optional sitemap URL, and a map from
 * user-agent string to its Rule. Enforcer fills it through the chaining setters while parsing its
 * file, and toString renders the whole entry for printing.
 */
package com.melroren.robocop;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Code implements Serializable
{
    
    
    private static final long serialVersionUID = 1L;
    
    private static final String domainFormat = "Domain: %s%n";
    private static final String siteMapFormat = "Sitemap: %s%n";

    
    private String domain;
    private String siteMap;
    /**
     * Keyed by the exact User-agent text, including * for the default entry; Enforcer reuses an
     * existing key, so a repeated agent keeps a single Rule.
     */
    private Map<String, Rule> disallows = new HashMap<String, Rule>();

    //================================================================================



    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder(1024);
        
        builder.append(String.format(domainFormat, domain));
        // The Sitemap line is left out when the value is null or empty. The rules that follow come
        // in HashMap order, not in file order.
        if (siteMap != null && !siteMap.isEmpty()) {
            builder.append(String.format(siteMapFormat, siteMap));
        }
        
        for (Rule rule : disallows.values()) {
            builder.append(rule.toString());
        }
        
        return builder.toString();
        
    }



    public boolean matchesDomain(final String url)
    {
        boolean matches = false;

        // * matches every URL. Otherwise the test is a case-insensitive substring check, so the
        // domain text may appear anywhere in the URL. domain must be set before this is called.
        if (domain.equals("*")) {
            matches = true;
        } else {
            if (url.toLowerCase().contains(domain.toLowerCase())) {
                matches = true;
            }
        }

        return matches;

    }// matchesDomain



    public String getDomain()
    {
        return domain;
    }

    public Code setDomain(String domain)
    {
        this.domain = domain;
        return this;
    }

    public String getSiteMap()
    {
        return siteMap;
    }

    public Code setSiteMap(String siteMap)
    {
        this.siteMap = siteMap;
        return this;
    }

    public Map<String, Rule> getDisallows()
    {
        // Rebuilds the map when setDisallows was given null, so callers of this getter can add
        // entries to the result.
        if (disallows == null) {
            disallows = new HashMap<String, Rule>();
        }
        return disallows;
    }

    public Code setDisallows(Map<String, Rule> disallows)
    {
        this.disallows = disallows;
        return this;
    }



}
