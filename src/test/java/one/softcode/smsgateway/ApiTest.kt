package one.softcode.smsgateway

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private lateinit var store: Store
    @Before fun setUp() { store = TestEnv.setUp() }

    private fun fails(code: String, block: () -> Unit): ApiException {
        try { block(); fail("expected $code") } catch (e: ApiException) { assertEquals(code, e.code); return e }
        throw AssertionError()
    }

    @Test fun aWrongSecretIsRefusedAndAGoneConnectionThrowsGone() {
        val c = TestEnv.pair()
        store.update(c.id) { it.secret = "not-the-secret" }
        assertEquals(401, fails("unauthorized") { Api(store, c.id).poll(1) }.http)
        store.remove(c.id)
        fails("gone") { Api(store, c.id).poll(1) }
    }

    @Test fun aClockFarOffIsCorrectedFromTheRefusal() {
        val c = TestEnv.pair()
        store.update(c.id) { it.clockOffsetMs = -600_000 }
        fails("unauthorized") { Api(store, c.id).poll(1) }
        assertTrue(Math.abs(store.get(c.id)!!.clockOffsetMs) < 2_000)
        assertEquals(0, Api(store, c.id).poll(1).messages.size)
    }

    @Test fun anInboundWithoutSenderIsABadRequest() {
        val c = TestEnv.pair()
        assertEquals(400, fails("bad_request") { Api(store, c.id).inbound("u1", "", "STATUS", 0) }.http)
    }
}
