/*
 * The media part of the stub server: a stand-in network camera on localhost, in the manner of
 * common IP cameras. Its user name and password come from media/camera.properties in the data
 * folder (user, pwd). Every frame is drawn on request: the current time, the frame number and
 * the preset the camera is turned to.
 *   GET /media/camera/snapshot.cgi?user=..&pwd=..   one JPEG frame (401 on wrong credentials)
 *   GET /media/camera/videostream.cgi?user=..&pwd=..&frames=N   an MJPEG stream of N frames
 *       (default 10), one frame every 200 ms
 *   GET /media/camera/decoder_control.cgi?command=N&user=..&pwd=..   turns the camera to preset N
 *       (answers "ok.")
 *   GET /media/camera/status   the preset, the frame count and the last command, as JSON
 * Basic authentication is taken as well as the user and pwd query parameters.
 */
package com.evrorex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

public class MediaEndpoints {

	private static final Color[] PRESET_COLORS = {
			new Color(0x1E, 0x88, 0xE5), new Color(0x43, 0xA0, 0x47), new Color(0xFB, 0x8C, 0x00), new Color(0x8E, 0x24, 0xAA)
	};

	private static int preset = 0;
	private static int frames = 0;
	private static String lastCommand = "";

	public static void register(HttpServer server, File dataDir) {
		final Properties account = new Properties();
		File file = new File(dataDir, "media/camera.properties");
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				account.load(in);
			} catch (IOException ex) {
				System.err.println("camera account: " + ex.getMessage());
			}
		}

		server.createContext("/media/camera/snapshot.cgi", exchange -> {
			if (authorized(exchange, account)) {
				StubServer.send(exchange, 200, "image/jpeg", frame());
			}
		});

		server.createContext("/media/camera/videostream.cgi", exchange -> {
			if (!authorized(exchange, account)) {
				return;
			}
			int count = parseInt(StubServer.query(exchange).get("frames"), 10);
			exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < count; i++) {
					byte[] jpeg = frame();
					out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					out.write(jpeg);
					out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
					out.flush();
					Thread.sleep(200);
				}
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		});

		server.createContext("/media/camera/decoder_control.cgi", exchange -> {
			if (!authorized(exchange, account)) {
				return;
			}
			String command = StubServer.query(exchange).get("command");
			int value = parseInt(command, -1);
			if (value < 0) {
				StubServer.send(exchange, 400, "text/plain", "command is required".getBytes(StandardCharsets.UTF_8));
				return;
			}
			synchronized (MediaEndpoints.class) {
				lastCommand = command;
				preset = value % PRESET_COLORS.length;
			}
			StubServer.send(exchange, 200, "text/plain", "ok.".getBytes(StandardCharsets.UTF_8));
		});

		server.createContext("/media/camera/status", exchange -> {
			String body;
			synchronized (MediaEndpoints.class) {
				body = "{\"preset\":" + preset + ",\"frames\":" + frames + ",\"lastCommand\":\"" + lastCommand + "\"}";
			}
			StubServer.send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
		});
	}

	/**
	 * True when the request carries the camera's user and password; otherwise answers 401.
	 */
	private static boolean authorized(HttpExchange exchange, Properties account) throws IOException {
		String user = account.getProperty("user", "admin");
		String pwd = account.getProperty("pwd", "");
		Map<String, String> query = StubServer.query(exchange);
		String givenUser = query.get("user");
		String givenPwd = query.get("pwd");
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (givenUser == null && header != null && header.startsWith("Basic ")) {
			String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = pair.indexOf(':');
			givenUser = colon < 0 ? pair : pair.substring(0, colon);
			givenPwd = colon < 0 ? "" : pair.substring(colon + 1);
		}
		if (user.equals(givenUser) && pwd.equals(givenPwd == null ? "" : givenPwd)) {
			return true;
		}
		exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"camera\"");
		StubServer.send(exchange, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
		return false;
	}

	/**
	 * Draws one 320x240 frame: the preset's colour, the time, the frame number and the preset.
	 */
	private static byte[] frame() throws IOException {
		int number;
		int current;
		synchronized (MediaEndpoints.class) {
			number = ++frames;
			current = preset;
		}
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(PRESET_COLORS[current]);
		g.fillRect(0, 0, 320, 240);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
		g.drawString("STUB CAM  preset " + current, 16, 40);
		g.drawString(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()), 16, 120);
		g.drawString("frame " + number, 16, 200);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", bytes);
		return bytes.toByteArray();
	}

	private static int parseInt(String text, int fallback) {
		try {
			return text == null ? fallback : Integer.parseInt(text.trim());
		} catch (NumberFormatException ex) {
			return fallback;
		}
	}
}
