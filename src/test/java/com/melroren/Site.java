/*
 * Test helper: the site in an embedded Tomcat, deployed from the shipped web.xml under
 * CATALINA_HOME/webapps/ROOT with a servlet that answers "site" for its pages, and plain HTTP/1.0
 * requests over a socket, whose answers come unchunked, so that a test sets every header itself,
 * or leaves one out.
 */
package com.melroren;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

public final class Site
{
    public static final String FIREFOX = "Mozilla/5.0 (X11; Linux x86_64; rv:133.0) Gecko/20100101 Firefox/133.0";
    public static final String FOOBOT = "Mozilla/5.0 (compatible; Foobot/2.1)";

    private static Tomcat tomcat;

    public static synchronized int port() throws LifecycleException
    {
        if (tomcat == null) {
            tomcat = new Tomcat();
            tomcat.setBaseDir(new File("target/tomcat-test").getAbsolutePath());
            tomcat.setPort(0);
            tomcat.setAddDefaultWebXmlToWebapp(false);
            Context root = tomcat.addWebapp("", new File(System.getenv("CATALINA_HOME"), "webapps/ROOT").getAbsolutePath());
            Tomcat.addServlet(root, "site", new HttpServlet() {
                @Override
                protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
                {
                    response.getWriter().print("site");
                }
            });
            root.addServletMappingDecoded("/*", "site");
            tomcat.getConnector();
            tomcat.start();
        }
        return tomcat.getConnector().getLocalPort();
    }

    /**
     * Sends GET path with the given header lines, and a Host of localhost unless one is given;
     * returns the whole response, status line first.
     */
    public static String get(String path, String... headers) throws Exception
    {
        int port = port();
        StringBuilder request = new StringBuilder("GET " + path + " HTTP/1.0\r\n");
        boolean host = false;
        for (String header : headers) {
            request.append(header).append("\r\n");
            host |= header.startsWith("Host:");
        }
        if (!host) {
            request.append("Host: localhost:").append(port).append("\r\n");
        }
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream out = socket.getOutputStream();
            out.write(request.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
