/*
 * Servlet filter that forwards a request only when its lowercased request URL matches the
 * valid.domains pattern, and otherwise answers it with a 403 HTML page. On its first call doFilter
 * loads the configuration into the static parameters and validDomains fields, which every later
 * request and every instance of the filter then share. respondForbidden builds the page with the
 * requested URL passed through escapeHtml, sets the status and headers, writes UTF-8 bytes and
 * logs the agent. When the User-Agent header is absent, the log shows NULL.
 */
package com.melroren.mrroboto;

import com.melroren.util.Parameters;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.catalina.filters.FilterBase;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class MrRoboto extends FilterBase
{
    
    
    /**
     * doFilter assigns both fields together on its first call but tests only parameters to decide
     * whether loading is needed, so if either is set from outside, the two must be assigned as a
     * pair.
     */
    public static volatile Parameters parameters = null;
    public static Pattern validDomains = null;

    //================================================================================



    /* MUST be defined. So it's defined. */
    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException
    {
        HttpServletRequest http_request = (HttpServletRequest)request;
        String remoteIP = http_request.getRemoteAddr();
        Thread.currentThread().setName(remoteIP);
        String requestedURL = http_request.getRequestURL().toString();

        if (parameters == null) {
            Parameters loaded = new Parameters();
            // matches() must cover the whole URL string, including scheme and path, so a pattern
            // that names only a host without wildcards around it rejects every request.
            validDomains = loaded.getPropertyAsPattern("valid.domains");
            // Set last, so a request that finds parameters set also finds validDomains.
            parameters = loaded;
        }

        // Requests for domains outside the configured list are refused.
        if (!validDomains.matcher(requestedURL.toLowerCase()).matches()) {
            respondForbidden(http_request, (HttpServletResponse) response);
        } else {
            chain.doFilter(request, response);
        }

    }



    protected Log getLogger()
    {        
        return LogFactory.getLog(MrRoboto.class);
    }



    /**
     * Turns the five HTML-special characters into entities so that the requested URL is displayed
     * literally inside the page; for example " becomes &quot; and ' becomes &#39;.
     */
    private static String escapeHtml(final String text)
    {
        StringBuilder escaped = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '&': escaped.append("&amp;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }



    private void respondForbidden(final HttpServletRequest request, final HttpServletResponse response)
    {
        // Held as an Optional so that a missing header is logged as the word NULL in both the info
        // and the error message.
        Optional<String> userAgent = Optional.ofNullable(request.getHeader("User-Agent"));
        String requestURL = request.getRequestURL().toString();

        StringBuilder page = new StringBuilder(2048);

        page.append("<html>").append(System.getProperty("line.separator"));
        page.append("<head><title>403 Forbidden</title></head>").append(System.getProperty("line.separator"));
        page.append("<body style=\"background: black;color: white\">").append(System.getProperty("line.separator"));
        page.append("<center><h1>403 Forbidden</h1></center>").append(System.getProperty("line.separator"));
        page.append("<hr />").append(System.getProperty("line.separator"));
        // Only the escaped URL comes from the request; the rest of the page is fixed text.
        page.append(String.format("Requested URL: %s%n", escapeHtml(requestURL)));
        page.append("<hr />").append(System.getProperty("line.separator"));
        page.append("</body>").append(System.getProperty("line.separator"));
        page.append("</html>").append(System.getProperty("line.separator"));

        // Type, encoding, status and the Server header are set before the body is written, since
        // the response is committed once the stream is flushed.
        response.setContentType("text/html");
        response.setCharacterEncoding("utf-8");
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        response.addHeader("Server", "RoboCop/1.0");
        OutputStream out = null;
        
        try {
            getLogger().info(String.format( "Responding with 403 to agent[%s] requestURL[%s]."
                    , userAgent.isPresent() ? userAgent.get() : "NULL"
                    , requestURL
            ));
            out = response.getOutputStream();
            out.write(page.toString().getBytes("UTF-8"));
            out.flush();
        } catch (Throwable t) {
            getLogger().error(String.format("Failed to respond with 403 to agent[%s]."
                    , userAgent.isPresent() ? userAgent.get() : "NULL"
                    ), t);
        } finally {
            try {
                // The stream is closed only if it was obtained, and a close error is ignored
                // because nothing more can be sent.
                if (out != null)
                    out.close();
            } catch (IOException ioe) {
                ;
            }
        } // try
        
    }
    
    
}
