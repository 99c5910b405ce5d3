/*
 * Servlet filter that identifies the client behind each request, records what it learns, and then
 * either writes a response itself or passes the request down the chain. On first use it lazily
 * loads the shared static parameters and the browser whitelist pattern. After that, each request
 * runs Enforcer.populate, then BotLab.whoAmI, then stores the identity parts through Entities,
 * then asks Enforcer.reject for a Judgment on the agent and URL. A fixed order of branches then
 * picks one outcome: the rule page for robots requests, a stats table, a logged pass-through for
 * the jar download, a 403 for rejected bots or non-whitelisted agents, or a normal pass-through.
 */
package com.melroren.robocop;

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
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.catalina.filters.FilterBase;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Trap-Robot override.
 */
public class RoboCop extends FilterBase {

	/**
	 * RoboCop parameter loader
	 */
	public static volatile Parameters parameters;

	/**
	 * Valid browsers.
	 */
	public static Pattern WHITE_LIST;

	/**
	 * Catch a Robot.
	 *
	 * @throws ServletException
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
					throws IOException, ServletException {

		// The shared volatile field is assigned only after loadParameters returns, so other
		// threads that read it see a loaded instance. Two threads that arrive together may each
		// load one, and the last assignment stays.
		if (parameters == null) {

			Parameters loaded = new Parameters();
			loaded.loadParameters();
			parameters = loaded;
		}

		if (WHITE_LIST == null) {
			// The whitelist is compiled once from the valid.browsers property and then shared by
			// all requests.
			WHITE_LIST = parameters.getPropertyAsPattern("valid.browsers");
		}

		Enforcer.populate();

		HttpServletRequest http_request = (HttpServletRequest) request;
		HttpServletResponse http_response = (HttpServletResponse) response;

		String remoteIP = http_request.getRemoteAddr();
		// Renames the worker thread to the client address, so anything that reports the thread
		// name shows which client it was serving.
		Thread.currentThread().setName(remoteIP);

		String requestedURL = http_request.getRequestURL().toString();
		// The header may be absent, and later checks then use the literal text "null" as the
		// agent.
		Optional<String> userAgent = Optional.ofNullable(http_request.getHeader("User-Agent"));
		// A non-empty botAgent query parameter takes precedence over the User-Agent header when
		// the agent is judged.
		String qsAgent = http_request.getParameter("botAgent");

		Entities entities = new Entities();

		// Each non-null part of the identity is stored with its type label, and the robots flag
		// stores the fixed name "robots".
		Id id = BotLab.whoAmI(http_request);
		if (id.getBot() != null) {
			entities.insertEntity(id.getBot(), "bot");
		}
		if (id.getBrowser() != null) {
			entities.insertEntity(id.getBrowser(), "browser");
		}
		if (id.getDomain() != null) {
			entities.insertEntity(id.getDomain(), "domain");
		}
		if (id.isRobots()) {
			entities.insertEntity("robots", "robot");
		}

		Judgment reason = null;

		// Check for incoming agent in query string.
		if (qsAgent != null && !qsAgent.isEmpty()) {
			// The judgment is computed before the branches below, so it also exists on paths that
			// do not use it. The rejected branch dereferences it, so reject must return a non-null
			// Judgment.
			reason = Enforcer.reject(qsAgent, requestedURL);
		} else {
			reason = Enforcer.reject(userAgent.isPresent() ? userAgent.get() : "null", requestedURL);
		}

		// The robots check comes before the URL checks, so a robots request whose URL contains
		// /botStat still gets the rule page.
		if (id.isRobots()) {
			// Send robots the rule that caused rejection.
			returnRobots(http_request, http_response, reason);

		} else if (requestedURL.contains("/botStat")) {
			// This is a substring test on the full URL, so the text can appear anywhere in it,
			// including the query part.
			returnBotStat(http_request, http_response);

		} else if (requestedURL.contains("melroren.jar")) {

			// The download is recorded and logged, then passed on whatever the judgment says.
			entities.insertEntity("melroren.jar", "download");

			getLogger().info(String.format("melroren downloaded by [%s] url[%s]",
							qsAgent != null && !qsAgent.isEmpty() ? qsAgent : userAgent.orElse("null"), requestedURL));

			// Continue.
			chain.doFilter(request, response);

		} else if (reason.isRejected()) {

			if (id.getBot() != null) {

				// The address is stored against the bot name before the 403 decision is made.
				IPs ips = new IPs();
				ips.insertIp(id.getBot(), remoteIP);
			}

			// 403
			if (id.getBot() != null && !id.getBot().isEmpty() || !WHITE_LIST.matcher((userAgent.isPresent() ? userAgent.get() : "null")).matches()) {

				// Because && binds tighter than ||, this branch runs when the bot name is
				// non-empty or the agent fails a whole-string whitelist match. For example, a
				// rejected request with no bot name and a whitelisted User-Agent passes through. A
				// missing header is tested as "null".
				respondForbidden(http_request, http_response, reason);
			} else {

				// Continue.
				chain.doFilter(request, response);
			}

		} else {

			// Continue.
			chain.doFilter(request, response);
		}

	}

	protected Log getLogger() {
		// The logger is looked up on each call, and subclasses may override this method.
		return LogFactory.getLog(RoboCop.class);
	}

	/**
	 * Respond with 403 Forbidden.
	 *
	 * @param request
	 * @param response
	 */
	private void respondForbidden(HttpServletRequest request, HttpServletResponse response, Judgment reason) {

		String agent = request.getHeader("User-Agent");
		String requestURL = request.getRequestURL().toString();

		StringBuilder page = new StringBuilder(2048);
		page.append("<html>").append(System.getProperty("line.separator"));
		page.append("<head><title>403 Forbidden</title></head>").append(System.getProperty("line.separator"));
		page.append("<body style=\"background: black;color: white\">").append(System.getProperty("line.separator"));
		page.append("<center><h1>403 Forbidden</h1></center>").append(System.getProperty("line.separator"));
		page.append("<hr />").append(System.getProperty("line.separator"));
		// The URL comes from the client, so it is escaped before it goes into the page.
		page.append(String.format("Requested URL: %s%n", escapeHtml(requestURL)));
		page.append("<hr />").append(System.getProperty("line.separator"));

		// With no rule to show, the page gives a fixed message instead.
		if (reason.getRule() == null) {
			page.append("Because I don't like you.").append(System.getProperty("line.separator"));
		} else {
			page.append(String.format("Rule:%n%s%n", reason.getRule().toHTMLString()));
		}

		page.append("</body>").append(System.getProperty("line.separator"));
		page.append("</html>").append(System.getProperty("line.separator"));

		response.setContentType("text/html");
		response.setCharacterEncoding("utf-8");
		// The status is set before the output stream is obtained and written.
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		response.addHeader("Server", "RoboCop/1.0");
		OutputStream out = null;
		try {
			getLogger().info(String.format("Responding with 403 to agent[%s] requestURL[%s].", agent, requestURL));
			out = response.getOutputStream();
			// The page is encoded as UTF-8 to match the declared charset.
			out.write(page.toString().getBytes("UTF-8"));
			out.flush();
		} catch (Throwable t) {
			// Any failure is logged and not rethrown, so the filter returns normally. Errors from
			// close are ignored.
			getLogger().error(String.format("Failed to respond with 403 to agent[%s].", agent), t);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Encode text for inclusion in an HTML page.
	 *
	 * @param text
	 * @return
	 */
	static String escapeHtml(String text) {

		// A null input gives an empty string, not an exception.
		if (text == null) {
			return "";
		}

		// The sixteen extra characters leave room for entity expansion. For example, "a<b" becomes
		// "a&lt;b".
		StringBuilder builder = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&':
					builder.append("&amp;");
					break;
				case '<':
					builder.append("&lt;");
					break;
				case '>':
					builder.append("&gt;");
					break;
				case '"':
					builder.append("&quot;");
					break;
				case '\'':
					builder.append("&#39;");
					break;
				default:
					builder.append(c);
			}
		}
		return builder.toString();
	}

	/**
	 * Return the rule for robots.
	 *
	 * @param request
	 * @param response
	 */
	private void returnRobots(HttpServletRequest request, HttpServletResponse response, Judgment reason) {

		String agent = request.getHeader("User-Agent");
		String requestURL = request.getRequestURL().toString();

		StringBuilder page = new StringBuilder(2048);
		page.append("<html>").append(System.getProperty("line.separator"));
		// No status is set here, so the container's default of 200 applies.
		page.append("<head><title>200 OK</title></head>").append(System.getProperty("line.separator"));
		page.append("<body style=\"background: white;color: black\">").append(System.getProperty("line.separator"));

		// When the judgment has no rule, the body is left empty.
		if (reason.getRule() != null) {
			page.append(String.format("%n%s%n", reason.getRule().toHTMLString()));
		}

		page.append("</body>").append(System.getProperty("line.separator"));
		page.append("</html>").append(System.getProperty("line.separator"));

		response.setContentType("text/html");
		response.setCharacterEncoding("utf-8");
		response.addHeader("Server", "RoboCop/1.0");
		OutputStream out = null;
		try {
			getLogger().info(String.format("Returning [%s] to agent[%s].", requestURL, agent));
			out = response.getOutputStream();
			out.write(page.toString().getBytes("UTF-8"));
			out.flush();
		} catch (Throwable t) {
			getLogger().error(String.format("Failed to return [%s] to agent[%s].", requestURL, agent), t);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Output stats for robot encounters.
	 *
	 * @param request
	 * @param response
	 */
	private void returnBotStat(HttpServletRequest request, HttpServletResponse response) {

		Entities botMeter = new Entities();
		// collate is a static field on Entity, so the request parameter, which may be null,
		// affects every thread until it is set again.
		Entity.collate = request.getParameter("collate");
		Entity.collate();
		getLogger().info(String.format("collate=%s", Entity.collate));

		// The TreeSet sorts by Entity's natural ordering, and entries that compare as equal
		// collapse into one row.
		Set<Entity> results = new TreeSet<>(botMeter.selectEntities());

		String agent = request.getHeader("User-Agent");
		String requestURL = request.getRequestURL().toString();

		StringBuilder page = new StringBuilder(2048);
		page.append("<!DOCTYPE html>").append(System.getProperty("line.separator"));
		page.append("<html>").append(System.getProperty("line.separator"));
		page.append("<head><title>Bot-Stat</title>").append(System.getProperty("line.separator"));
		page.append("<style type=\"text/css\">").append(System.getProperty("line.separator"));
		page.append("html {-webkit-text-size-adjust:%200; }").append(System.getProperty("line.separator"));
		page.append("body { font-family: Georgia;font-size: 1em;color: white;background: black; }").append(System.getProperty("line.separator"));
		page.append("a:link { color: #0000ff;text-decoration: none; }").append(System.getProperty("line.separator"));
		page.append("a:visited { color: #006600;text-decoration: none; }").append(System.getProperty("line.separator"));
		page.append("a:hover { color: #ff0000;text-decoration: none; }").append(System.getProperty("line.separator"));
		page.append("</style>").append(System.getProperty("line.separator"));
		page.append("<meta name=\"viewport\" content=\"width = device-width\">").append(System.getProperty("line.separator"));
		page.append("<meta name=\"viewport\" content=\"initial-scale = 1.0\">").append(System.getProperty("line.separator"));
		page.append("</head>").append(System.getProperty("line.separator"));
		page.append("<body>").append(System.getProperty("line.separator"));
		page.append("<table>").append(System.getProperty("line.separator"));
		page.append("<tr><th>Name</th><th>Type</th><th>Latest</th><th>Visits</th><th>Since</th></tr>").append(System.getProperty("line.separator"));

		for (Entity entity : results) {
			// Each entity renders its own table row, which must line up with the five header
			// columns above.
			page.append(entity.toHTML()).append(System.getProperty("line.separator"));
		}

		page.append("</table>").append(System.getProperty("line.separator"));
		page.append("</body>").append(System.getProperty("line.separator"));
		page.append("</html>").append(System.getProperty("line.separator"));

		response.setContentType("text/html");
		response.setCharacterEncoding("utf-8");
		response.addHeader("Server", "RoboCop/1.0");
		OutputStream out = null;
		try {
			getLogger().info(String.format("Returning [%s] to agent[%s].", requestURL, agent));
			out = response.getOutputStream();
			out.write(page.toString().getBytes("utf-8"));
			out.flush();
		} catch (Throwable t) {
			getLogger().error(String.format("Failed to return [%s] to agent[%s].", requestURL, agent), t);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
