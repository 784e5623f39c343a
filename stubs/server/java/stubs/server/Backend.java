// Replacement server (test code): the app's own code-for-token backend (www.backend.example), one method per php endpoint.
package stubs.server;

import java.io.IOException;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public final class Backend implements HttpHandler {
	private final ReplacementServer server;

	public Backend(ReplacementServer server) {
		this.server = server;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (!"POST".equals(ex.getRequestMethod())) {
			ReplacementServer.send(ex, 405, "text/plain", "Method Not Allowed");
		} else if (path.equals("/strava_authorize.php")) {
			stravaAuthorize(ex);
		} else if (path.equals("/sporttracks_authorize.php")) {
			sporttracksAuthorize(ex);
		} else {
			ReplacementServer.send(ex, 404, "text/plain", "Not Found");
		}
	}

	/** Passes on what Strava answers for the code: the token with the athlete, or its refusal. */
	private void stravaAuthorize(HttpExchange ex) throws IOException {
		JsonObject token = server.strava.token(ReplacementServer.form(ex).get("code"));
		if (token == null) {
			ReplacementServer.send(ex, 400, "application/json", "{\"message\":\"Bad Request\",\"errors\":[{\"resource\":\"AuthorizationCode\",\"field\":\"code\",\"code\":\"invalid\"}]}");
		} else {
			ReplacementServer.json(ex, token);
		}
	}

	/** code (form field) → the token that api.sporttracks.mobi issued for it. */
	private void sporttracksAuthorize(HttpExchange ex) throws IOException {
		String token = server.sportTracks.token(ReplacementServer.form(ex).get("code"));
		if (token == null) {
			ReplacementServer.send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
			return;
		}
		JsonObject o = new JsonObject();
		o.addProperty("access_token", token);
		o.addProperty("token_type", "bearer");
		ReplacementServer.json(ex, o);
	}
}
