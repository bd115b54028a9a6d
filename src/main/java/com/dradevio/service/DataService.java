/*
 * Stores and reads contacts in the SimpleDB domain "Contact". Each contact is one item whose item
 * name is the contact's name and whose attributes are Phone and Name. A single shared instance
 * builds the client from AwsCredentials.properties on the classpath, uses the endpoint from the
 * sdb.endpoint system property if one is set, and creates the domain when it is not yet listed.
 * Writes go through addContact. Reads build select expressions with quoted, escaped item names and
 * turn the returned attributes into Contact objects, and the bulk reads follow paging through
 * selectAll.
 */
package com.dradevio.service;

import com.amazonaws.auth.PropertiesCredentials;
import com.amazonaws.services.simpledb.AmazonSimpleDB;
import com.amazonaws.services.simpledb.AmazonSimpleDBClient;
import com.amazonaws.services.simpledb.model.Attribute;
import com.amazonaws.services.simpledb.model.CreateDomainRequest;
import com.amazonaws.services.simpledb.model.Item;
import com.amazonaws.services.simpledb.model.PutAttributesRequest;
import com.amazonaws.services.simpledb.model.ReplaceableAttribute;
import com.amazonaws.services.simpledb.model.SelectRequest;
import com.amazonaws.services.simpledb.model.SelectResult;
import com.dradevio.model.Contact;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataService {
    /**
     * Created eagerly during class initialisation, so the client setup and the domain check run
     * once, on first use of DataService.
     */
    private static DataService ourInstance = new DataService();

    public static DataService getInstance() {
        return ourInstance;
    }

    private AmazonSimpleDB sdb;

    /**
     * If reading the credentials throws IOException, the trace is printed and construction
     * finishes with sdb unset.
     */
    private DataService() {
        try {
            this.sdb = new AmazonSimpleDBClient(new PropertiesCredentials(
                    getClass().getClassLoader().getResourceAsStream("AwsCredentials.properties")));
            if (System.getProperty("sdb.endpoint") != null)
                sdb.setEndpoint(System.getProperty("sdb.endpoint"));
            createDomainIfNotExists("Contact");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void createDomainIfNotExists(String domainName) {
        if (!sdb.listDomains().getDomainNames().contains(domainName))
            sdb.createDomain(new CreateDomainRequest(domainName));
    }

    /**
     * The item name is the contact's name and both attributes use replace=true, so adding an
     * existing name overwrites its values. For example, addContact("555","Ann") followed by
     * addContact("777","Ann") leaves one item Ann with Phone 777.
     */
    public void addContact(String phone, String name) {
        List<ReplaceableAttribute> attrList = new ArrayList<ReplaceableAttribute>();
        attrList.add(new ReplaceableAttribute("Phone", phone, true));
        attrList.add(new ReplaceableAttribute("Name", name, true));
        sdb.putAttributes(new PutAttributesRequest("Contact", name, attrList));
    }


    /**
     * Returns null when no item has this name; otherwise the first item is used, and item names
     * are unique within a domain.
     */
    public Contact loadContact(String name) {
        SelectRequest req = new SelectRequest("select * from Contact where itemName() = '" + escapeQuotes(name) + "'");
        SelectResult result = sdb.select(req);
        if (!result.getItems().isEmpty()) {
            Item item = result.getItems().get(0);
            return formContact(item.getAttributes());
        }
        return null;
    }


    /**
     * Collects item names, which are contact names, from every page; the selected attribute does
     * not matter because only item.getName() is read.
     */
    public Set<String> loadAllKeys() {
        Set<String> res = new HashSet<String>();
        SelectRequest req = new SelectRequest("select phone from Contact");
        SelectResult result = selectAll(req);
        for (Item item : result.getItems()) {
            res.add(item.getName());
        }
        return res;
    }


    /**
     * Joins the keys into a quoted list, e.g. ["Ann","O'Neil"] becomes 'Ann', 'O''Neil'. Keys with
     * no item are simply absent from the result, and result order follows SimpleDB rather than
     * keys.
     */
    public List<Contact> loadAllContacts(Collection<String> keys) {
        List<Contact> contactList = new ArrayList<Contact>();
        StringBuffer keystr = new StringBuffer();
        String[] keyList = keys.toArray(new String[0]);
        for (int i = 0; i < keyList.length; i++) {
            if (i == 0) {
                keystr.append("'" + escapeQuotes(keyList[i]) + "'");
            } else {
                keystr.append(", '" + escapeQuotes(keyList[i]) + "'");
            }
        }
        SelectRequest req = new SelectRequest("select * from Contact where itemName() in (" + keystr + ")");
        SelectResult result = selectAll(req);

        for (Item item : result.getItems()) {
            contactList.add(formContact(item.getAttributes()));
        }
        return contactList;
    }

    // a Select returns one page of items at a time; follow NextToken to gather every page
    private SelectResult selectAll(SelectRequest req) {
        SelectResult result = sdb.select(req);
        // The same request object is reused with each new token; copying next's token into result
        // ends the loop once the last page returns none.
        while (result.getNextToken() != null) {
            SelectResult next = sdb.select(req.withNextToken(result.getNextToken()));
            // Pages are merged into the first result's item list, so callers see one combined
            // result.
            result.getItems().addAll(next.getItems());
            result.setNextToken(next.getNextToken());
        }
        return result;
    }

    /**
     * Attributes other than Name and Phone are ignored, and a missing one leaves that field unset.
     */
    private Contact formContact(List<Attribute> attributes) {
        Contact contact = new Contact();
        for (Attribute attr : attributes) {
            if (attr.getName().equals("Name")) contact.setName(attr.getValue());
            if (attr.getName().equals("Phone")) contact.setPhone(attr.getValue());
        }
        return contact;
    }

    // SimpleDB select literals escape a single quote by doubling it
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
