/*
 * Servlet filter that lets a request continue down the chain only when it carries a User-Agent
 * header, and otherwise answers it directly with a 403 HTML page. doFilter names the current
 * thread after the client address, checks the header, and either forwards to the chain or calls
 * respondForbidden. respondForbidden builds the page, inserts the requested URL through
 * escapeHtml, sets the status and headers, writes the body and logs the outcome. No state is kept
 * between requests, so instances can serve requests concurrently.
 */
package com.melroren.bender;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Optional;

import org.apache.catalina.filters.FilterBase;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class Bender extends FilterBase
{
    
    
    /* MUST be defined. So it's defined. */
    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException
    {        
        HttpServletRequest http_request = (HttpServletRequest)request;
        String remoteIP = http_request.getRemoteAddr();
        // The name stays on the pooled worker thread after this request returns, since nothing
        // here restores it, so log output that prints thread names shows the last client address
        // handled.
        Thread.currentThread().setName(remoteIP);
        
        Optional<String> userAgent = Optional.ofNullable(http_request.getHeader("User-Agent"));
                   
        // An empty header value still counts as present; only a request with no User-Agent header
        // at all is refused.
        if (userAgent.isPresent()) {
            chain.doFilter(request, response);
        } else {
            respondForbidden(http_request, (HttpServletResponse)response);
        }
        
    }
    
    
    
    protected Log getLogger()
    {        
        return LogFactory.getLog(Bender.class);
    }



    /**
     * Replaces the five characters that are special in HTML text and attribute values with
     * entities, so the echoed URL shows as text instead of being parsed as markup; for example a<b
     * becomes a&lt;b. The extra 16 of initial capacity only spares a few early regrowths when
     * entities are added.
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
        String agent = request.getHeader("User-Agent");
        String requestURL = request.getRequestURL().toString();
        
        StringBuilder page = new StringBuilder(2048);
        
        // Line breaks use the platform separator, as does %n in the URL line, so the page bytes
        // differ slightly between systems but render the same.
        page.append("<html>").append(System.getProperty("line.separator"));
        page.append("<head><title>403 Forbidden</title></head>").append(System.getProperty("line.separator"));
        page.append("<body style=\"background: black;color: white\">").append(System.getProperty("line.separator"));
        page.append("<center><h1>403 Forbidden</h1></center>").append(System.getProperty("line.separator"));
        page.append("<hr />").append(System.getProperty("line.separator"));
        page.append(String.format("Requested URL: %s%n", escapeHtml(requestURL)));
        page.append("<hr />").append(System.getProperty("line.separator"));
        page.append("Bite my shiny, metal ass!").append(System.getProperty("line.separator"));
        page.append("</body>").append(System.getProperty("line.separator"));
        page.append("</html>").append(System.getProperty("line.separator"));
            
        // Content type, encoding, status and headers are all set before the body is fetched and
        // flushed, because a flushed response is committed and later header changes no longer
        // reach the client.
        response.setContentType("text/html");
        response.setCharacterEncoding("utf-8");
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        response.addHeader("Server", "RoboCop/1.0");
        
        OutputStream out = null;
        
        try {
            getLogger().info(String.format( "Responding with 403 to agent[%s] requestURL[%s].", agent, requestURL ));
            out = response.getOutputStream();
            // The body is encoded as UTF-8 to agree with the character encoding declared on the
            // response.
            out.write(page.toString().getBytes("UTF-8"));
            out.flush();
        } catch (Throwable t) {
            getLogger().error(String.format("Failed to respond with 403 to agent[%s].", agent), t);
        } finally {
            try {
                // Closing happens only if the stream was obtained, and an error while closing is
                // ignored because the response is already complete.
                if (out != null)
                    out.close();
            } catch (IOException ioe) {
                ;
            }
        } // try
        
    }
    
    
}
