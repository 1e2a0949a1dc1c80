/*
 * Stand-in for the card-recognition service (POST /xsimple/vcard/discern, the picture as the
 * body): reads the vCard or MECARD QR code on the card with zxing and answers the contact's
 * fields as JSON (name, tel, email, org, title, addr); a picture with no such code fails (422).
 */
package standin;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.imageio.ImageIO;

public class VCardHandler implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String answer;
		int status = 200;
		try {
			BufferedImage image = ImageIO.read(exchange.getRequestBody());
			if (image == null) {
				throw new IllegalArgumentException("not a picture");
			}
			int w = image.getWidth(), h = image.getHeight();
			Hashtable<DecodeHintType, Object> hints = new Hashtable<>();
			hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
			hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
			Result code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(w, h, image.getRGB(0, 0, w, h, null, 0, w)))), hints);
			ParsedResult parsed = ResultParser.parseResult(code);
			if (!(parsed instanceof AddressBookParsedResult)) {
				throw new IllegalArgumentException("the code holds no card");
			}
			AddressBookParsedResult card = (AddressBookParsedResult) parsed;
			StringBuilder json = new StringBuilder("{");
			field(json, "name", card.getNames());
			field(json, "tel", card.getPhoneNumbers());
			field(json, "email", card.getEmails());
			field(json, "org", new String[] { card.getOrg() });
			field(json, "title", new String[] { card.getTitle() });
			field(json, "addr", card.getAddresses());
			answer = json.append("}").toString();
		} catch (ReaderException e) {
			status = 422;
			answer = "no card code in the picture";
		} catch (IllegalArgumentException e) {
			status = 422;
			answer = e.getMessage();
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Adds "key":"first value" when there is one. */
	private static void field(StringBuilder json, String key, String[] values) {
		if (values == null || values.length == 0 || values[0] == null || values[0].isEmpty()) {
			return;
		}
		String v = values[0].replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "");
		json.append(json.length() > 1 ? "," : "").append('"').append(key).append("\":\"").append(v).append('"');
	}
}
