/*
 * Servlet behind the main.jsp page that adds and finds contacts in the Hazelcast map "Contacts",
 * keyed by name. A POST with action "Add" stores a contact; a POST with action "Search" looks one
 * up by searchName. Both paths set the "message" and "found" request attributes and then forward
 * to main.jsp. A GET only resets those attributes and renders the page.
 */
package com.dradevio.servlet;

import com.hazelcast.core.Hazelcast;
import com.dradevio.model.Contact;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Main extends HttpServlet {

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Resets both attributes first, so the JSP always finds them set and they are empty unless
        // an action fills them.
        clearMessages(request);
        // Any other action value does nothing and just re-renders the page.
        if (request.getParameter("action").equals("Add")) {
            save(request);
        } else if (request.getParameter("action").equals("Search")) {
            search(request);
        }
        getServletConfig().getServletContext().getRequestDispatcher("/main.jsp").forward(request, response);
    }

    private void save(HttpServletRequest request) {
        String phone = request.getParameter("phone");
        String name = request.getParameter("name");
        Map<String, Contact> mapContacts = Hazelcast.getMap("Contacts");
        // A second Add with the same name replaces the earlier entry and its phone.
        mapContacts.put(name, new Contact(name, phone));
        request.setAttribute("message", "Contact has been added.");
    }

    private void search(HttpServletRequest request) {
        Map<String, Contact> mapContacts = Hazelcast.getMap("Contacts");
        Contact contact = mapContacts.get(request.getParameter("searchName"));
        if (contact != null) {
            // The text contains <b> markup, so the values are escaped and only the fixed tags act
            // as HTML; a name "<i>" is shown as the literal text.
            request.setAttribute("found", "Contact found with Name: <b>" + escapeHtml(contact.getName()) + "</b> and Phone: <b>" + escapeHtml(contact.getPhone()) + "</b>");
        } else {
            request.setAttribute("found", "Contact not found");
        }
    }

    // Contact fields are user input and end up inside HTML markup
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again; "<" becomes "&lt;", not "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private void clearMessages(HttpServletRequest request) {
        request.setAttribute("message", "");
        request.setAttribute("found", "");
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        clearMessages(request);
        getServletConfig().getServletContext().getRequestDispatcher("/main.jsp").forward(request, response);
    }
}
