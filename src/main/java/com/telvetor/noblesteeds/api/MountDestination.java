/*
 * Where a granted or claimed mount goes: ACTIVE or STORED.
 */
package com.telvetor.noblesteeds.api;

public enum MountDestination {
    ACTIVE,
    STORED
}
