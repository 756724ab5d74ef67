package com.r3.enm.nsdefaults

/** Process exit codes: the code is the ordinal. */
enum class NetworkServicesExitFlags {
    Success,
    ValidationError
}
