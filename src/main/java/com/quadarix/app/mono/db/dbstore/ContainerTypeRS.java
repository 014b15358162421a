/*
 * Loads trimmed container type names from ref.container_type as plain strings, reading column 1.
 */
package com.quadarix.app.mono.db.dbstore;

public class ContainerTypeRS extends StringRS {
    public ContainerTypeRS() {
        super("SELECT RTRIM(container_type) FROM ref.container_type;", 1);
    }
}
