/*
 * Holds one robots-style record: a user agent and its list of Disallow paths. It turns the paths
 * into a regular expression to test URLs, and renders the record as plain text or HTML. The
 * setters return this so calls can be chained.
 */
package com.melroren.robocop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Robots rule.
 */
public class Rule implements Serializable {

    /**
     * Serialize
     */
    private static final long serialVersionUID = 1L;

    private static final String userAgentFormat = "User-agent: %s%n";
    private static final String disallowFormat = "Disallow: %s%n";
    /**
     * The HTML form puts a line break before each Disallow line, so the first one starts below the
     * User-agent line.
     */
    private static final String disallowHtmlFormat = "<br />%nDisallow: %s%n";

    /**
     * User agent : Disallows.
     */
    private String userAgent;
    /**
     * setDisallow may replace this list; getDisallow turns a null list back into an empty one.
     */
    private List<String> disallow = new ArrayList<>();

    /**
     * Check if a url is allowed.
     *
     * @param url
     * @return
     */
    public boolean isAllowed(String url) {

        // The pattern is rebuilt and recompiled on every call.
        Pattern exclusions = toRegularExpression();

        return !exclusions.matcher(url).matches();
    }

    /**
     * Convert to regular expression.
     *
     * @return
     */
    private Pattern toRegularExpression() {

        StringBuilder builder = new StringBuilder(1024);

        if (disallow.size() > 1) {

            builder.append(".*(");

            boolean first = true;
            for (String disallowed : disallow) {

                // The first empty or "/" entry discards the partial alternation and decides the
                // result. For example, ["/a", "", "/"] permits everything.
                if (disallowed.equals("")) {
                    // Permit everything
                    builder = new StringBuilder(32);
                    // Only this exact text would match, which a request URL is not, so nothing is
                    // disallowed.
                    builder.append("^ReginaldExpressionless$");
                    // Resetting first stops the closing ").*" from being appended to the
                    // replacement pattern.
                    first = true;
                    break;

                } else if (disallowed.equals("/")) {
                    // Disallow everything
                    builder = new StringBuilder(8);
                    builder.append(".*");
                    first = true;
                    break;
                }

                if (!first) {
                    builder.append("|");
                }
                // Quoting makes characters such as dots literal. For example, ["/a", "/b.c"] gives
                // .*(\Q/a\E|\Q/b.c\E).*.
                builder.append(Pattern.quote(disallowed));
                first = false;
            }
            if (!first) {
                builder.append(").*");
            }

        } else {

            // An empty list, or a single empty path, permits every URL.
            if (disallow.isEmpty() || disallow.get(0).equals("")) {
                // Permit everything
                builder.append("^ReginaldExpressionless$");

            } else if (disallow.get(0).equals("/")) {
                // Disallow everything
                builder.append(".*");

            } else {
                builder.append(".*").append(Pattern.quote(disallow.get(0))).append(".*");
            }

        }

        return Pattern.compile(builder.toString());
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder(1024);

        // Gives the robots.txt text: one User-agent line, then one Disallow line per path.
        builder.append(String.format(userAgentFormat, userAgent));

        for (String disallowed : disallow) {
            builder.append(String.format(disallowFormat, disallowed));
        }

        return builder.toString();
    }

    public String toHTMLString() {

        StringBuilder builder = new StringBuilder(1024);

        // Both the agent and the paths are escaped before they go into the HTML.
        builder.append(String.format(userAgentFormat, RoboCop.escapeHtml(userAgent)));

        for (String disallowed : disallow) {
            builder.append(String.format(disallowHtmlFormat, RoboCop.escapeHtml(disallowed)));
        }

        return builder.toString();
    }

    /**
     * @return the userAgent
     */
    public String getUserAgent() {
        return userAgent;
    }

    /**
     * @param userAgent the userAgent to set
     */
    public Rule setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    /**
     * @return the disallow
     */
    public List<String> getDisallow() {

        if (disallow == null) {
            disallow = new ArrayList<>();
        }

        return disallow;
    }

    /**
     * @param disallow the disallow to set
     */
    public Rule setDisallow(List<String> disallow) {
        // The caller's list is stored by reference, so later changes to it change this rule.
        this.disallow = disallow;
        return this;
    }

}
