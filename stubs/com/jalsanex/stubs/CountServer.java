/*
 * Stand-in for the remote count service that BlockedCalls.URL names, which cannot be reached
 * here. It keeps, per number, the calls reported and the blocks: POST .../call/N counts a call and
 * answers {"blocks":B,"calls":C} with N's counts now; block/N and unblock/N raise and lower N's
 * blocks. It listens on loopback only. The tests and the start run it and point the app at it with
 * the system property blockedcalls.url; alone it runs with
 * java -cp target/test-classes com.jalsanex.stubs.CountServer [port]
 */
package com.jalsanex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class CountServer
{
	/** Number to its counts: blocks, then calls. */
	private final Map<String, int[]> counts = new HashMap<>();
	private final HttpServer server;

	/** Starts serving on the loopback port given, or on a free one for 0. */
	public CountServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address that BlockedCalls.URL is to name. */
	public String url()
	{
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/api/";
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String[] path = exchange.getRequestURI().getPath().split("/");
		String answer = path.length < 2 ? null : count(path[path.length - 2], path[path.length - 1]);
		byte[] body = (answer == null ? "{\"error\":\"not found\"}" : answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private synchronized String count(String action, String number)
	{
		int[] count = counts.getOrDefault(number, new int[2]);
		switch (action)
		{
			case "call": count[1]++; break;
			case "block": count[0]++; break;
			case "unblock": count[0] = Math.max(0, count[0] - 1); break;
			default: return null;
		}
		counts.put(number, count);
		return "{\"blocks\":" + count[0] + ",\"calls\":" + count[1] + "}";
	}

	public static void main(String[] args) throws IOException
	{
		System.out.println("Count server at " + new CountServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
	}
}
