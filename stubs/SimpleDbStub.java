// Stand-in for Amazon SimpleDB, which can't be reached from here: an in-memory server for the
// SimpleDB Query API calls DataService makes (ListDomains, CreateDomain, PutAttributes, Select).
// Run with: java stubs/SimpleDbStub.java <port>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleDbStub {

    // like SimpleDB, a Select returns at most this many items, then a NextToken for the rest
    private static final int PAGE = 100;
    private static final String LITERAL = "'((?:[^']|'')*)'";
    /**
     * Only accepts a select of * or of one attribute, optionally filtered by itemName() = or in
     * with quoted literals. Real SimpleDB also takes other where conditions, order by, limit and
     * count(*), which here fail as InvalidQueryExpression.
     */
    private static final Pattern SELECT = Pattern.compile("select\\s+(\\*|\\w+)\\s+from\\s+(\\w+)"
            + "(?:\\s+where\\s+itemName\\(\\)\\s+(?:=\\s*" + LITERAL + "|in\\s*\\(((?:\\s*" + LITERAL + "\\s*,)*\\s*"
            + LITERAL + ")\\s*\\)))?\\s*", Pattern.CASE_INSENSITIVE);

    // domain -> item name -> attribute name -> values
    private final Map<String, Map<String, Map<String, List<String>>>> domains = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        SimpleDbStub stub = new SimpleDbStub();
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("SimpleDB stand-in listening on 127.0.0.1:" + args[0]);
    }

    /**
     * Reads parameters only from the POST body and ignores signature and key parameters. SimpleDB
     * itself checks the request signature and also accepts parameters in a GET query string.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String action = String.valueOf(params.get("Action"));
        int status = 200;
        String xml;
        try {
            // RequestId and BoxUsage are fixed values here, unlike the per-request values that
            // SimpleDB reports.
            xml = "<" + action + "Response xmlns=\"http://sdb.amazonaws.com/doc/2009-04-15/\">"
                    + perform(action, params) + "<ResponseMetadata><RequestId>stub</RequestId>"
                    + "<BoxUsage>0.0000071759</BoxUsage></ResponseMetadata></" + action + "Response>";
        } catch (IllegalArgumentException e) {
            status = 400;
            xml = "<Response><Errors><Error><Code>" + e.getMessage().split(":")[0] + "</Code><Message>"
                    + escape(e.getMessage()) + "</Message></Error></Errors><RequestID>stub</RequestID></Response>";
        }
        byte[] bytes = ("<?xml version=\"1.0\"?>" + xml).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String perform(String action, Map<String, String> params) {
        StringBuilder xml = new StringBuilder();
        switch (action) {
            case "ListDomains":
                xml.append("<ListDomainsResult>");
                for (String domain : domains.keySet())
                    xml.append("<DomainName>").append(escape(domain)).append("</DomainName>");
                return xml.append("</ListDomainsResult>").toString();
            case "CreateDomain":
                domains.putIfAbsent(required(params, "DomainName"), new LinkedHashMap<>());
                return "";
            case "PutAttributes":
                Map<String, List<String>> item = domain(required(params, "DomainName"))
                        .computeIfAbsent(required(params, "ItemName"), k -> new LinkedHashMap<>());
                for (int n = 1; params.containsKey("Attribute." + n + ".Name"); n++) {
                    String name = params.get("Attribute." + n + ".Name");
                    if ("true".equals(params.get("Attribute." + n + ".Replace")))
                        item.remove(name);
                    String value = required(params, "Attribute." + n + ".Value");
                    List<String> values = item.computeIfAbsent(name, k -> new ArrayList<>());
                    if (!values.contains(value))
                        values.add(value);
                }
                return "";
            case "Select":
                return select(required(params, "SelectExpression"), params.get("NextToken"));
            default:
                throw new IllegalArgumentException("InvalidAction: The action " + action + " is not valid");
        }
    }

    private String select(String expression, String nextToken) {
        Matcher m = SELECT.matcher(expression);
        if (!m.matches())
            throw new IllegalArgumentException("InvalidQueryExpression: The specified query expression syntax is not valid");
        List<String> names = new ArrayList<>();
        if (m.group(3) != null)
            names.add(m.group(3).replace("''", "'"));
        if (m.group(4) != null) {
            Matcher literal = Pattern.compile(LITERAL).matcher(m.group(4));
            while (literal.find())
                names.add(literal.group(1).replace("''", "'"));
        }
        boolean filtered = m.group(3) != null || m.group(4) != null;
        // NextToken is a plain item offset, such as 100 for the second page, where SimpleDB hands
        // out an opaque token. Writes are also visible at once, with no eventual consistency.
        int skip = nextToken == null ? 0 : Integer.parseInt(nextToken), seen = 0;
        StringBuilder xml = new StringBuilder("<SelectResult>");
        for (Map.Entry<String, Map<String, List<String>>> item : domain(m.group(2)).entrySet()) {
            if (filtered && !names.contains(item.getKey()) || seen++ < skip)
                continue;
            if (seen > skip + PAGE) {
                xml.append("<NextToken>").append(skip + PAGE).append("</NextToken>");
                break;
            }
            xml.append("<Item><Name>").append(escape(item.getKey())).append("</Name>");
            for (Map.Entry<String, List<String>> attr : item.getValue().entrySet()) {
                if (!m.group(1).equals("*") && !m.group(1).equals(attr.getKey()))
                    continue;
                for (String value : attr.getValue())
                    xml.append("<Attribute><Name>").append(escape(attr.getKey())).append("</Name><Value>")
                            .append(escape(value)).append("</Value></Attribute>");
            }
            xml.append("</Item>");
        }
        return xml.append("</SelectResult>").toString();
    }

    private Map<String, Map<String, List<String>>> domain(String name) {
        if (!domains.containsKey(name))
            throw new IllegalArgumentException("NoSuchDomain: The specified domain does not exist.");
        return domains.get(name);
    }

    private static String required(Map<String, String> params, String name) {
        if (params.get(name) == null)
            throw new IllegalArgumentException("MissingParameter: The request must contain the parameter " + name);
        return params.get(name);
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
