/*
 * Immutable value record for one virtual machine, holding its sizing and naming as plain strings,
 * its creation time, and its deletion state.
 */
package vms

import java.time.LocalDateTime

/**
 * As a case class it compares by value. The vmDeleted flag and the optional vmDeletedAt are
 * separate fields, and nothing here keeps them consistent.
 */
case class VmResponse(
                       clientUserId: String,
                       vcpus :String,
                       ram :String,
                       storage :String,
                       vmImageType :String,
                       vmName :String,
                       internalVmName :String,
                       providerId :String,
                       status :String,
                       createdAt: LocalDateTime,
                       vmDeleted: Boolean,
                       vmDeletedAt: Option[LocalDateTime],
                     )
