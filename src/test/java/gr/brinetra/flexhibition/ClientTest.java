/*
 * Exercises the HTTP layer and the service API client against a local com.sun HttpServer, plus the
 * product lookup against TestSupport's product service. The server is started once per run on a
 * free port. Requests run asynchronously: send sets the delegate, calls execute and waits until
 * the delegate has delivered a result. map feeds a hand-built or real HttpRequestResult straight
 * into APIClient.processHttpRequestResult to check how transport results become API results.
 */
package gr.brinetra.flexhibition;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.entity.ContentType;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import gr.brinetra.flexhibition.Models.ModelAPIResult;
import gr.brinetra.flexhibition.Models.ProductInfo;
import gr.brinetra.flexhibition.Network.APIClient;
import gr.brinetra.flexhibition.Network.APIClientResult;
import gr.brinetra.flexhibition.Network.HttpRequest;
import gr.brinetra.flexhibition.Network.HttpRequestOptions;
import gr.brinetra.flexhibition.Network.HttpRequestResult;

/** The service API client, its request forms and result rules, and the product model. */
@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    private static String base;

    /** Answers /binary, /text and /missing; any other path echoes method, content type, authorization and body. */
    @Before
    public void startServer() throws Exception {
        // TestSupport's product service is started before every test, even when the echo server
        // already exists.
        TestSupport.startProductService();
        if (base != null) {
            return;
        }
        // Port 0 lets the system pick a free port, which is read back below into base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] reply;
            // /missing answers 404 with the same plain text body as /text.
            int status = path.equals("/missing") ? 404 : 200;
            if (path.equals("/binary")) {
                reply = new byte[] {0, 1, 2, (byte) 255};
            } else if (path.equals("/text") || status == 404) {
                reply = "plain text".getBytes(StandardCharsets.UTF_8);
            } else {
                // The echo reply holds the method, Content-Type, Authorization and body, one per
                // line. A missing header prints as null, so a bare GET echoes GET, then two null
                // lines, then an empty body.
                reply = (exchange.getRequestMethod() + "\n" + exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                        + exchange.getRequestHeaders().getFirst("Authorization") + "\n" + new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8))
                        .getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static HttpRequestResult send(HttpRequest request, HttpRequestOptions options, String path) throws Exception {
        HttpRequestResult[] result = new HttpRequestResult[1];
        // A one-element array lets the lambda store the result; execute runs asynchronously, so
        // the test then waits for the delegate.
        request.delegate = r -> result[0] = r;
        options.url = base + path;
        request.execute(options);
        // If waitFor reports false, the test fails here instead of returning a null result.
        assertTrue(TestSupport.waitFor(() -> result[0] != null));
        return result[0];
    }

    private static HttpRequest request(HttpRequest.Methods method) {
        HttpRequest request = new HttpRequest();
        request.method = method;
        return request;
    }

    @Test
    public void postSendsUrlEncodedParamsThenRawParams() throws Exception {
        HttpRequestOptions options = new HttpRequestOptions();
        options.addParam("a b", "x&y");
        options.addParam("empty", null);
        options.addParamRaw("raw", "v w");

        HttpRequestResult result = send(request(HttpRequest.Methods.POST), options, "/echo");

        assertTrue(result.success);
        assertEquals(200, result.statusCode);
        // Names and values are form-encoded ("a b" becomes a+b, and & becomes %26). A null value
        // becomes empty, raw params follow the encoded ones, and no token means no Authorization
        // header. The body read back ends with a newline that the server never sent.
        assertEquals("POST\napplication/x-www-form-urlencoded\nnull\na+b=x%26y&empty=&raw=v+w\n", result.httpBody);
    }

    @Test
    public void apiClientFormatsIntDoubleAndNullParams() {
        APIClient client = new APIClient("get_product_info.php");
        Locale saved = Locale.getDefault();
        // The default locale is switched to Greek, which writes decimals with a comma, to show
        // that doubles still come out with a dot and six decimals: 2.5 becomes 2.500000.
        Locale.setDefault(new Locale("el", "GR"));  // a decimal comma
        try {
            client.addParam("i", 42);
            client.addParam("d", 2.5);
        } finally {
            Locale.setDefault(saved);
        }
        // A null Double is sent as an empty value, giving n=.
        client.addParam("n", (Double) null);

        // The private options field is read by reflection to check the built URL and query.
        HttpRequestOptions options = ReflectionHelpers.getField(client, "mOptions");
        assertEquals(APIClient.SERVICE_BASE + "/get_product_info.php", options.url);
        assertEquals("i=42&d=2.500000&n=", options.getParamsQuery());
    }

    @Test
    public void putSendsTheJsonBodyInsteadOfParamsWithTheBearerToken() throws Exception {
        HttpRequest request = request(HttpRequest.Methods.PUT);
        request.authentiationToken = "t0ken";
        HttpRequestOptions options = new HttpRequestOptions();
        options.addParam("ignored", "1");
        options.setJsonObject(new JSONObject().put("name", "Soap"));

        HttpRequestResult result = send(request, options, "/echo");

        // A PUT with a JSON object sends only the JSON, with type application/json. The ignored
        // param is dropped, and the token is placed after Bearer.
        assertEquals("PUT\napplication/json\nBearer t0ken\n{\"name\":\"Soap\"}\n", result.httpBody);
    }

    @Test
    public void deleteWithAFileSendsMultipartWithoutRawParams() throws Exception {
        HttpRequestOptions options = new HttpRequestOptions();
        options.addParam("title", "photo");
        options.addParamRaw("raw", "left-out");
        options.addFile("upload", "a.txt", ContentType.TEXT_PLAIN, "file-data".getBytes(StandardCharsets.UTF_8));

        String body = send(request(HttpRequest.Methods.DELETE), options, "/echo").httpBody;

        // The boundary comes from the Content-Type line, which is the echo's second line.
        String boundary = body.split("\n")[1].replaceFirst("multipart/form-data;boundary=", "");
        assertTrue(body.startsWith("DELETE\nmultipart/form-data;boundary=-----boundary--------"));
        assertTrue(body.contains("--" + boundary));
        assertTrue(body.contains("name=\"title\"") && body.contains("photo"));
        assertTrue(body.contains("name=\"upload\"; filename=\"a.txt\"") && body.contains("file-data"));
        // Once a file is added the request is multipart: normal params become parts, while raw
        // params are left out.
        assertFalse(body.contains("left-out"));
    }

    @Test
    public void getSendsNoBodyAndReadsABinaryBody() throws Exception {
        HttpRequestOptions options = new HttpRequestOptions();
        options.addParam("a", "1");
        // A GET sends neither a body nor a Content-Type, even with a param set.
        assertEquals("GET\nnull\nnull\n", send(request(HttpRequest.Methods.GET), options, "/echo").httpBody);

        HttpRequest binary = request(HttpRequest.Methods.GET);
        // expectBinary fills binaryBody with the raw bytes, 255 included, and leaves httpBody
        // null.
        binary.expectBinary = true;
        HttpRequestResult result = send(binary, new HttpRequestOptions(), "/binary");
        assertArrayEquals(new byte[] {0, 1, 2, (byte) 255}, result.binaryBody);
        assertNull(result.httpBody);
    }

    private static APIClientResult map(HttpRequestResult transport) {
        APIClientResult[] result = new APIClientResult[1];
        APIClient client = new APIClient("x");
        // The listener runs inside processHttpRequestResult, since result[0] is read as soon as
        // that call returns, without waiting.
        client.setListener((sender, r) -> result[0] = r);
        client.processHttpRequestResult(transport);
        return result[0];
    }

    @Test
    public void resultFollowsSuccessAndMessage() throws Exception {
        HttpRequestResult transport = new HttpRequestResult();
        transport.success = true;
        transport.statusCode = 200;
        transport.json = new JSONObject("{\"Success\":true}");
        APIClientResult ok = map(transport);
        assertTrue(ok.success);
        assertNull(ok.errorMessage);

        // Success false with a Message yields that message; a reply with neither key counts as a
        // failure with an empty message.
        transport.json = new JSONObject("{\"Success\":false,\"Message\":\"No such shop\"}");
        assertFalse(map(transport).success);
        assertEquals("No such shop", map(transport).errorMessage);

        transport.json = new JSONObject("{}");
        assertFalse(map(transport).success);
        assertEquals("", map(transport).errorMessage);
    }

    @Test
    public void bodyThatIsNotJsonFailsWithTheParserMessage() throws Exception {
        HttpRequest request = request(HttpRequest.Methods.GET);
        // With expectJson on a body that is not JSON, the transport still succeeds but leaves json
        // null. APIClient turns that into a failure that carries jsonErrorMessage and the text
        // body.
        request.expectJson = true;
        HttpRequestResult transport = send(request, new HttpRequestOptions(), "/text");
        assertTrue(transport.success);
        assertNull(transport.json);

        APIClientResult result = map(transport);

        assertFalse(result.success);
        assertEquals(transport.jsonErrorMessage, result.errorMessage);
        assertTrue(result.errorMessage.length() > 0);
        assertEquals("plain text\n", result.httpBody);
    }

    @Test
    public void httpErrorKeepsStatusAndReason() throws Exception {
        HttpRequestResult transport = send(request(HttpRequest.Methods.GET), new HttpRequestOptions(), "/missing");
        APIClientResult result = map(transport);

        assertFalse(result.success);
        assertEquals(404, result.statusCode);
        // For an HTTP error the status code is kept, and the message is the reason phrase, here
        // Not Found for 404.
        assertEquals("Not Found", result.errorMessage);
    }

    @Test
    public void serviceThatIsNotThereFailsWithTheConnectionError() throws Exception {
        int port;
        // Binding and then closing a ServerSocket yields a port that nothing listens on, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String saved = base;
        base = "http://127.0.0.1:" + port;
        try {
            APIClientResult result = map(send(request(HttpRequest.Methods.GET), new HttpRequestOptions(), "/"));
            assertFalse(result.success);
            // With no HTTP reply the status is -1, and the message names the ConnectException.
            assertEquals(-1, result.statusCode);
            assertTrue(result.errorMessage, result.errorMessage.contains("ConnectException"));
        } finally {
            // base is restored so that later tests in the run still reach the echo server.
            base = saved;
        }
    }

    private static ModelAPIResult lookUp(ProductInfo product, String sku) throws Exception {
        ModelAPIResult[] result = new ModelAPIResult[1];
        // The listener is replaced on each call; waitFor is needed because request answers
        // asynchronously.
        product.setListener((sender, r) -> result[0] = r);
        product.request(sku);
        assertTrue(TestSupport.waitFor(() -> result[0] != null));
        return result[0];
    }

    @Test
    public void productModelFillsItsFieldsAndTellsItsListener() throws Exception {
        // setShop supplies the shop domain and key; without them the lookup fails, as the last
        // test shows.
        TestSupport.setShop(TestSupport.DOMAIN, TestSupport.KEY);
        ProductInfo product = new ProductInfo();

        assertTrue(lookUp(product, "4006381333931").success);
        assertEquals("Text Marker, Yellow", product.Name);
        assertEquals("1.20 €", product.Price);
        assertNull(product.Specifications);

        ModelAPIResult failed = lookUp(product, "123");
        assertFalse(failed.success);
        assertEquals("Product not found: 123", failed.errorMessage);
        // A failed lookup leaves the fields from the earlier success untouched.
        assertEquals("Text Marker, Yellow", product.Name);
    }

    @Test
    public void productModelSendsZeroForUnsetSettings() throws Exception {
        ModelAPIResult result = lookUp(new ProductInfo(), TestSupport.SKU);

        // With no shop configured in this test, ProductInfo sends 0 for the unset settings, and
        // the service rejects domain 0.
        assertFalse(result.success);
        assertEquals("Unknown shop domain: 0", result.errorMessage);
    }
}
