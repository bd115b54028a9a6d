/*
 * End-to-end tests that drive the Main servlet and DataService against an in-process SimpleDB stub
 * and inspect the Hazelcast map named Contacts. Class setup starts the stub on a free port and
 * sets sdb.endpoint before any test runs, and class teardown shuts down every Hazelcast instance.
 * The serve helper runs one request through a fresh Main and returns the request so that tests can
 * verify the attributes it set.
 */
package com.dradevio;

import com.dradevio.model.Contact;
import com.dradevio.service.DataService;
import com.dradevio.servlet.Main;
import com.hazelcast.core.Hazelcast;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class ContactsTest {

    private final RequestDispatcher dispatcher = mock(RequestDispatcher.class);
    private final HttpServletResponse response = mock(HttpServletResponse.class);

    @BeforeClass
    public static void startSimpleDb() throws Exception {
        int port;
        // Port 0 makes the operating system pick a free port, and closing the socket on leaving
        // the block lets the stub bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // stubs/SimpleDbStub.java, in the default package, is a test source folder
        Class.forName("SimpleDbStub").getMethod("main", String[].class)
                .invoke(null, (Object) new String[]{String.valueOf(port)});
        System.setProperty("sdb.endpoint", "http://localhost:" + port);
    }

    @AfterClass
    public static void stopHazelcast() {
        Hazelcast.shutdownAll();
    }

    /**
     * Params are alternating name/value pairs: serve("POST", "action", "Add", "name", "Ann") makes
     * getParameter("action") return Add. Any other name gets Mockito's default null, and an odd
     * count throws ArrayIndexOutOfBoundsException.
     */
    private HttpServletRequest serve(String method, String... params) throws Exception {
        ServletContext context = mock(ServletContext.class);
        when(context.getRequestDispatcher("/main.jsp")).thenReturn(dispatcher);
        ServletConfig config = mock(ServletConfig.class);
        when(config.getServletContext()).thenReturn(context);
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getMethod()).thenReturn(method);
        for (int i = 0; i < params.length; i += 2)
            when(request.getParameter(params[i])).thenReturn(params[i + 1]);
        Main main = new Main();
        main.init(config);
        main.service(request, response);
        // Two serve calls in one test still pass this exactly-once check, because each call
        // forwards a different request.
        verify(dispatcher).forward(request, response);
        return request;
    }

    @Test
    public void openingThePageShowsEmptyMessageAndResult() throws Exception {
        HttpServletRequest request = serve("GET");
        verify(request).setAttribute("message", "");
        verify(request).setAttribute("found", "");
    }

    @Test
    public void addWritesTheContactThroughToSimpleDb() throws Exception {
        HttpServletRequest request = serve("POST", "action", "Add", "name", "Ann", "phone", "555-1");
        verify(request).setAttribute("message", "Contact has been added.");
        assertEquals("555-1", DataService.getInstance().loadContact("Ann").getPhone());
    }

    @Test
    public void searchLoadsFromSimpleDbAndEscapesOrReportsNotFound() throws Exception {
        Hazelcast.getMap("Contacts").size();
        // addContact takes the phone first and the name second, as the expected text below shows.
        DataService.getInstance().addContact("1<2", "Tom & <Jerry>");
        verify(serve("POST", "action", "Search", "searchName", "Tom & <Jerry>")).setAttribute("found",
                "Contact found with Name: <b>Tom &amp; &lt;Jerry&gt;</b> and Phone: <b>1&lt;2</b>");
        verify(serve("POST", "action", "Search", "searchName", "Nobody")).setAttribute("found", "Contact not found");
    }

    @Test
    public void contactsSurviveARestartUnderTheirNames() {
        Map<String, Contact> contacts = Hazelcast.getMap("Contacts");
        contacts.put("Bob", new Contact("Bob", "777"));
        Set<String> names = new HashSet<String>();
        for (int i = 0; i < 101; i++) // more than one Select page
            names.add("Bob" + i);
        // The 101 names are more than the stub's 100-item Select page, so any Select that lists
        // them all has to follow a NextToken.
        for (String name : names)
            DataService.getInstance().addContact("777", name);
        // This discards every in-memory instance, so the map fetched next belongs to a new
        // instance.
        Hazelcast.shutdownAll();
        contacts = Hazelcast.getMap("Contacts");
        assertTrue(contacts.keySet().contains("Bob"));
        assertTrue(new HashSet<String>(contacts.keySet()).containsAll(names));
        // Keys are contact names, so the shared phone 777 must not appear as a key.
        assertFalse(contacts.containsKey("777"));
    }

    @Test
    public void quotesInNamesAreEscapedInSelects() {
        // An apostrophe has to be doubled inside a Select literal for the stub to parse it. The
        // lookup of the prefix O checks that only exact names match.
        DataService.getInstance().addContact("123", "O'Brien");
        assertEquals("123", DataService.getInstance().loadContact("O'Brien").getPhone());
        assertEquals(1, DataService.getInstance().loadAllContacts(Arrays.asList("O'Brien", "Nobody")).size());
        assertNull(DataService.getInstance().loadContact("O"));
    }
}
