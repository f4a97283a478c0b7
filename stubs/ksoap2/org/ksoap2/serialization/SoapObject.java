// Stand-in for ksoap2's SoapObject, written for this project from its callers
// (the real library is served by no registry here). An ordered list of named
// properties: the parameters of a request, or the child elements of a response
// element (SoapObject, SoapPrimitive or null) in document order.
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {

    protected final String namespace;
    protected final String name;
    private final ArrayList<String> names = new ArrayList<>();
    private final ArrayList<Object> values = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    /** Appends a property; names may repeat and order is kept. */
    public SoapObject addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    public int getPropertyCount() {
        return values.size();
    }

    /** The index-th property; throws ArrayIndexOutOfBoundsException when there is none. */
    public Object getProperty(int index) {
        if (index < 0 || index >= values.size()) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return values.get(index);
    }

    public String getPropertyName(int index) {
        if (index < 0 || index >= names.size()) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return names.get(index);
    }

    /** The first property with this (local) name; RuntimeException("illegal property: "+name) if none. */
    public Object getProperty(String name) {
        int i = names.indexOf(name);
        if (i < 0) {
            throw new RuntimeException("illegal property: " + name);
        }
        return values.get(i);
    }

    /** name{p1=v1; p2=v2; } — an empty response element prints "anyType{}". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (int i = 0; i < values.size(); i++) {
            sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
        }
        return sb.append('}').toString();
    }
}
