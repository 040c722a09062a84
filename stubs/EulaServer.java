/*
 * EULA サーバーの代替 (スタブ): syronorEulaClass が問い合わせる get_eula.php に答える小さなサーバー。
 * 使い方: java stubs/EulaServer.java PORT  (PORT 0 は空きポート。待ち受けるポートを 1 行目に出力する)
 * GET /eula/get_eula.php?eula_ver=V&lang=all&pname=PACKAGE
 *   stubs/PACKAGE.htm (1行目 eulaver=N、以降 EULA 本文) の N が V より大きければその内容を、
 *   それ以外 (ファイルがない場合も) は空の 200 応答を返す。
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class EulaServer {
	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/eula/get_eula.php", EulaServer::getEula);
		server.start();
		System.out.println(server.getAddress().getPort());
	}

	static void getEula(HttpExchange ex) throws java.io.IOException {
		Map<String, String> query = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		byte[] body = new byte[0];
		Path file = Path.of("stubs", query.get("pname") + ".htm");
		if (Files.isRegularFile(file)) {
			byte[] eula = Files.readAllBytes(file);
			String first = new String(eula, StandardCharsets.UTF_8).split("\n", 2)[0].trim();
			if (Integer.parseInt(first.substring("eulaver=".length())) > Integer.parseInt(query.getOrDefault("eula_ver", "0"))) {
				body = eula;
			}
		}
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
