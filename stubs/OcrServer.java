// Stand-in for the OCR web service: hands the posted photo to Debian's tesseract.
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Pattern;

/**
 * Answers POST /parse/image by splitting the multipart form, saving the file part as a temp image,
 * running tesseract on it in the posted language, and replying with its JSON-escaped text.
 */
public class OcrServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(args.length > 0 ? Integer.parseInt(args[0]) : 8080), 0);
        server.createContext("/parse/image", exchange -> {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            // One char per byte keeps the photo's bytes.
            String form = new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1");
            String language = "eng";
            File image = File.createTempFile("ocr", ".jpg");
            for (String part : form.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
                int start = part.indexOf("\r\n\r\n");
                if (start < 0) continue;
                String value = part.substring(start + 4, part.length() - 2);
                if (part.contains("name=\"language\"")) language = value.equals("ger") ? "deu" : value;
                if (part.contains("name=\"file\"")) Files.write(image.toPath(), value.getBytes("ISO-8859-1"));
            }
            Process tesseract = new ProcessBuilder("tesseract", image.getPath(), "stdout", "-l", language)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            StringBuilder text = new StringBuilder();
            for (char c : new String(tesseract.getInputStream().readAllBytes(), "UTF-8").toCharArray()) {
                text.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : "" + c);
            }
            image.delete();
            byte[] reply = ("{\"ParsedResults\":[{\"ParsedText\":\"" + text + "\"}]}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }
}
