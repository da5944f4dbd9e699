/*
 * Verifies a license token made of three dot-separated base64url parts. It decodes the header and
 * payload as JSON, requires the EdDSA algorithm, and picks a public key by the header's key id. It
 * checks the Ed25519 signature over the first two parts, then matches the payload's fingerprint
 * hash against the SHA-256 of the caller's server fingerprint. Only after these checks does it
 * copy payload fields into a StoredLicenseRecord and parse it. It can also reject a license that
 * is not usable at the clock's current instant.
 */
package com.quavera.license

import com.fasterxml.jackson.databind.ObjectMapper
import org.springframework.stereotype.Component
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.SignatureException
import java.security.interfaces.EdECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.time.Clock
import java.util.Base64

@Component
class LicenseTokenVerifier(
    private val objectMapper: ObjectMapper = ObjectMapper(),
    private val clock: Clock = Clock.systemUTC(),
    trustedLicenseKeys: TrustedLicenseKeys? = null,
) {
    private val storedLicenseParser = StoredLicenseParser(objectMapper)
    /**
     * When no key set is injected, the bundled keys are loaded with the same ObjectMapper.
     */
    private val trustedLicenseKeys = trustedLicenseKeys ?: TrustedLicenseKeys.bundled(objectMapper)

    fun trustedKeyIds(): Set<String> = trustedLicenseKeys.keyIds()

    fun verify(
        signedToken: String,
        serverFingerprint: String,
        requireActive: Boolean = true,
    ): VerifiedLicenseToken {
        // Any token without exactly two dots is rejected before decoding; for example "a.b" splits
        // into two parts and fails.
        val parts = signedToken.split('.')
        val field = parts
            .takeIf { it.size == 3 }
            ?: throw LicenseTokenVerificationException("LICENSE_TOKEN_INVALID", "license token format is invalid")
        // The signature covers the encoded text exactly as received, so the header and payload
        // must not be re-encoded from the parsed JSON.
        val signingInput = "${field[0]}.${field[1]}"
        val headerJson = decodeBase64Url(field[0]).toString(Charsets.UTF_8)
        val payloadJson = decodeBase64Url(field[1]).toString(Charsets.UTF_8)
        val header = objectMapper.readTree(headerJson)
        val payload = objectMapper.readTree(payloadJson)

        if (header.path("alg").asText() != "EdDSA") {
            throw LicenseTokenVerificationException("LICENSE_TOKEN_ALGORITHM_INVALID", "license token algorithm is invalid")
        }

        // A missing or non-string kid passes null to the key lookup, and the same rule fills keyId
        // in the result.
        val verifier = trustedLicenseKeys.publicKeyPem(header.path("kid").takeIf { it.isTextual }?.asText())
        if (!verifySignature(signingInput, field[2], verifier)) {
            throw LicenseTokenVerificationException("LICENSE_TOKEN_SIGNATURE_INVALID", "license token signature is invalid")
        }

        // The expected value is "sha256:" followed by 64 lowercase hex digits; a missing field
        // reads as empty text and fails.
        if (payload.path("serverFingerprintHash").asText() != "sha256:${serverFingerprint.sha256Hex()}") {
            throw LicenseTokenVerificationException("LICENSE_TOKEN_FINGERPRINT_INVALID", "license token fingerprint is invalid")
        }

        val license = storedLicenseParser.parse(
            StoredLicenseRecord(
                signedToken = signedToken,
                payloadJson = payloadJson,
                licenseId = payload.path("licenseId").asText(),
                activationId = payload.path("activationId").takeIf { it.isTextual }?.asText(),
                customerName = payload.path("customerName").asText(),
                serverId = payload.path("serverId").asText(),
                issuedAt = payload.path("issuedAt").asText(),
                offlineValidUntil = payload.path("offlineValidUntil").asText(),
                refreshAfter = payload.path("refreshAfter").takeIf { it.isTextual }?.asText(),
                onlineValidUntil = payload.path("onlineValidUntil").takeIf { it.isTextual }?.asText(),
                expiresAt = payload.path("offlineValidUntil").asText(),
                licenseExpiresAt = payload.path("licenseExpiresAt").takeIf { it.isTextual }?.asText(),
                revision = payload.path("revision").takeIf { it.isInt }?.asInt(),
                status = payload.path("status").takeIf { it.isTextual }?.asText(),
            ),
        )

        // With requireActive set to false, a correctly signed and fingerprint-matched token is
        // returned even if it is not usable now.
        if (requireActive && !license.usableAt(clock.instant())) {
            throw LicenseTokenVerificationException("LICENSE_TOKEN_NOT_ACTIVE", "license token is not active")
        }

        return VerifiedLicenseToken(
            signedToken = signedToken,
            payloadJson = payloadJson,
            keyId = header.path("kid").takeIf { it.isTextual }?.asText(),
            license = license,
        )
    }

    private fun verifySignature(
        signingInput: String,
        signatureBase64Url: String,
        publicKeyPem: String,
    ): Boolean {
        val publicKey = parsePublicKey(publicKeyPem)
        val signature = Signature.getInstance("Ed25519")
        signature.initVerify(publicKey)
        // Base64url text contains only ASCII characters, so this encoding reproduces the signed
        // bytes exactly.
        signature.update(signingInput.toByteArray(Charsets.US_ASCII))
        // A SignatureException from malformed signature bytes becomes false, so the caller reports
        // it as an invalid signature.
        return try {
            signature.verify(decodeBase64Url(signatureBase64Url))
        } catch (_: SignatureException) {
            false
        }
    }

    private fun parsePublicKey(publicKeyPem: String): EdECPublicKey {
        // Lines beginning with dashes (the PEM armor) are dropped and the rest joined, because the
        // basic decoder rejects line breaks.
        val base64 = publicKeyPem
            .lineSequence()
            .filterNot { it.startsWith("-----") }
            .joinToString("")
            .trim()
        val keySpec = X509EncodedKeySpec(Base64.getDecoder().decode(base64))
        return KeyFactory.getInstance("Ed25519").generatePublic(keySpec) as EdECPublicKey
    }

    /**
     * Bad base64url characters in any token part are reported as an invalid token rather than as
     * IllegalArgumentException.
     */
    private fun decodeBase64Url(value: String): ByteArray = try {
        Base64.getUrlDecoder().decode(value)
    } catch (_: IllegalArgumentException) {
        throw LicenseTokenVerificationException("LICENSE_TOKEN_INVALID", "license token encoding is invalid")
    }

    private fun String.sha256Hex(): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
