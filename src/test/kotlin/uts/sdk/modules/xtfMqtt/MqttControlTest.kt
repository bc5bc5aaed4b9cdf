/*
 * Exercises MqttControl and its JS-facing MqttControlByJs against a local broker that listens on
 * several ports. Each Client builds an MqttOpt whose callbacks push into blocking queues and
 * connects during construction, so tests read results with next(), which waits up to 15 seconds.
 * peer and listen use a separate Paho client to publish and to watch traffic. Topics and client
 * ids get UUID suffixes so that tests sharing one broker never see each other's messages or
 * retained values.
 */
package uts.sdk.modules.xtfMqtt

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import java.io.File
import java.util.UUID
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

// Runs against the broker of broker/start.sh.
const val TCP = "tcp://localhost:11883"
/**
 * This is a relative path, so it depends on the working folder of the test run.
 */
const val CA = "target/broker/ca.crt"

fun unique(name: String) = "$name-${UUID.randomUUID()}"
/**
 * Fails the test, instead of returning null, when nothing arrives within 15 seconds.
 */
fun <T> BlockingQueue<T>.next(): T = poll(15, SECONDS) ?: fail("timed out")
/**
 * Checks up to 100 times and sleeps 100 ms after each false result, so it waits about ten seconds
 * before the assertion fails. run returns false so that any keeps looking.
 */
fun waitUntil(condition: () -> Boolean) = assertTrue((1..100).any { condition() || run { Thread.sleep(100); false } })

/**
 * Connects at once with in-memory persistence. The default id is unique, while passing an existing
 * client's id takes over that client's session.
 */
fun peer(id: String = unique("peer"), url: String = TCP) =
    MqttClient(url, id, MemoryPersistence()).apply { connect() }

fun listen(topic: String): BlockingQueue<String> {
    val got = LinkedBlockingQueue<String>()
    // Payloads are decoded with the platform charset. The peer stays subscribed for the rest of
    // the run.
    peer().subscribe(topic, 1) { _, message -> got.add(String(message.payload)) }
    return got
}

/** An MqttControl connected the way the host connects it, its callbacks collected. */
class Client(host: String, val topic: String = unique("t"), setup: MqttOpt.() -> Unit = {}) {
    val connected = LinkedBlockingQueue<Boolean>()
    val messages = LinkedBlockingQueue<String>()
    val lost = LinkedBlockingQueue<Unit>()
    val delivered = LinkedBlockingQueue<Unit>()
    val mqtt = MqttControl()
    // setup runs after the defaults, so a test can override any option before connect.
    val opt = MqttOpt(host = host, clientId = unique("c"), topic = UTSArray(topic), qos = UTSArray<Number>(1),
        connectSuccess = { connected.add(it) }, messageArrived = { t, m -> messages.add("$t $m") },
        connectLost = { lost.add(Unit) }, deliveryComplete = { delivered.add(Unit) }).apply(setup)

    // Because connecting happens in init, callbacks may already be queued when the constructor
    // returns.
    init { mqtt.connect(opt) }
}

class MqttControlTest {
    @Test
    fun connectReportsFailures() {
        assertFalse(Client("tcp://localhost:1").connected.next())
        // Port 11884 checks credentials: the right pair connects, and a wrong password reports
        // false.
        assertTrue(Client("tcp://localhost:11884") { username = "user"; password = "secret" }.connected.next())
        assertFalse(Client("tcp://localhost:11884") { username = "user"; password = "wrong" }.connected.next())
        // In MQTT, # is valid only as the last level, so a/#/b makes the subscribe step fail. That
        // failure is reported as false and leaves the client disconnected.
        val badFilter = Client(TCP, "a/#/b")
        assertFalse(badFilter.connected.next())
        waitUntil { !badFilter.mqtt.isConnected() }
    }

    @Test
    fun receivesAsTextOrHex() {
        val text = Client(TCP)
        val hex = Client(TCP, text.topic) { hexRecMsg = true }
        assertTrue(text.connected.next() && hex.connected.next())
        // é encodes to the UTF-8 bytes C3 A9 and ! to 21, so the hex client sees C3A921 while the
        // text client gets the original text back.
        peer().publish(text.topic, "é!".toByteArray(), 1, false)
        assertEquals("${text.topic} é!", text.messages.next())
        assertEquals("${text.topic} C3A921", hex.messages.next())
    }

    @Test
    fun takenOverClientSendsWillAndReconnects() {
        val will = unique("will")
        val wills = listen(will)
        val client = Client(TCP) { willTopic = will; willMsg = "gone"; willQos = 1; automaticReconnect = true }
        assertTrue(client.connected.next())
        // Connecting a peer with the same client id makes the broker drop the first connection.
        // That publishes its will and fires connectLost, and then automatic reconnect reports true
        // again.
        peer(client.opt.clientId)
        assertEquals("gone", wills.next())
        client.lost.next()
        assertTrue(client.connected.next())
        waitUntil { client.mqtt.isConnected() }
    }

    @Test
    fun subscribesAndUnsubscribes() {
        val client = Client(TCP)
        assertTrue(client.connected.next())
        val results = LinkedBlockingQueue<Boolean>()
        val other = unique("other")
        client.mqtt.subscribe(UTSArray(other), UTSArray<Number>(0)) { results.add(it) }
        assertTrue(results.next())
        val publisher = peer()
        publisher.publish(other, "on".toByteArray(), 1, false)
        assertEquals("$other on", client.messages.next())
        client.mqtt.unsubscribe(other) { results.add(it) }
        assertTrue(results.next())
        // The off message must not arrive, so the next queued message has to be the one on the
        // client's own topic.
        publisher.publish(other, "off".toByteArray(), 1, false)
        publisher.publish(client.topic, "after".toByteArray(), 1, false)
        assertEquals("${client.topic} after", client.messages.next())

        // Empty topic and qos arrays still report success.
        client.mqtt.subscribe(UTSArray(), UTSArray()) { results.add(it) }
        assertTrue(results.next())
        // A control that never connected reports false instead of throwing.
        MqttControl().subscribe(UTSArray(other), UTSArray<Number>(0)) { results.add(it) }
        assertFalse(results.next())
    }

    @Test
    fun publishesAndRetains() {
        val client = Client(TCP)
        assertTrue(client.connected.next())
        val topic = unique("pub")
        val seen = listen(topic)
        client.mqtt.publish(topic, "one", 1, false)
        client.delivered.next()
        assertEquals("one", seen.next())
        client.mqtt.publish("$topic/kept", "kept", 1, true)
        client.delivered.next()
        assertEquals("kept", listen("$topic/kept").next())
    }

    @Test
    fun isConnectedUntilDisconnectWhichSendsNoWill() {
        val will = unique("will")
        val wills = listen(will)
        val client = Client(TCP) { willTopic = will; willMsg = "gone"; willQos = 1 }
        // Connect is asynchronous, so right after construction the client is not yet connected.
        assertFalse(client.mqtt.isConnected())
        assertTrue(client.connected.next())
        assertTrue(client.mqtt.isConnected())
        client.mqtt.disconnect()
        waitUntil { !client.mqtt.isConnected() }
        // A clean disconnect must not trigger the will; one second with no will message counts as
        // a pass.
        assertNull(wills.poll(1, SECONDS))
    }

    @Test
    fun connectsOverTls() {
        fun tls(port: Int, setup: MqttOpt.() -> Unit) = Client("ssl://localhost:$port", setup = setup)
        assertTrue(tls(18883) { sslCaCertPath = CA }.connected.next())
        assertTrue(tls(18883) { sslCaCertPath = "file://" + File(CA).absolutePath }.connected.next())
        // With no CA and no insecure flag, the JVM default trust store is used, and it is expected
        // to reject the test CA.
        assertFalse(tls(18883) {}.connected.next())
        assertTrue(tls(18883) { sslInsecure = true }.connected.next())
        assertFalse(tls(18884) { sslCaCertPath = CA }.connected.next())
        val client = tls(18884) {
            sslCaCertPath = CA; sslClientCertPath = "target/broker/client.crt"
            sslClientKeyPath = "target/broker/client.key"; sslClientKeyPassword = "clientpass"
        }
        assertTrue(client.connected.next())
        client.mqtt.publish(client.topic, "secure", 1, false)
        assertEquals("${client.topic} secure", client.messages.next())
    }

    @Test
    fun jsSideRunsThroughCallbacks() {
        fun callback(into: BlockingQueue<Any?>) = object : UTSCallback() {
            override fun invoke(vararg args: Any?): Any? = into.add(args.joinToString(" "))
        }
        val events = LinkedBlockingQueue<Any?>()
        val js = MqttControlByJs()
        val opt = MqttOptJSONObject()
        opt.host = TCP
        opt.clientId = unique("js")
        opt.topic = UTSArray(unique("js"))
        opt.qos = UTSArray<Number>(1)
        opt.connectSuccess = callback(events)
        opt.messageArrived = callback(events)
        js.connectByJs(opt)
        assertEquals("true", events.next())
        val other = unique("other")
        val done = callback(events)
        js.subscribeByJs(UTSArray(other), UTSArray<Number>(0), done)
        assertEquals("true", events.next())
        // The module keeps its wrapper in fnJS; unsubscribing with the same callback must reuse
        // that wrapper, not replace it.
        val wrapper = done.fnJS
        js.unsubscribeByJs(other, done)
        assertEquals("true", events.next())
        assertSame(wrapper, done.fnJS)
        js.publishByJs(opt.topic!![0], "hi", 1, false)
        assertEquals("${opt.topic!![0]} hi", events.next())
        assertTrue(js.isConnectedByJs())
    }
}
