/*
 * Identifies which service's database migrations apply; each server sets one value.
 */
package com.r3.enm.nspersistence.migration

enum class MigrationType {
    IDENTITY_MANAGER,
    NETWORK_MAP
}
