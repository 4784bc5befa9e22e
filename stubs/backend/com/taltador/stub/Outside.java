/*
 * Serves the app's other outside calls from the seed data: game sign-up, ZIP lookup, crash-report
 * uploads, brand pages and generated pictures.
 */
package com.taltador.stub;

import static com.taltador.stub.Data.s;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import net.minidev.json.JSONObject;

/**
 * The rest of what the app reaches on this machine, served by the backend replacement: the game
 * server's registration (GameService), reverse geocoding (GeocodingService), crash report upload
 * (ClientInfoService), the brand's web pages (terms, policy, help pages, links) and the pictures
 * that the replies name (plain solid placeholders, and the members' loyalty cards as QR codes).
 */
class Outside {

	private final Backend b;

	Outside(Backend b) {
		this.b = b;
	}

	private Data d() {
		return b.data;
	}

	void register() {
		String q = Backend.API;
		b.on("POST", q + "/game/users/register", this, "gameRegister");
		b.on("GET", q + "/geocoding/zipcode", this, "zipcode");
		b.on("POST", "/info/rest/errors/{projectName}/{versionNum}/{type}/{extInfo}/upload", this, "crashUpload");
		b.on("GET", q + "/brands/terms_of_use", this, "terms");
		b.on("GET", q + "/brands/policy", this, "policy");
		b.on("GET", q + "/loyalty/help", this, "loyaltyHelp");
		b.on("GET", q + "/pages/{name}", this, "namedPage");
		b.on("GET", q + "/app", this, "appPage");
		b.on("GET", q + "/images/{name}", this, "image");
	}

	// ---------------------------------------------------------------- game, geocoder, crash upload

	JSONObject gameRegister(Req r) {
		JSONObject user = r.user();
		if (!r.p("userId").equals(s(user, "id")))
			throw new Backend.Fail("The game account must be your own.");
		String key = Data.config("GAME_KEY");
		if (r.p("gameKey").length() == 0 || (key != null && !key.trim().equals(r.p("gameKey"))))
			throw new Backend.Fail("Unknown game key.");
		if (s(user, "gameAppId").length() == 0)
			user.put("gameAppId", "G" + d().newId());
		JSONObject o = Backend.ok("Welcome to the game!");
		o.put("appId", s(user, "gameAppId"));
		o.put("gamePoints", Data.i(user, "gamePoints"));
		o.put("nickName", r.p("nickName").length() > 0 ? r.p("nickName") : s(user, "nickName"));
		return o;
	}

	/** The ZIP code of the nearest store within 30 miles of latlng. */
	JSONObject zipcode(Req r) {
		String latlng = r.need("latlng", "Please send a location.");
		JSONObject best = null;
		double bestMiles = 30;
		// The ZIP comes from the nearest seeded store within 30 miles, not from a geocoder, so a
		// place far from every store gets a Fail.
		for (JSONObject st : d().stores) {
			double miles = StoreApi.distance(st, latlng);
			if (miles < 0)
				throw new Backend.Fail("Invalid location: " + latlng);
			if (miles <= bestMiles) {
				best = st;
				bestMiles = miles;
			}
		}
		if (best == null)
			throw new Backend.Fail("No ZIP code is known for this place.");
		JSONObject o = Backend.ok("");
		o.put("zipCode", s(best, "zipCode"));
		o.put("city", s(best, "city"));
		o.put("state", s(best, "state"));
		return o;
	}

	JSONObject crashUpload(Req r) {
		if (!r.params.containsKey("upload"))
			throw new Backend.Fail("No report file was sent.");
		JSONObject report = new JSONObject();
		for (String k : new String[] { "projectName", "versionNum", "type", "extInfo", "upload" })
			report.put(k, r.p(k));
		report.put("time", System.currentTimeMillis());
		d().crashReports.add(report);
		return Backend.ok("The report was received.");
	}

	// ---------------------------------------------------------------- pages

	static String page(Backend b, String title, String key) {
		String body = s((JSONObject) b.data.brand.get("pages"), key);
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
	}

	String terms(Req r) {
		return page(b, "Terms of Use", "terms_of_use");
	}

	String policy(Req r) {
		return page(b, "Privacy Policy", "policy");
	}

	String loyaltyHelp(Req r) {
		return page(b, "Loyalty Help", "loyalty_help");
	}

	Object namedPage(Req r) {
		String name = r.p("name");
		if (!((JSONObject) d().brand.get("pages")).containsKey(name)) {
			Backend.Raw raw = new Backend.Raw("text/html; charset=utf-8", "<html><body><h1>Not found</h1></body></html>");
			raw.status = 404;
			return raw;
		}
		return page(b, name, name);
	}

	String appPage(Req r) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + d().brand.get("name") + "</title></head><body><h1>"
				+ d().brand.get("name") + " app</h1><p>Book services, save coupons and earn points.</p></body></html>";
	}

	// ---------------------------------------------------------------- pictures

	/** qr-{cardId}.png: the card id as a QR code; any other name: a 64x64 PNG of one colour picked from the name. */
	Backend.Raw image(Req r) {
		String name = r.p("name");
		try {
			BufferedImage picture;
			if (name.startsWith("qr-") && name.endsWith(".png")) {
				picture = MatrixToImageWriter.toBufferedImage(
						new QRCodeWriter().encode(name.substring(3, name.length() - 4), BarcodeFormat.QR_CODE, 256, 256));
			} else {
				// Pictures other than QR codes are one solid colour taken from the name's hash,
				// with 0x404040 OR-ed in so that each channel is at least 64.
				picture = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
				Graphics g = picture.getGraphics();
				g.setColor(new Color(name.hashCode() & 0xffffff | 0x404040));
				g.fillRect(0, 0, 64, 64);
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(picture, "png", png);
			return new Backend.Raw("image/png", png.toByteArray());
		} catch (WriterException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
