package com.taltador.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A check of the backend replacement: lists every @Endpoint of the app's service interfaces
 * (src/main/java) that no route of Backend serves. Run from the project folder; prints
 * "all N endpoints are served" or the missing ones, and exits 1 when some are missing.
 */
public class EndpointCheck {

	private static final Pattern OUTSIDE = Pattern.compile("@Outside\\s*\\(([^)]*)\\)");
	private static final Pattern ENDPOINT = Pattern.compile("@Endpoint\\s*\\(\\s*method\\s*=\\s*HttpMethod\\.(\\w+)\\s*,\\s*uri\\s*=\\s*\"([^\"]*)\"");

	public static void main(String[] args) throws IOException {
		Backend b = Backend.start(0);
		List<String> served = new ArrayList<String>();
		for (String r : b.routes())
			served.add(normalize(r));
		List<String> missing = new ArrayList<String>();
		int count = 0;
		for (File f : javaFiles(new File(args.length > 0 ? args[0] : "src/main/java"), new ArrayList<File>())) {
			String src = Data.readText(new FileInputStream(f));
			if (!src.contains("@Endpoint"))
				continue;
			String base = base(src);
			Matcher m = ENDPOINT.matcher(src);
			while (m.find()) {
				count++;
				String method = m.group(1).equals("MultipartPOST") ? "POST" : m.group(1);
				String path = m.group(2);
				int q = path.indexOf('?');
				String key = normalize(method + " " + base + (q < 0 ? path : path.substring(0, q)));
				if (!served.contains(key))
					missing.add(f.getName() + ": " + method + " " + base + path);
			}
		}
		b.stop();
		if (missing.isEmpty()) {
			System.out.println("all " + count + " endpoints are served");
		} else {
			for (String s : missing)
				System.out.println("not served: " + s);
			System.exit(1);
		}
	}

	/** The path the interface's calls start with on this machine. */
	private static String base(String src) {
		Matcher m = OUTSIDE.matcher(src);
		if (!m.find())
			return pathOf(Data.config("CLIENT_DEFAULT_URL"), Backend.API);
		String args = m.group(1);
		Matcher uri = Pattern.compile("uri\\s*=\\s*\"([^\"]+)\"").matcher(args);
		if (uri.find())
			return pathOf(uri.group(1), "");
		if (args.contains("GameOutsideProxy"))
			return pathOf(Data.config("GAME_BASE_URL"), Backend.API + "/game");
		if (args.contains("ProPayOutsideProxy"))
			return Backend.API + "/propay";
		return "?" + args;
	}

	private static String pathOf(String url, String fallback) {
		if (url == null || url.trim().length() == 0)
			return fallback;
		String p = URI.create(url.trim()).getPath();
		return p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
	}

	/** "GET /a/{x}/b/" as "GET /a/{}/b". */
	private static String normalize(String route) {
		String s = route.replaceAll("\\{[^}/]*\\}", "{}");
		return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
	}

	private static List<File> javaFiles(File dir, List<File> out) {
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				if (f.isDirectory())
					javaFiles(f, out);
				else if (f.getName().endsWith(".java"))
					out.add(f);
		return out;
	}
}
