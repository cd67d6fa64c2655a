/*
 * Storage backend for the UUID list, chosen from the Database config key.
 */
package de.elneren.betterproxy.enums;

public enum DatabaseType {
    FILE,
    SQL
}
