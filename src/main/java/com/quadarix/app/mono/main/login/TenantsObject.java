package com.quadarix.app.mono.main.login;

/**
 * Only the name is ever exposed; schemaName and tenant are stored but have no getters.
 */
public class TenantsObject {
    private String name;
    private String schemaName;
    private String tenant;

    public TenantsObject(String name, String schemaName, String tenant) {
        this.name = name;
        this.schemaName = schemaName;
        this.tenant = tenant;
    }

    @Override
    //Any time you pass an object to code that expects a string (e.g. System.out.println, string concatenation), the JVM calls toString() on that object.
    public String toString() {
        return name;
    }
}
