/*
 * Stand-in for the SharePoint server that TalendUtils.callUploadSharepoint posts to. An HTTP server
 * on 127.0.0.1 that serves the Files/add call into folders under a root folder. Its bearer token
 * check is a plain stand-in for the sign-in service: it accepts only the token it was given.
 */
package sharepoint;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SharePointStub {
	/**
	 * Only overwrite=true matches, so any other Files/add form gets 400; SharePoint also accepts
	 * overwrite=false.
	 */
	private static final Pattern FILES_ADD = Pattern.compile("/_api/web/GetFolderByServerRelativeUrl\\('(.*)'\\)/Files/add\\(url='(.*)',overwrite=true\\)");

	private final String token;
	private final Path root;
	private final HttpServer server;

	public SharePointStub(int port, String token, Path root) throws IOException {
		this.token = token;
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		Matcher call = FILES_ADD.matcher(exchange.getRequestURI().getPath());
		Path folder = call.matches() ? root.resolve(call.group(1).replace("''", "'").replaceFirst("^/", "")) : null;
		byte[] answer = new byte[0];
		int status;
		if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			status = 401;
		} else if (folder == null) {
			status = 400;
		} else if (!Files.isDirectory(folder)) {
			status = 404;
		} else {
			String name = call.group(2).replace("''", "'");
			Files.write(folder.resolve(name), body);
			// The reply carries only Name and Length, while SharePoint returns the file's full
			// metadata.
			answer = ("{\"Name\":\"" + name + "\",\"Length\":" + body.length + "}").getBytes(StandardCharsets.UTF_8);
			status = 200;
		}
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	/** Arguments: port, bearer token, root folder. */
	public static void main(String[] args) throws Exception {
		SharePointStub stub = new SharePointStub(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
		System.out.println("SharePoint stand-in listening on http://127.0.0.1:" + stub.port() + "/");
	}
}
