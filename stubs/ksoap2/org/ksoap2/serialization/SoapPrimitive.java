// Stand-in for ksoap2's SoapPrimitive, written for this project from its callers
// (the real library is served by no registry here). The text of a response element
// that has no child elements; toString() is that text exactly as received.
package org.ksoap2.serialization;

public class SoapPrimitive {

    protected final String namespace;
    protected final String name;
    protected final String value;

    /** namespace/name describe the value's type (xsd:string for everything parsed here). */
    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    /** Equal only to another SoapPrimitive with the same type and text (never to a String). */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SoapPrimitive)) {
            return false;
        }
        SoapPrimitive other = (SoapPrimitive) o;
        return same(namespace, other.namespace) && same(name, other.name) && same(value, other.value);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return (name == null ? 0 : name.hashCode()) ^ (value == null ? 0 : value.hashCode());
    }
}
