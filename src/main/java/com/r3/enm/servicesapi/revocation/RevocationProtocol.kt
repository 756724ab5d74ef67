/*
 * Revocation message types. readRevocationMessage picks one by its ordinal, so the order of these
 * constants decides how each type number decodes.
 */
package com.r3.enm.servicesapi.revocation

enum class RevocationProtocol {
    PING,
    PING_RESPONSE,
    CRL_RETRIEVAL,
    CRL_RETRIEVAL_RESPONSE,
    APPROVED_REQUESTS_RETRIEVAL,
    APPROVED_REQUESTS_RESPONSE,
    CRL_SUBMIT,
    CRL_SUBMIT_RESPONSE
}
