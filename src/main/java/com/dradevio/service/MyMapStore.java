/*
 * Hazelcast MapStore that backs a map of contacts, keyed by contact name, with the SimpleDB
 * "Contact" domain. The overridden store, load, loadAll and loadAllKeys methods delegate to the
 * DataService singleton, so write-through, read-through and key preloading all go through its
 * client. Deletes are not written to SimpleDB. store2 and load2 instead work on this class's own
 * client field, which init fills and which also ensures the domain exists.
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
import com.hazelcast.core.MapStore;
import com.dradevio.model.Contact;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MyMapStore implements MapStore<String, Contact> {

    private AmazonSimpleDB sdb;

    private void init() {
        try {
            sdb = new AmazonSimpleDBClient(new PropertiesCredentials(this.getClass().getClassLoader()
                    .getResourceAsStream("AwsCredentials.properties")));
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
     * The key argument is ignored and the item name comes from contact.getName(), so load finds
     * the entry again only when the map key equals the contact's name.
     */
    @Override
    public void store(String key, Contact contact) {
        DataService.getInstance().addContact(contact.getPhone(), contact.getName());
    }

    public void store2(String key, Contact contact) {
        List<ReplaceableAttribute> attrList = new ArrayList<ReplaceableAttribute>();
        attrList.add(new ReplaceableAttribute("Phone", contact.getPhone(), true));
        attrList.add(new ReplaceableAttribute("Name", contact.getName(), true));
        sdb.putAttributes(new PutAttributesRequest("Contact", contact.getName(), attrList));
    }

    /**
     * Writes each entry with its own store call and its own SimpleDB request, with no batching.
     */
    @Override
    public void storeAll(Map<String, Contact> contactMap) {
        for (String key : contactMap.keySet()) {
            store(key, contactMap.get(key));
        }

    }

    /**
     * Removing an entry from the map leaves its item in SimpleDB, so a later load for that key can
     * return the contact again.
     */
    @Override
    public void delete(String key) {
        //DO nothing.

    }

    @Override
    public void deleteAll(Collection<String> keys) {
        //DO nothing
    }

    /**
     * A null result tells Hazelcast that no value exists for the key.
     */
    @Override
    public Contact load(String key) {
        return DataService.getInstance().loadContact(key);
    }

    /**
     * Escapes quotes the same way as DataService's helper, but uses this class's own sdb field.
     */
    public Contact load2(String key) {
        String escapedKey = key == null ? null : key.replace("'", "''");
        SelectRequest req = new SelectRequest("select * from Contact where itemName() = '" + escapedKey + "'");
        SelectResult result = sdb.select(req);
        if (!result.getItems().isEmpty()) {
            Item item = result.getItems().get(0);
            return formContact(item.getAttributes());
        }
        return null;
    }

    private Contact formContact(List<Attribute> attributes) {
        Contact contact = new Contact();
        for (Attribute attr : attributes) {
            if (attr.getName().equals("Name")) contact.setName(attr.getValue());
            if (attr.getName().equals("Phone")) contact.setPhone(attr.getValue());
        }
        return contact;
    }

    /**
     * Results are keyed by contact name, which matches the item names that store writes and
     * loadAllKeys returns.
     */
    @Override
    public Map<String, Contact> loadAll(Collection<String> keys) {
        Map<String, Contact> contactMap = new HashMap<String, Contact>();
        List<Contact> contacts = DataService.getInstance().loadAllContacts(keys);
        for (Contact contact : contacts)
            contactMap.put(contact.getName(), contact);
        return contactMap;
    }

    /**
     * Keys the result by phone instead of name, so its keys differ from those of the map that
     * loadAll fills.
     */
    public Map<String, Contact> loadAll2(Collection<String> keys) {
        Map<String, Contact> contactMap = new HashMap<String, Contact>();
        List<Contact> contacts = DataService.getInstance().loadAllContacts(keys);
        for (Contact contact : contacts)
            contactMap.put(contact.getPhone(), contact);
        return contactMap;
    }

    /**
     * Returns every stored contact name, which the map can use to preload its entries.
     */
    @Override
    public Set<String> loadAllKeys() {
        return DataService.getInstance().loadAllKeys();
    }

    public Set<String> loadAllKeys2() {
        return DataService.getInstance().loadAllKeys();
    }

}
