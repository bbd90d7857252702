/*
 * Stand-in for the file-share server that TalendUtils.callCreateFile and callPutRange upload to.
 * An HTTPS server on 127.0.0.1 that checks the Shared Key signature of each request and serves the
 * create-file and put-range calls under a root folder. Its self-signed certificate for
 * examplefs.file.core.example is made with keytool into TRUST_STORE, which clients trust.
 */
package fileshare;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class FileShareStub {
	private static final String TRUST_STORE = "target/fileshare-stub.p12";
	private static final String PASSWORD = "changeit";
	private static final List<String> SIGNED_HEADERS = List.of("Content-Encoding", "Content-Language", "Content-Length",
			"Content-MD5", "Content-Type", "Date", "If-Modified-Since", "If-Match", "If-None-Match", "If-Unmodified-Since", "Range");

	private final byte[] accountKey;
	private final Path root;
	private final HttpsServer server;

	public FileShareStub(int port, String base64Key, Path root) throws Exception {
		this.accountKey = Base64.getDecoder().decode(base64Key);
		this.root = root;
		if (!Files.exists(Path.of(TRUST_STORE))) {
			Files.createDirectories(Path.of(TRUST_STORE).getParent());
			Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "examplefs", "-keyalg", "RSA", "-validity", "3650", "-storetype", "PKCS12",
					"-dname", "CN=examplefs.file.core.example", "-ext", "SAN=dns:examplefs.file.core.example",
					"-keystore", TRUST_STORE, "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(TRUST_STORE)) {
			store.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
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
		Headers headers = exchange.getRequestHeaders();
		String path = exchange.getRequestURI().getPath();
		boolean range = "comp=range".equals(exchange.getRequestURI().getRawQuery());
		Path file = root.resolve(path.substring(1));
		int status;
		// This check accepts any Date or x-ms-date value, or none; the real file service rejects a
		// request that lacks one or carries a stale one.
		if (!signed(exchange.getRequestMethod(), headers, exchange.getRequestURI().getRawPath(), range)) {
			status = 403;
		} else if (range && "update".equalsIgnoreCase(headers.getFirst("x-ms-write"))) {
			String[] bytes = headers.getFirst("x-ms-range").replace("bytes=", "").split("-");
			long start = Long.parseLong(bytes[0]);
			long end = Long.parseLong(bytes[1]);
			if (!Files.isRegularFile(file)) {
				status = 404;
			} else if (end >= Files.size(file)) {
				status = 416;
			} else if (body.length != end - start + 1) {
				status = 400;
			} else {
				try (RandomAccessFile out = new RandomAccessFile(file.toFile(), "rw")) {
					out.seek(start);
					out.write(body);
				}
				status = 201;
			}
		} else if (!range && "file".equals(headers.getFirst("x-ms-type"))) {
			// Missing parent folders are created here, whereas the real file service refuses to
			// create a file whose parent directory does not exist.
			Files.createDirectories(file.getParent());
			try (RandomAccessFile out = new RandomAccessFile(file.toFile(), "rw")) {
				out.setLength(0);
				out.setLength(Long.parseLong(headers.getFirst("x-ms-content-length")));
			}
			status = 201;
		} else {
			status = 400;
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	/** Rebuilds the string-to-sign, with the path as sent, and checks it against the Authorization header. */
	private boolean signed(String method, Headers headers, String path, boolean range) {
		StringBuilder toSign = new StringBuilder(method).append('\n');
		for (String name : SIGNED_HEADERS) {
			String value = headers.getFirst(name);
			toSign.append(value == null || (name.equals("Content-Length") && value.equals("0")) ? "" : value).append('\n');
		}
		Map<String, String> msHeaders = new TreeMap<>();
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			String name = header.getKey().toLowerCase();
			if (name.startsWith("x-ms-")) {
				msHeaders.put(name, header.getValue().get(0));
			}
		}
		msHeaders.forEach((name, value) -> toSign.append(name).append(':').append(value).append('\n'));
		toSign.append("/examplefs").append(path).append(range ? "\ncomp:range" : "");
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(accountKey, "HmacSHA256"));
			String expected = "SharedKey examplefs:"
					+ Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
			String given = String.valueOf(headers.getFirst("Authorization"));
			return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), given.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Arguments: port, Base64 account key, root folder. */
	public static void main(String[] args) throws Exception {
		FileShareStub stub = new FileShareStub(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
		System.out.println("File-share stand-in listening on https://examplefs.file.core.example:" + stub.port());
	}
}
