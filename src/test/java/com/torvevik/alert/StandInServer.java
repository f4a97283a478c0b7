package com.torvevik.alert;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Runs the stand-in alert server (stubs/server/AlertServer.java) on a free loopback port for one
 * test, and sends it the requests of its own that a monitor or an operator would.
 */
public final class StandInServer implements Closeable
{
	private final Process process;
	public final int port;

	public StandInServer() throws Exception
	{
		this(0);
	}

	/** A stand-in on that port (0: a free one), seeded afresh. */
	public StandInServer(int onPort) throws Exception
	{
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Dalertserver.poll=2", "-Dalertserver.refresh=2", "stubs/server/AlertServer.java", "" + onPort).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		String line = out.readLine();
		if (line == null || !line.startsWith("AlertServer listening on 127.0.0.1:"))
			throw new IllegalStateException("stand-in server did not start: " + line);
		port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim());
		Thread drain = new Thread(() -> {
			try
			{
				while (out.readLine() != null)
					;
			}
			catch (Exception ignored)
			{
			}
		});
		drain.setDaemon(true);
		drain.start();
	}

	/** The address as the app keeps it in settings.ipAddress. */
	public String address()
	{
		return "127.0.0.1:" + port;
	}

	public String post(String pathAndQuery) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL("http://" + address() + pathAndQuery).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream body = connection.getOutputStream())
		{
			body.write(new byte[0]);
		}
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	public String get(String path) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL("http://" + address() + path).openConnection();
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Stops the stand-in and waits until it has ended, so that it no longer answers. */
	@Override
	public void close()
	{
		process.destroy();
		try
		{
			process.waitFor(10, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/** One SOAP call as another device's app would send it; answers the response envelope. */
	public String soap(String op, String... namesAndValues) throws Exception
	{
		StringBuilder call = new StringBuilder("<Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\"><Body><" + op
				+ " xmlns=\"Torvevik.Server.AlertService\">");
		for (int i = 0; i < namesAndValues.length; i += 2)
			call.append('<').append(namesAndValues[i]).append('>').append(namesAndValues[i + 1]).append("</").append(namesAndValues[i]).append('>');
		call.append("</").append(op).append("></Body></Envelope>");
		HttpURLConnection connection = (HttpURLConnection) new URL("http://" + address() + "/TorvevikAlertService/TorveVikAlertService.asmx").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream body = connection.getOutputStream())
		{
			body.write(call.toString().getBytes(StandardCharsets.UTF_8));
		}
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
