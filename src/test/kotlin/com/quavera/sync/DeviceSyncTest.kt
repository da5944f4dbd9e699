/*
 * Exercises the signed device API end to end with one device paired once for the whole class. The
 * PER_CLASS lifecycle lets the @BeforeAll method be an instance method. Requests are signed with
 * that device's credentials, and results are checked by reading the inbox and outbox folders under
 * the data directory directly. Covered areas are v1 and v2 document upload, file upload and outbox
 * download, table XML served as SQLite, product images, diagnostic reports and the signed
 * order-settings policy.
 */
package com.quavera.sync

import com.quavera.QuaveRaTestSupport
import jakarta.servlet.ServletException
import java.awt.image.BufferedImage
import java.nio.file.Files
import javax.imageio.ImageIO
import org.hamcrest.Matchers.containsString
import org.hamcrest.Matchers.hasItem
import org.hamcrest.Matchers.not
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import org.springframework.http.MediaType
import org.springframework.mock.web.MockMultipartFile
import org.springframework.test.web.servlet.MvcResult
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.asyncDispatch
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.header
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DeviceSyncTest : QuaveRaTestSupport() {
    /**
     * Set once by pair() and shared by every test in this class, so anything the server records
     * for this device carries over between tests.
     */
    private lateinit var device: DeviceCredentials

    @BeforeAll
    fun pair() {
        device = pairDevice("shop1")
    }

    /**
     * File, table and image downloads complete asynchronously. The first perform only starts the
     * request, and asyncDispatch replays its result so the response body is written.
     */
    private fun download(request: MockHttpServletRequestBuilder): MvcResult =
        mockMvc.perform(asyncDispatch(mockMvc.perform(request).andExpect(status().isOk).andReturn())).andReturn()

    @Test
    fun `a signed document lands in the inbox and its replay or an unsigned copy is refused`() {
        val body = """{"documentType":"order","payload":"<order>1</order>"}""".toByteArray()
        // This request object is sent again below unchanged, so the replay carries exactly the
        // same signature headers.
        val request = signed(device, "POST", "/api/v1/documents", body)
        val name = json(mockMvc.perform(request).andExpect(status().isCreated).andReturn().response.contentAsString)["name"].asText()
        assertEquals("<order>1</order>", Files.readString(dataDirectory.resolve("inbox").resolve(name)))
        // The identical signed request is refused the second time, so a signature is accepted only
        // once.
        mockMvc.perform(request).andExpect(status().isUnauthorized)
        mockMvc.perform(post("/api/v1/documents").contentType(MediaType.APPLICATION_JSON).content(body))
            .andExpect(status().isUnauthorized)
        // The signature covers a hash of different content than the body actually sent, so the
        // body check fails.
        mockMvc.perform(signed(device, "POST", "/api/v1/documents", body, contentHash = sha256Hex("other".toByteArray())))
            .andExpect(status().isUnauthorized)
    }

    @Test
    fun `a v2 document is written as legacy XML and a repeated revision answers from its receipt`() {
        // The values contain &, < and > to test XML escaping. The second row lacks qty and adds a
        // note column.
        val body = """{"documentId":"D-1","documentType":"order","revision":1,"fields":{"customer":"A & B"},
            "tables":[{"name":"lines","rows":[{"code":"X1","qty":"2"},{"code":"X2","note":"<5>"}]}]}""".toByteArray()
        val first = json(mockMvc.perform(signed(device, "POST", "/api/v2/documents", body)).andExpect(status().isCreated).andReturn().response.contentAsString)
        val xml = Files.readString(dataDirectory.resolve("inbox").resolve(first["legacyFileName"].asText()))
        assertTrue(xml.contains("""<document type="order" id="D-1" revision="1" syncName="shop1">"""), xml)
        assertTrue(xml.contains("<f>A &amp; B</f>"), xml)
        // Columns are the union of row keys in first-seen order: code and qty from the first row,
        // then note from the second.
        assertTrue(xml.contains("""<field name="code" type="TEXT"/><field name="qty" type="TEXT"/><field name="note" type="TEXT"/>"""), xml)
        // A cell a row does not have is written as an empty <f></f>, so each record stays aligned
        // with the column list.
        assertTrue(xml.contains("<record><f>X2</f><f></f><f>&lt;5&gt;</f></record>"), xml)
        // The same documentId, revision and body return the earlier result with the same legacy
        // file name instead of a new file.
        val again = json(mockMvc.perform(signed(device, "POST", "/api/v2/documents", body)).andExpect(status().isCreated).andReturn().response.contentAsString)
        assertEquals(first["legacyFileName"], again["legacyFileName"])
        // Same id and revision but a changed field value. It is sent last to show that a reused
        // revision with a different body is rejected.
        val changed = String(body).replace("A & B", "C").toByteArray()
        // fields and tables may be left out.
        mockMvc.perform(signed(device, "POST", "/api/v2/documents", """{"documentId":"D-2","documentType":"order","revision":0}""".toByteArray()))
            .andExpect(status().isCreated)
        // The rejection escapes MockMvc as an exception rather than an HTTP status, so it is
        // asserted with assertThrows.
        assertThrows<ServletException> { mockMvc.perform(signed(device, "POST", "/api/v2/documents", changed)) }
    }

    @Test
    fun `files are uploaded with their hash and the outbox is listed, downloaded and deleted`() {
        val bytes = "hello".toByteArray()
        val hash = sha256Hex(bytes)
        // The signature covers the string file-sha256:<hash> in place of a body hash, and the same
        // hash goes in X-File-SHA256. The lambda lets one call send a hash that does not match the
        // bytes.
        val upload = { sentHash: String ->
            multipart("/api/v1/files").file(MockMultipartFile("file", "note.txt", "text/plain", bytes))
                .headers(signatureHeaders(device, "POST", "/api/v1/files", "file-sha256:$sentHash"))
                .header("X-File-SHA256", sentHash)
        }
        // A hash that does not match the uploaded bytes gets 400, even though the signature over
        // that hash is valid.
        mockMvc.perform(upload(sha256Hex("other".toByteArray()))).andExpect(status().isBadRequest)
        // The stored name only has to contain the original file name, not equal it.
        mockMvc.perform(upload(hash)).andExpect(status().isCreated).andExpect(jsonPath("$.name", containsString("note.txt")))
        val outbox = Files.createDirectories(dataDirectory.resolve("outbox"))
        Files.writeString(outbox.resolve("price.txt"), "42")
        Files.writeString(outbox.resolve("goods.xml"), TABLE_XML)
        // goods.xml is a table source and is left out of the file listing, while the plain
        // price.txt is listed.
        mockMvc.perform(signed(device, "GET", "/api/v1/files")).andExpect(status().isOk)
            .andExpect(jsonPath("$[*].name", hasItem("price.txt")))
            .andExpect(jsonPath("$[*].name", not(hasItem("goods.xml"))))
        assertEquals("42", download(signed(device, "GET", "/api/v1/files/price.txt")).response.contentAsString)
        mockMvc.perform(signed(device, "DELETE", "/api/v1/files/price.txt")).andExpect(status().isNoContent)
        // After DELETE the file is gone, so a fresh GET returns 404 without any async dispatch.
        mockMvc.perform(signed(device, "GET", "/api/v1/files/price.txt")).andExpect(status().isNotFound)
    }

    @Test
    fun `table XML sources are listed and served as SQLite databases`() {
        Files.writeString(Files.createDirectories(dataDirectory.resolve("outbox")).resolve("goods.xml"), TABLE_XML)
        // The listing gives the table under a .db name with its XML source name beside it. The
        // download path uses the source name.
        mockMvc.perform(signed(device, "GET", "/api/v1/tables")).andExpect(status().isOk)
            .andExpect(jsonPath("$[*].name", hasItem("goods.db"))).andExpect(jsonPath("$[*].sourceName", hasItem("goods.xml")))
        val db = download(signed(device, "GET", "/api/v1/tables/goods.xml")).response.contentAsByteArray
        // Every SQLite database file starts with the header text "SQLite format 3", so the first
        // 15 bytes identify the format.
        assertEquals("SQLite format 3", String(db, 0, 15))
        // A build that fails midway leaves no cache behind, so the next request fails again instead of serving it.
        Files.writeString(dataDirectory.resolve("outbox").resolve("bad.xml"), TABLE_XML.replace("FLOAT", "INT").replace("2.5", "0xZZ"))
        repeat(2) { assertThrows<ServletException> { mockMvc.perform(signed(device, "GET", "/api/v1/tables/bad.xml")) } }
    }

    @Test
    fun `product images and their thumbnails are served by code`() {
        val images = Files.createDirectories(dataDirectory.resolve("outbox").resolve("images"))
        // A 400x300 PNG named after the product code P1 that the URLs use.
        ImageIO.write(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", images.resolve("P1.png").toFile())
        download(signed(device, "GET", "/api/v1/product-images/P1")).let { assertEquals("image/png", it.response.contentType) }
        val thumbnail = download(signed(device, "GET", "/api/v1/product-images/P1/thumbnail")).response
        assertEquals("image/jpeg", thumbnail.contentType)
        // The thumbnail is returned as JPEG and is narrower than the 400-pixel source.
        assertTrue(ImageIO.read(thumbnail.contentAsByteArray.inputStream()).width < 400)
    }

    @Test
    fun `diagnostic reports are stored and an oversized one is refused`() {
        mockMvc.perform(signed(device, "POST", "/api/v1/diagnostics/reports", "log line".toByteArray()).contentType(MediaType.TEXT_PLAIN))
            .andExpect(status().isCreated).andExpect(jsonPath("$.reportId").isNotEmpty)
        // 2 * 1024 * 1024 + 1 = 2,097,153 bytes. A 413 here shows the report limit is at most 2
        // MiB.
        val big = ByteArray(2 * 1024 * 1024 + 1) { 'a'.code.toByte() }
        mockMvc.perform(signed(device, "POST", "/api/v1/diagnostics/reports", big).contentType(MediaType.TEXT_PLAIN))
            .andExpect(status().isPayloadTooLarge)
    }

    @Test
    fun `the order-settings policy is signed with the device secret`() {
        val response = json(
            mockMvc.perform(signed(device, "GET", "/api/v1/client-policy/order-settings", nonce = "n-1"))
                .andExpect(status().isOk).andReturn().response.contentAsString,
        )
        // The canonical text is seven lines joined with \n: a version tag, the device id, the
        // nonce sent with the request, then DEFAULT, 0 and two empty strings. The returned
        // signature must equal the URL-safe base64 HMAC of that text under the device secret.
        val canonical = listOf("quavera-order-settings-policy-v1", device.deviceId, "n-1", "DEFAULT", "0", "", "").joinToString("\n")
        assertEquals(hmacBase64Url(device.deviceSecret, canonical), response["signature"].asText())
    }

    private companion object {
        /**
         * A two-column table, code as CHAR and price as FLOAT, with one record. The bad copy below
         * is derived from it by text replacement.
         */
        const val TABLE_XML = """<table name="goods"><schema><field name="code" type="CHAR"/><field name="price" type="FLOAT"/></schema>
            <data><record><f>A1</f><f>2.5</f></record></data></table>"""
    }
}
