/*
 * Stand-in for the site and its API (/api/mobile.php), not the real site: a small server whose state
 * lives in memory (readers with their products, balance products, balances per mobile number, payments,
 * log lines). Every answer is computed from the request and that state. It also stands in for the
 * payer's side of Swish and of the card provider: their pay links mark a pending payment paid.
 * It speaks HTTPS with the key in javax.net.ssl.keyStore (the build makes target/site.p12).
 * Start: java -Djavax.net.ssl.keyStore=target/site.p12 -Djavax.net.ssl.keyStorePassword=stubsite stubs/site/StubSite.java <port>
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class StubSite {
    /** The app's own link that the Swish app opens when a payment is done (Receipt in the manifest) */
    public static final String CALLBACK = "factorysun://receipt";

    static class Product {
        final int eventId, price, fullPrice, supplier;
        final String name;

        Product(int eventId, String name, int price, int fullPrice, int supplier) {
            this.eventId = eventId;
            this.name = name;
            this.price = price;
            this.fullPrice = fullPrice;
            this.supplier = supplier;
        }
    }

    static class Reader {
        final String name;
        final boolean timeOptions;
        final List<Product> products = new ArrayList<>();

        Reader(String name, boolean timeOptions, Product... products) {
            this.name = name;
            this.timeOptions = timeOptions;
            this.products.addAll(List.of(products));
        }
    }

    static class Payment {
        final int id;
        final String mobile;
        final Product product;
        boolean paid;

        Payment(int id, String mobile, Product product) {
            this.id = id;
            this.mobile = mobile;
            this.product = product;
        }
    }

    public final Map<String, Reader> readers = new HashMap<>();
    public final List<Product> balanceProducts = new ArrayList<>();
    public final Map<Integer, String> suppliers = new HashMap<>();
    public final Map<String, Integer> balances = new HashMap<>();
    public final List<Payment> payments = new ArrayList<>();
    public final List<String> log = new ArrayList<>();

    public StubSite() {
        suppliers.put(1, "Solstudion");
        readers.put("1001", new Reader("Solarium 1", false,
                new Product(11, "8 minuter", 64, 80, 1), new Product(12, "12 minuter", 96, 120, 1)));
        readers.put("1002", new Reader("Solarium 2", false, new Product(21, "10 minuter", 80, 100, 1)));
        readers.put("1003", new Reader("Solarium 3", true,
                new Product(31, "5 minuter", 40, 50, 1), new Product(32, "10 minuter", 80, 100, 1)));
        balanceProducts.add(new Product(101, "200 kr", 200, 200, 1));
        balanceProducts.add(new Product(102, "500 kr", 450, 500, 1));
    }

    public static void main(String[] args) throws Exception {
        new StubSite().start(Integer.parseInt(args[0]));
        System.out.println("Stub site on port " + args[0]);
    }

    public HttpServer start(int port) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", this::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "https://" + exchange.getRequestHeaders().getFirst("Host");
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String[] p = path.split("/");
        String body;
        if (path.equals("/api/mobile.php")) {
            send(exchange, "application/json", json(api(q, base)));
            return;
        } else if (path.startsWith("/mobile-page/quantity-selection/")) {
            // /mobile-page/quantity-selection/reader/<id>/mobile/<number>
            Reader reader = readers.get(p[4]);
            body = "<h1>" + (reader == null ? "Okänt solarium" : reader.name) + "</h1>";
            for (Product product : reader == null ? List.<Product>of() : reader.products) {
                body += "<p><a href=\"/mobile-page/start/" + p[4] + "/" + p[6] + "/" + product.fullPrice + "\">"
                        + product.name + ", " + product.price + " kr</a></p>";
            }
        } else if (path.startsWith("/mobile-page/start/")) {
            // /mobile-page/start/<reader>/<number>/<quantity>
            body = "";
            for (Map.Entry<String, Object> e : startReader(p[3], p[4], p[5], base).entrySet()) {
                String value = String.valueOf(e.getValue());
                body += value.startsWith("http") ? "<p><a href=\"" + value + "\">" + e.getKey() + "</a></p>" : "<p>" + value + "</p>";
            }
        } else if (path.startsWith("/mobile-page/payment/")) {
            // /mobile-page/payment/<Swish|Card>/event/<eventId>/mobile/<number>: a pending payment
            Product product = product(Integer.parseInt(p[5]));
            if (product == null) {
                body = "<p>Okänd produkt</p>";
            } else {
                Payment payment = new Payment(payments.size() + 1, p.length > 7 ? p[7] : "", product);
                payments.add(payment);
                body = "<h1>" + product.name + ": " + product.price + " kr</h1>" + (p[3].equals("Swish")
                        ? "<p><a href=\"swish://paymentrequest?token=" + payment.id + "&callbackurl="
                        + URLEncoder.encode(CALLBACK, StandardCharsets.UTF_8) + "\">Öppna Swish</a></p>"
                        : "<p>Kortbetalning (kortinlösarens sida)</p><p><a href=\"/card/pay/" + payment.id + "\">Betala</a></p>");
            }
        } else if (path.matches("/(swish-app|card)/pay/\\d+")) {
            // The payer's side: marks the pending payment paid and credits the balance
            Payment payment = Integer.parseInt(p[3]) <= payments.size() ? payments.get(Integer.parseInt(p[3]) - 1) : null;
            if (payment != null && !payment.paid) {
                payment.paid = true;
                balances.merge(payment.mobile, payment.product.fullPrice, Integer::sum);
            }
            body = payment == null ? "<p>Ingen sådan betalning</p>" : "<p>Betald</p><p><a href=\"" + CALLBACK + "\">Tillbaka</a></p>";
        } else if (path.equals("/") || path.startsWith("/login/")) {
            body = "<h1>Registrera ditt mobilnummer</h1><form onsubmit=\"location='/RegisterMobile/'+this.n.value"
                    + "+'/Redirect/BackToApp';return false\"><input name=\"n\" type=\"tel\"><button>OK</button></form>"
                    + "<p><a href=\"app:///ScanQR/\">Skanna QR-kod</a></p>";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, "text/html; charset=utf-8", "<html><body>" + body + "</body></html>");
    }

    private Map<String, Object> api(Map<String, String> q, String base) {
        Map<String, Object> answer = new LinkedHashMap<>();
        String resource = q.getOrDefault("resource", "");
        String mobile = q.getOrDefault("mobile", "");
        if (resource.equals("scanreader")) {
            Reader reader = readers.get(q.get("id"));
            if (reader == null) {
                answer.put("Success", 0);
                answer.put("Title", "Okänt solarium");
                answer.put("Message", "Inget solarium har id " + q.get("id") + ".");
            } else {
                answer.put("Success", 1);
                answer.put("Name", reader.name);
                List<Object> list = new ArrayList<>();
                for (Product product : reader.products) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("EventID", product.eventId);
                    row.put("Name", product.name);
                    row.put("YourPrice", String.valueOf(product.price));
                    row.put("FullPrice", String.valueOf(product.fullPrice));
                    list.add(row);
                }
                if (reader.timeOptions) {
                    answer.put("TimeOptions", list);
                } else if (list.size() == 1) {
                    answer.put("Product", list.get(0));
                } else {
                    answer.put("Products", list);
                }
            }
        } else if (resource.equals("startreader")) {
            answer = startReader(q.get("device"), mobile, q.get("quantity"), base);
        } else if (resource.equals("product")) {
            List<Object> list = new ArrayList<>();
            for (Product product : balanceProducts) {
                if (q.containsKey("supplier") && !q.get("supplier").equals(String.valueOf(product.supplier))) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("EventID", String.valueOf(product.eventId));
                row.put("Big", product.name);
                row.put("Small", "Betala " + product.price + " kr hos " + suppliers.get(product.supplier));
                row.put("Price", String.valueOf(product.price));
                row.put("Discount", String.valueOf(product.fullPrice - product.price));
                list.add(row);
            }
            answer.put("Products", list);
        } else if (resource.equals("checkmobilepayment")) {
            Payment payment = null;
            // The number's payment with that ticket id, else its latest
            for (Payment candidate : payments) {
                if (candidate.mobile.equals(mobile) && (payment == null || !String.valueOf(payment.id).equals(q.get("ticketorderid")))) {
                    payment = candidate;
                }
            }
            if (payment == null) {
                answer.put("error", "Ingen betalning hittades för " + mobile + ".");
            } else if (!payment.paid) {
                answer.put("UncertainStatus", 1);
            } else {
                answer.put("Supplier", suppliers.get(payment.product.supplier));
                answer.put("Amount", String.valueOf(payment.product.fullPrice));
                answer.put("NewTotal", String.valueOf(balances.get(mobile)));
            }
        } else if (resource.equals("simplelogging")) {
            String line = mobile + ": " + q.get("message");
            log.add(line);
            System.out.println("simplelogging " + line);
            answer.put("Logged", line);
        } else {
            answer.put("error", "Okänd resurs " + resource);
        }
        return answer;
    }

    /** Starts a reader for the product whose full price is the quantity (else its first), if the balance covers it */
    private Map<String, Object> startReader(String device, String mobile, String quantity, String base) {
        Map<String, Object> answer = new LinkedHashMap<>();
        Reader reader = readers.get(device);
        if (reader == null || reader.products.isEmpty()) {
            answer.put("Title", "Okänt solarium");
            answer.put("Message", "Solarium " + device + " kan inte startas.");
            return answer;
        }
        Product product = reader.products.get(0);
        for (Product candidate : reader.products) {
            if (String.valueOf(candidate.fullPrice).equals(quantity)) {
                product = candidate;
            }
        }
        Integer balance = balances.get(mobile);
        if (balance == null || balance < product.price) {
            answer.put("Options", 1);
            answer.put("Title", balance == null ? "Okänt nummer" : "Saldot räcker inte (" + balance + " kr)");
            answer.put("Message", product.name + " kostar " + product.price + " kr.");
            String payment = base + "/mobile-page/payment/%s/event/" + product.eventId + "/mobile/" + mobile;
            answer.put("DirectPayment", String.format(payment, "Card"));
            answer.put("SwishWebPay", String.format(payment, "Swish"));
            answer.put("BuyBalance", base + "/BuyBalance/");
            answer.put("Login", base + "/Login/");
            answer.put("CreateAccount", base + "/CreateAccount/");
        } else {
            balances.put(mobile, balance - product.price);
            answer.put("Title", reader.name + " startar");
            answer.put("Message", product.name + " för " + product.price + " kr. Ditt saldo är " + (balance - product.price) + " kr.");
        }
        return answer;
    }

    private Product product(int eventId) {
        List<Product> all = new ArrayList<>(balanceProducts);
        readers.values().forEach(reader -> all.addAll(reader.products));
        return all.stream().filter(product -> product.eventId == eventId).findFirst().orElse(null);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    @SuppressWarnings("unchecked")
    private static String json(Object value) {
        if (value instanceof Map) {
            List<String> members = new ArrayList<>();
            ((Map<String, Object>) value).forEach((k, v) -> members.add(json(k) + ":" + json(v)));
            return "{" + String.join(",", members) + "}";
        } else if (value instanceof List) {
            List<String> items = new ArrayList<>();
            ((List<Object>) value).forEach(v -> items.add(json(v)));
            return "[" + String.join(",", items) + "]";
        } else if (value instanceof Number) {
            return value.toString();
        }
        return "\"" + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
