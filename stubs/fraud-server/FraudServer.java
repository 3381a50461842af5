// Stand-in for the fraud SDK's backend (com.fenvorio.fraudsdk), which is not available here.
// Run: java stubs/fraud-server/FraudServer.java PORT [PROPERTIES]  (default src/main/assets/fSecure.dev.properties)
// Paths and the access key come from the SDK's own properties file. It issues fresh keys per request id,
// decrypts uploads with the key it issued (AES/ECB/PKCS5, key = first 16 bytes of SHA-1(mk), as helpers/AesCipher.kt)
// and keeps uploads, error reports and memory dumps in memory.

import com.sun.net.httpserver.HttpServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class FraudServer {
    static final Map<String, String> issuedMk = new ConcurrentHashMap<>();
    static final List<String> uploads = Collections.synchronizedList(new ArrayList<>());
    static final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(args.length > 1 ? args[1] : "src/main/assets/fSecure.dev.properties")) {
            props.load(in);
        }
        String accessKey = props.getProperty("accessKey");
        String keysPath = "/v2" + props.getProperty("hMacPath");
        String dataPath = "/v2" + props.getProperty("datapath");
        Set<String> keptPaths = Set.of(props.getProperty("errorpath"), props.getProperty("memDumpPath"));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            String id = ex.getRequestHeaders().getFirst("request-id");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer = "", kept = null;
            int status = 404;
            if (method.equals("GET") && path.equals(keysPath)) {
                if (!Objects.equals(accessKey, ex.getRequestHeaders().getFirst("accessKey"))) status = 401;
                else if (id == null) status = 400;
                else {
                    String hmk = randomKey(), mk = randomKey();
                    issuedMk.put(id, mk);
                    answer = "{\"hmk\":\"" + hmk + "\",\"requestId\":\"" + id + "\",\"mk\":\"" + mk + "\"}";
                    status = 200;
                }
            } else if (method.equals("POST") && path.equals(dataPath)) {
                String mk = id == null ? null : issuedMk.get(id);
                Matcher m = Pattern.compile("\"data\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
                String plain = mk != null && m.find() ? decrypt(m.group(1), mk) : null;
                if (mk == null) status = 404;
                else if (plain == null || !plain.trim().startsWith("{") || !plain.trim().endsWith("}")) status = 400;
                else {
                    uploads.add(plain);
                    kept = "  decrypted upload: " + plain;
                }
            } else if (method.equals("POST") && keptPaths.contains(path)) {
                if (!body.trim().startsWith("{")) status = 400;
                else {
                    reports.add(body);
                    kept = "  kept: " + body;
                }
            }
            if (kept != null) {
                status = 200;
                answer = "{\"status\":\"stored\"}";
            }
            System.out.println(method + " " + path + " request-id=" + id + " -> " + status);
            if (kept != null) System.out.println(kept);
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            if (out.length > 0) ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        System.out.println("fraud backend stand-in on http://127.0.0.1:" + port + " (keys " + keysPath + ", data " + dataPath + ")");
    }

    static String randomKey() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String decrypt(String data, String mk) {
        try {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(mk.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
